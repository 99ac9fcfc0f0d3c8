/*
 * Exercises the store side against a BookServer built over stubs/server and listening on the port
 * of Const.SERVER. Each test starts a fresh app, starts the server, and opens the first shelf to
 * get the FinalDb handle used for checks. Screens are driven with Robolectric, and results that
 * arrive after a server round trip are awaited with waitFor or by idling the main Looper. Started
 * activities are checked through their recorded Intents.
 */
package com.draritix.dmmapreaderforandroid;

import static com.draritix.dmmapreaderforandroid.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.draritix.dmmapreadercity.R;
import com.draritix.dmmapreaderforandroid.bookName.BookDetailActivity;
import com.draritix.dmmapreaderforandroid.bookName.BookIntroActivity;
import com.draritix.dmmapreaderforandroid.bookName.BookshelfActivity;
import com.draritix.dmmapreaderforandroid.bookName.BookstoresActivity;
import com.draritix.dmmapreaderforandroid.bookName.SelectActivity;
import com.draritix.dmmapreaderforandroid.pojo.BookCity;
import com.draritix.dmmapreaderforandroid.pojo.BookShelf;
import com.draritix.dmmapreaderforandroid.utils.Const;
import com.draritix.server.BookServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.time.Duration;

import mm.purchasesdk.Purchase;

import net.tsz.afinal.FinalDb;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

/** Shake to pick, bookstore tabs, book detail, download and purchase; against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class BookstoreTest {
	private BookServer server;
	private FinalDb db;

	@Before
	public void start() throws Exception {
		TestSupport.newApp();
		server = new BookServer(new File("stubs/server"), URI.create(Const.SERVER).getPort());
		server.start();
		// The shelf activity from TestSupport.firstShelf serves as the Context for opening the
		// Const.DB_NAME_CITY database that the assertions query.
		db = FinalDb.create(TestSupport.firstShelf(), Const.DB_NAME_CITY);
	}

	@After
	public void stop() {
		// The server is stopped after every test, so the next test's start can bind the same port
		// again.
		server.stop();
	}

	/**
	 * An empty result means the detail text has not been filled yet, which the waits below rely
	 * on.
	 */
	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void eachPriceTabListsItsTypeAndATapOpensTheDetail() {
		BookstoresActivity store = Robolectric.buildActivity(BookstoresActivity.class).setup().get();
		ListView list = (ListView) store.findViewById(R.id.listview);
		int[] tabs = { R.id.radio_button0, R.id.radio_button1, R.id.radio_button2, R.id.radio_button3 };
		// Tabs radio_button0 to radio_button3 map to types 1 to 4, so tabs[type - 1] picks the
		// tab, and each tab is expected to list exactly 2 books of its type.
		for (int type = 1; type <= 4; type++) {
			store.findViewById(tabs[type - 1]).performClick();
			assertEquals(2, list.getAdapter().getCount());
			for (int i = 0; i < 2; i++) {
				assertEquals(type, ((BookCity) list.getAdapter().getItem(i)).getType());
			}
		}
		// After the loop the list shows type 4; its second row's bookId must come back as the id
		// extra of the detail Intent.
		BookCity book = (BookCity) list.getAdapter().getItem(1);
		list.getAdapter().getView(1, null, list).performClick();
		Intent detail = shadowOf(store).getNextStartedActivity();
		assertEquals(BookDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(book.getBookId(), detail.getIntExtra("id", -1));
	}

	/**
	 * Opens the detail page with the catalogue id as its id extra; its content is filled after
	 * setup returns, so callers wait before reading it.
	 */
	private static BookDetailActivity detail(int id) {
		return Robolectric.buildActivity(BookDetailActivity.class, new Intent().putExtra("id", id)).setup().get();
	}

	@Test
	public void aFreeBookShowsItsDetailAndDownloadsOntoTheShelf() throws Exception {
		// Id 2 is a free book in the stub data, so buy_btn stays GONE, and down_btn hands the
		// download to the shelf through the started Intent.
		final BookDetailActivity detail = detail(2);
		waitFor(() -> text(detail, R.id.intro_bookName).length() > 0);
		assertEquals("河边的灯", text(detail, R.id.intro_bookName));
		assertEquals("周小河", text(detail, R.id.intro_author));
		assertEquals("河边一盏老灯和点灯人的故事。", text(detail, R.id.intro_intro));
		assertEquals(View.GONE, detail.findViewById(R.id.buy_btn).getVisibility());
		detail.findViewById(R.id.down_btn).performClick();
		Intent down = shadowOf(detail).getNextStartedActivity();
		assertEquals(BookshelfActivity.class.getName(), down.getComponent().getClassName());

		ActivityController<BookshelfActivity> shelf = Robolectric.buildActivity(BookshelfActivity.class, down).setup();
		// The shelf built from that Intent does the download; polling waits until row 2 exists in
		// BookShelf before the text file is read.
		waitFor(() -> db.findById("2", BookShelf.class) != null);
		BookShelf book = db.findById("2", BookShelf.class);
		assertEquals("河边的灯", book.getBookName());
		BufferedReader text = new BufferedReader(new InputStreamReader(new FileInputStream(book.getFullTxtUrl()), "UTF-8"));
		assertEquals("第一章 河边的灯", text.readLine());
		text.close();

		// The download dialog must survive pause and resume: the latest dialog afterwards is the
		// same instance, so resuming opens no second one.
		Dialog download = ShadowDialog.getLatestDialog();
		shelf.pause().resume();
		assertSame(download, ShadowDialog.getLatestDialog());
	}

	@Test
	public void aPaidBookStaysUnpaidAndDownloadsNothingUnlessPaid() throws Exception {
		final BookDetailActivity detail = detail(3);
		waitFor(() -> text(detail, R.id.intro_bookName).length() > 0);
		assertEquals(View.VISIBLE, detail.findViewById(R.id.buy_btn).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.down_btn).getVisibility());
		detail.findViewById(R.id.buy_btn).performClick();
		// Idling lets the purchase flow post its outcome; without payment, no activity may be
		// started.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(detail).getNextStartedActivity());

		// setPaidForTest makes the purchase report success; the finally turns it off again so a
		// failing assertion cannot leave later tests paid.
		Purchase.getInstance().setPaidForTest(true);
		try {
			detail.findViewById(R.id.buy_btn).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			Intent down = shadowOf(detail).getNextStartedActivity();
			assertTrue(down.getStringExtra("down_url").endsWith("/frt/book/book3.zip"));
		} finally {
			Purchase.getInstance().setPaidForTest(false);
		}
	}

	@Test
	public void aBookTheServerLacksShowsNothing() throws Exception {
		// Id 8 is absent from the server. 25 rounds of a 20 ms sleep plus a main-looper idle give
		// a reply about half a second, after which the page must still show only its progress
		// view.
		BookDetailActivity detail = detail(8);
		for (int i = 0; i < 25; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("", text(detail, R.id.intro_bookName));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.progress).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.down_btn).getVisibility());
	}

	/**
	 * The accelerometer is registered before the activity is set up, so the activity finds one
	 * when it starts. One reading of x on the X axis with 9.8 on Z is then sent, and the looper is
	 * advanced 2 s for the pick to show. from is 1 for the shelf and 2 for the store, as the tests
	 * use it.
	 */
	private static SelectActivity shake(int from, float x) {
		SensorManager sensors = (SensorManager) org.robolectric.RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		SelectActivity select = Robolectric.buildActivity(SelectActivity.class, new Intent().putExtra("from", from)).setup().get();
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] { x, 0, 9.8f }).build());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		return select;
	}

	@Test
	public void aShakeOnTheShelfPicksAShelfBookWhoseTapOpensIt() throws Exception {
		// An X of 20 counts as a shake; with only the bundled book on the shelf, that book is the
		// one picked.
		final SelectActivity select = shake(1, 20);
		assertEquals(View.VISIBLE, select.findViewById(R.id.result).getVisibility());
		assertEquals("城市漫步", text(select, R.id.bookName));
		select.findViewById(R.id.book).performClick();
		waitFor(() -> shadowOf(select).peekNextStartedActivity() != null);
		assertEquals(BookIntroActivity.class.getName(), shadowOf(select).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aShakeOnAnEmptyShelfPicksNothing() {
		// With the only shelf book deleted, a shake has nothing to pick, so the result view stays
		// GONE.
		db.deleteById(BookShelf.class, "1");
		assertEquals(View.GONE, shake(1, 20).findViewById(R.id.result).getVisibility());
	}

	@Test
	public void aShakeInTheStorePicksACatalogBookWhoseTapOpensItsDetail() {
		// X = -15 triggers a pick in the store, while X = 12 in aSmallMovementPicksNothing does
		// not.
		SelectActivity select = shake(2, -15);
		String name = text(select, R.id.bookName);
		select.findViewById(R.id.book).performClick();
		Intent detail = shadowOf(select).getNextStartedActivity();
		assertEquals(BookDetailActivity.class.getName(), detail.getComponent().getClassName());
		// The detail's id must name a catalogue row whose title is the one shown, which ties the
		// pick to the BookCity table.
		assertEquals(name, db.findById(detail.getIntExtra("id", -1), BookCity.class).getBookName());
	}

	@Test
	public void aSmallMovementPicksNothing() {
		// X = 12 is too small to count, so neither the result nor the yaoqian view appears.
		SelectActivity select = shake(2, 12);
		assertEquals(View.GONE, select.findViewById(R.id.result).getVisibility());
		assertEquals(View.GONE, select.findViewById(R.id.yaoqian).getVisibility());
	}
}
