/*
 * Checks the shelf side of the app end to end under Robolectric. Every test begins with
 * TestSupport.newApp and drives real activities. Results are read from the shelf ListView's
 * adapter, the FinalDb database named by Const.DB_NAME_CITY, and the contents lists from
 * DBHelper.getBookMenu. Started activities are recorded rather than run, so each following screen
 * is built by hand from the recorded Intent, and work that finishes later is awaited by polling.
 */
package com.draritix.dmmapreaderforandroid;

import static com.draritix.dmmapreaderforandroid.TestSupport.firstShelf;
import static com.draritix.dmmapreaderforandroid.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.draritix.dmmapreadercity.R;
import com.draritix.dmmapreaderforandroid.bookName.BookIntroActivity;
import com.draritix.dmmapreaderforandroid.bookName.BookshelfActivity;
import com.draritix.dmmapreaderforandroid.bookName.ListActivity;
import com.draritix.dmmapreaderforandroid.bookName.MainActivity;
import com.draritix.dmmapreaderforandroid.pojo.BookMenu;
import com.draritix.dmmapreaderforandroid.pojo.BookShelf;
import com.draritix.dmmapreaderforandroid.utils.Config;
import com.draritix.dmmapreaderforandroid.utils.Const;
import com.draritix.dmmapreaderforandroid.utils.DBHelper;
import com.draritix.dmmapreaderforandroid.utils.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.tsz.afinal.FinalDb;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** First-run shelf, deleting books, opening a book, contents. */
@RunWith(RobolectricTestRunner.class)
public class BookshelfTest {

	@Before
	public void newApp() throws Exception {
		TestSupport.newApp();
	}

	/**
	 * The row is always the adapter's first, inflated fresh so it reflects the current data; i
	 * picks shelf_img0 for 0 and shelf_img1 for any other value.
	 */
	private static View cover(BookshelfActivity shelf, int i) {
		ListView list = (ListView) shelf.findViewById(R.id.book_list);
		return list.getAdapter().getView(0, null, list).findViewById(i == 0 ? R.id.shelf_img0 : R.id.shelf_img1);
	}

	@Test
	public void firstStartCopiesTheCatalogAndTheBundledBookOnlyOnce() throws Exception {
		// The copy goes on while the main thread is held, and the shelf shows the book once it is in.
		ActivityController<BookshelfActivity> first = Robolectric.buildActivity(BookshelfActivity.class).create();
		// Only create() has run here, so the copy started by it can proceed while the test polls;
		// the loop waits at most 500 × 20 ms = 10 s for the text file.
		File text = new File(first.get().getFilesDir(), "book1" + File.separator + "book1.txt");
		for (int i = 0; i < 500 && !text.isFile(); i++) {
			Thread.sleep(20);
		}
		assertTrue(text.isFile());
		// The remaining lifecycle steps run only after the file exists, so the list is filled from
		// a finished copy.
		BookshelfActivity shelf = TestSupport.copied(first.start().postCreate(null).resume().visible().get());
		ListView list = (ListView) shelf.findViewById(R.id.book_list);
		assertEquals(1, list.getAdapter().getCount());
		// With a single book, only the first of the row's two covers is used; the second stays
		// INVISIBLE, which keeps its layout space.
		assertEquals(View.VISIBLE, cover(shelf, 0).getVisibility());
		assertEquals(View.INVISIBLE, cover(shelf, 1).getVisibility());
		FinalDb db = FinalDb.create(shelf, Const.DB_NAME_CITY);
		BookShelf book = db.findAll(BookShelf.class).get(0);
		assertEquals("城市漫步", book.getBookName());
		assertTrue(new File(book.getFullTxtUrl()).isFile());
		assertEquals(8, db.findAll(com.draritix.dmmapreaderforandroid.pojo.BookCity.class).size());

		// Deleting shelf row 1 and building a fresh shelf checks that the copy is not repeated: a
		// second start must leave the shelf empty rather than bring the bundled book back.
		db.deleteById(BookShelf.class, "1");
		BookshelfActivity again = Robolectric.buildActivity(BookshelfActivity.class).setup().get();
		assertEquals(0, ((ListView) again.findViewById(R.id.book_list)).getAdapter().getCount());
	}

	@Test
	public void pickedBooksAreDeletedInDeleteMode() throws Exception {
		BookshelfActivity shelf = firstShelf();
		// del_book switches the shelf into delete mode, so the cover tap below picks the book and
		// the yaoqian view removes it, leaving 0 rows.
		shelf.findViewById(R.id.del_book).performClick();
		assertTrue(shelf.isDel());
		cover(shelf, 0).performClick();
		shelf.findViewById(R.id.yaoqian).performClick();
		assertEquals(0, ((ListView) shelf.findViewById(R.id.book_list)).getAdapter().getCount());
	}

	@Test
	public void tappingABookBuildsItsContentsAndShowsItsIntroWhoseBeginOpensContentsThenTheReader() throws Exception {
		final BookshelfActivity shelf = firstShelf();
		cover(shelf, 0).performClick();
		// The intro does not start at once after the tap, so waitFor polls; peek leaves the
		// recorded Intent in place for the get on the next line.
		waitFor(() -> shadowOf(shelf).peekNextStartedActivity() != null);
		Intent intro = shadowOf(shelf).getNextStartedActivity();
		assertEquals(BookIntroActivity.class.getName(), intro.getComponent().getClassName());
		// By the time the intro starts, the contents exist: 3 chapters in DBHelper, and index 3 of
		// the saved theme, which ReaderTest compares with the page total, is above 1.
		assertEquals(3, DBHelper.getBookMenu().size());
		assertTrue(Config.getBookTxtTheme(shelf)[3] > 1);

		BookIntroActivity page = Robolectric.buildActivity(BookIntroActivity.class, intro).setup().get();
		assertEquals("城市漫步", ((TextView) page.findViewById(R.id.intro_bookName)).getText().toString());
		assertEquals("林一舟", ((TextView) page.findViewById(R.id.intro_author)).getText().toString());
		assertTrue(((TextView) page.findViewById(R.id.intro_intro)).getText().toString().startsWith("一个人在城里"));
		page.findViewById(R.id.intro_button_begin).performClick();
		Intent contents = shadowOf(page).getNextStartedActivity();
		assertEquals(ListActivity.class.getName(), contents.getComponent().getClassName());
		assertTrue(contents.getBooleanExtra("fromBookIntro", false));

		// A new intro page from the same Intent: after the first press of begin has opened the
		// contents, begin now leads straight to MainActivity, so that first press leaves state
		// behind.
		page = Robolectric.buildActivity(BookIntroActivity.class, intro).setup().get();
		page.findViewById(R.id.intro_button_begin).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void pickingASectionOpensTheReaderFromTheIntroAndAnswersTheReader() throws Exception {
		BookshelfActivity shelf = firstShelf();
		TestSupport.openBundledBook(shelf);
		// Row 0 of each chapter is its heading and sections follow, so list child c of a group is
		// DBHelper row c + 1; the click below on child 1 of group 1 is expected to hit row 2 here.
		BookMenu section = DBHelper.getBookMenu().get(1).get(2);

		// With fromBookIntro set, the picked section starts the reader with isSummary and the
		// section's position, and the list finishes.
		Intent fromIntro = new Intent(shelf, ListActivity.class).putExtra("fromBookIntro", true);
		ListActivity list = Robolectric.buildActivity(ListActivity.class, fromIntro).setup().get();
		ExpandableListView view = (ExpandableListView) list.findViewById(R.id.listview);
		view.performItemClick(null, view.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 1)), 0);
		Intent reader = shadowOf(list).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), reader.getComponent().getClassName());
		assertTrue(reader.getBooleanExtra("isSummary", false));
		assertEquals(section.getPosition(), reader.getIntExtra("position", -1));
		assertTrue(list.isFinishing());

		// Without that extra, the list acts as a picker for an open reader: tapping group 2
		// returns result code 1 with the first row of chapter 2 as position, and starts nothing.
		list = Robolectric.buildActivity(ListActivity.class).setup().get();
		view = (ExpandableListView) list.findViewById(R.id.listview);
		view.performItemClick(null, view.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(2)), 0);
		assertEquals(1, shadowOf(list).getResultCode());
		assertEquals(DBHelper.getBookMenu().get(2).get(0).getPosition(), shadowOf(list).getResultIntent().getIntExtra("position", -1));
		assertTrue(list.isFinishing());
	}

	@Test
	public void contentsRowsPointAtTheirHeadingsAndTheFirstSectionAtItsChapter() throws Exception {
		BookShelf book = TestSupport.openBundledBook(firstShelf());
		// The text is compared as raw bytes because the contents positions are treated as byte
		// offsets into the UTF-8 file, not character indexes.
		byte[] text = Files.readAllBytes(new File(book.getFullTxtUrl()).toPath());
		List<List<BookMenu>> menu = DBHelper.getBookMenu();
		// Each chapter has three rows: the heading with pid 0, a first section whose pid is the
		// heading's id and whose position equals the heading's, and a third row whose title
		// appears at its own position.
		for (List<BookMenu> chapter : menu) {
			assertEquals(3, chapter.size());
			assertEquals(0, chapter.get(0).getPid());
			assertEquals(chapter.get(0).getId(), chapter.get(1).getPid());
			assertTrue(startsWith(text, chapter.get(0).getPosition(), chapter.get(0).getTitle()));
			assertEquals(chapter.get(0).getPosition(), chapter.get(1).getPosition());
			assertTrue(startsWith(text, chapter.get(2).getPosition(), chapter.get(2).getTitle()));
		}
		assertEquals("第三章 傍晚回家", menu.get(2).get(0).getTitle());
	}

	/**
	 * Decodes exactly as many bytes as s takes in UTF-8, starting at offset; for example, a title
	 * of three Chinese characters spans 9 bytes.
	 */
	private static boolean startsWith(byte[] text, int offset, String s) throws Exception {
		return new String(text, offset, s.getBytes("UTF-8").length, "UTF-8").equals(s);
	}

	@Test
	public void plistValuesComeInTheOrderTheShelfReadsAndZipEntriesLandFlat() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getFilesDir();
		File zip = new File(dir, "t.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		// The bare directory entry must be skipped by Unzip, and the file under it must land
		// directly in target, which shows that paths are flattened.
		out.putNextEntry(new ZipEntry("sub/"));
		out.putNextEntry(new ZipEntry("sub/t.plist"));
		// The &amp; entity checks that values arrive decoded; the five strings stand in the order
		// author, id, name, words, intro.
		out.write(("<plist><dict><key>author</key><string>A &amp; B</string><key>id</key><string>7</string>"
				+ "<key>name</key><string>N</string><key>words</key><string>99</string>"
				+ "<key>intro</key><string>I</string></dict></plist>").getBytes("UTF-8"));
		out.close();
		File target = new File(dir, "t");
		target.mkdir();
		Tools.Unzip(zip, target.getPath() + File.separator);
		assertArrayEquals(new String[] { "t.plist" }, target.list());
		assertArrayEquals(new String[] { "A & B", "7", "N", "99", "I" }, Tools.getInfo(new File(target, "t.plist").getPath()));
	}
}
