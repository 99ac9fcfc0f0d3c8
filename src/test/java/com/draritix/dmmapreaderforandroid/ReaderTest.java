/*
 * Tests of the reading screen on the bundled book at a 320×470 page. A CopyFiles built for the
 * same size serves as an independent page counter: turn(fontSize, p) gives where page p begins,
 * and totalPage(fontSize, begin) gives the page total and the page number at that offset. Each
 * test opens MainActivity with isFirst and reads its private pagefactory by reflection. It then
 * drives the reader with synthetic touches, button clicks and dialog controls, and compares the
 * current page and buffer start with CopyFiles.
 */
package com.draritix.dmmapreaderforandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import com.draritix.dmmapreadercity.R;
import com.draritix.dmmapreaderforandroid.bookName.BookshelfActivity;
import com.draritix.dmmapreaderforandroid.bookName.CoverPlayActivity;
import com.draritix.dmmapreaderforandroid.bookName.MainActivity;
import com.draritix.dmmapreaderforandroid.bookName.MarkListActivity;
import com.draritix.dmmapreaderforandroid.customUi.BookPageFactory;
import com.draritix.dmmapreaderforandroid.customUi.PageWidget;
import com.draritix.dmmapreaderforandroid.utils.Config;
import com.draritix.dmmapreaderforandroid.utils.Const;
import com.draritix.dmmapreaderforandroid.utils.CopyFiles;
import com.draritix.dmmapreaderforandroid.utils.DBHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Reading, font and colour, chapters, bookmarks, leaving; on the bundled book. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderTest {
	/**
	 * Page size in pixels, used both to build CopyFiles and to place taps as fractions of the
	 * page.
	 */
	private static final int W = 320;
	private static final int H = 470;

	private BookshelfActivity shelf;
	private CopyFiles copyFiles;
	/**
	 * The controller keeps the reader's lifecycle, so tests can pause, stop and restart the same
	 * MainActivity.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity reader;

	@Before
	public void openBook() throws Exception {
		TestSupport.newApp();
		shelf = TestSupport.firstShelf();
		TestSupport.openBundledBook(shelf);
		copyFiles = new CopyFiles(shelf, W, H);
		controller = start();
		reader = controller.get();
	}

	private ActivityController<MainActivity> start() {
		// Every reader opens with isFirst true; a second start after a stop is what shows a saved
		// place being restored.
		return Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("isFirst", true)).setup();
	}

	/**
	 * pagefactory is a private field read by reflection, so renaming it breaks every test here.
	 */
	private static BookPageFactory factory(MainActivity reader) throws Exception {
		Field f = MainActivity.class.getDeclaredField("pagefactory");
		f.setAccessible(true);
		return (BookPageFactory) f.get(reader);
	}

	/**
	 * A down and an up 50 ms apart at one point, sent straight to the page view. Where the tap
	 * lands decides the action: x = 0.9W turns forward, x = 0.2W or the top-left corner turns
	 * back, and the centre opens the bottom bar.
	 */
	private void tap(float x, float y) {
		View page = reader.findViewById(R.id.book);
		long t = SystemClock.uptimeMillis();
		page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/**
	 * A horizontal drag through the midpoint; 0.6W to 0.1W, right to left, turns forward one page.
	 */
	private void drag(float x0, float x1, float y) {
		View page = reader.findViewById(R.id.book);
		long t = SystemClock.uptimeMillis();
		page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, y, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x1, y, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x1, y, 0));
	}

	@Test
	public void tapsAndDragsTurnPagesTheBarJumpsAndThePlaceIsKept() throws Exception {
		BookPageFactory f = factory(reader);
		assertEquals(1, f.getCurpage());
		// A backward tap on page 1 only shows the firstPaged toast and leaves the buffer at 0.
		tap(W * 0.2f, H * 0.9f);
		assertEquals(reader.getString(R.string.firstPaged), ShadowToast.getTextOfLatestToast());
		assertEquals(0, f.getBufBegin());

		tap(W * 0.9f, H * 0.9f);
		assertEquals(2, f.getCurpage());
		assertEquals(copyFiles.turn(f.getFontSize(), 2), f.getBufBegin());
		drag(W * 0.6f, W * 0.1f, H * 0.2f);
		assertEquals(3, f.getCurpage());
		assertEquals(copyFiles.turn(f.getFontSize(), 3), f.getBufBegin());
		tap(W * 0.1f, H * 0.1f);
		assertEquals(2, f.getCurpage());
		assertEquals(copyFiles.turn(f.getFontSize(), 2), f.getBufBegin());

		tap(W / 2, H / 2);
		assertEquals(View.VISIBLE, reader.findViewById(R.id.bottom_bar_rel).getVisibility());
		SeekBar bar = (SeekBar) reader.findViewById(R.id.rateBar);
		assertEquals(f.getTotal() - 1, bar.getMax());
		// The bar is zero-based: its max is total - 1, so progress 4 means page 5, applied when
		// tracking stops.
		bar.setProgress(4);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		assertEquals(5, f.getCurpage());
		assertEquals(copyFiles.turn(f.getFontSize(), 5), f.getBufBegin());

		// Stopping and starting a new reader must restore page 5 at the same offset, so the place
		// is kept across the restart.
		controller.pause().stop();
		MainActivity again = start().get();
		assertEquals(5, factory(again).getCurpage());
		assertEquals(copyFiles.turn(f.getFontSize(), 5), factory(again).getBufBegin());
	}

	@Test
	public void aTurnedScreenShowsPagesOfItsNewSize() throws Exception {
		// +land swaps the page's width and height, so the shown bitmap must be H wide and W high
		// after the configuration change.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		Field shown = PageWidget.class.getDeclaredField("mCurPageBitmap");
		shown.setAccessible(true);
		Bitmap page = (Bitmap) shown.get(reader.findViewById(R.id.book));
		assertEquals(H, page.getWidth());
		assertEquals(W, page.getHeight());
	}

	@Test
	public void atTheLastPageATurnForwardSaysSo() throws Exception {
		BookPageFactory f = factory(reader);
		// total - 1 forward taps take page 1 to the last page; one more tap only shows the
		// lastPaged toast and stays put.
		for (int i = 1; i < f.getTotal(); i++) {
			tap(W * 0.9f, H * 0.9f);
		}
		assertEquals(f.getTotal(), f.getCurpage());
		tap(W * 0.9f, H * 0.9f);
		assertEquals(reader.getString(R.string.lastPaged), ShadowToast.getTextOfLatestToast());
		assertTrue(f.islastPage());
		assertEquals(f.getTotal(), f.getCurpage());
	}

	@Test
	public void theThemeDialogRecountsPagesForANewSizeAndSavesSizeAndColour() throws Exception {
		BookPageFactory f = factory(reader);
		for (int i = 0; i < 3; i++) {
			tap(W * 0.9f, H * 0.9f);
		}
		// Three forward taps reach page 4; its offset is kept to check that a size change keeps
		// the reading place.
		int begin = f.getBufBegin();
		tap(W / 2, H / 2);
		reader.findViewById(R.id.radio_button0).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		((SeekBar) dialog.findViewById(R.id.seekBar)).setProgress(15);
		// Progress 15 is expected to give font size 40, as checked below; idling lets the dialog
		// apply it.
		shadowOf(Looper.getMainLooper()).idle();
		// The last colour swatch must fit within the dialog window's width, so the swatch row is
		// not cut off on a 320-pixel-wide screen.
		View last = dialog.findViewById(R.id.c4);
		int[] at = new int[2];
		last.getLocationInWindow(at);
		assertTrue(at[0] + last.getWidth() <= dialog.getWindow().getDecorView().getWidth());
		last.performClick();
		dialog.findViewById(R.id.button1).performClick();

		// Recounting at size 40 from the kept offset gives the new total and that offset's page
		// number; the reader must match both and keep the offset itself.
		int[] pages = copyFiles.totalPage(40, begin);
		assertEquals(40, f.getFontSize());
		assertEquals(pages[0], f.getTotal());
		assertEquals(pages[1], f.getCurpage());
		assertEquals(begin, f.getBufBegin());
		// Size 30 must give a different total than 40, so the recount above really depends on the
		// font size.
		assertNotEquals(copyFiles.totalPage(30, 0)[0], pages[0]);
		// The saved theme holds the size at index 0, the colour of swatch c4 at index 1 and the
		// page total at index 3.
		int[] saved = Config.getBookTxtTheme(reader);
		assertEquals(40, saved[0]);
		assertEquals(0xFF103C63, saved[1]);
		assertEquals(pages[0], saved[3]);
		assertFalse(dialog.isShowing());
	}

	/** The reader is at the chapter's start, numbered as CopyFiles numbers that page. */
	private void assertAtChapter(BookPageFactory f, List<com.draritix.dmmapreaderforandroid.pojo.BookMenu> chapter) {
		// The page number is not fixed per chapter but computed from the chapter's offset with
		// totalPage.
		assertEquals(chapter.get(0).getPosition(), f.getBufBegin());
		assertEquals(copyFiles.totalPage(f.getFontSize(), f.getBufBegin())[1], f.getCurpage());
	}

	@Test
	public void chapterButtonsMoveBetweenChaptersAndSayWhenThereIsNoOther() throws Exception {
		BookPageFactory f = factory(reader);
		// radio_button1 moves to the previous chapter and radio_button2 to the next; on the first
		// chapter, the previous one only shows a toast.
		reader.findViewById(R.id.radio_button1).performClick();
		assertEquals("已经是第一章了", ShadowToast.getTextOfLatestToast());
		List<List<com.draritix.dmmapreaderforandroid.pojo.BookMenu>> menu = DBHelper.getBookMenu();
		reader.findViewById(R.id.radio_button2).performClick();
		assertAtChapter(f, menu.get(1));
		reader.findViewById(R.id.radio_button2).performClick();
		assertAtChapter(f, menu.get(2));
		reader.findViewById(R.id.radio_button2).performClick();
		assertEquals("已经是最后一章了", ShadowToast.getTextOfLatestToast());
		reader.findViewById(R.id.radio_button1).performClick();
		assertAtChapter(f, menu.get(1));
		reader.findViewById(R.id.radio_button1).performClick();
		assertAtChapter(f, menu.get(0));

		// From chapter 1's start, backward taps must walk back to offset 0 and page 1; the loop is
		// capped at the page total, so a stuck turn ends the test instead of spinning.
		reader.findViewById(R.id.radio_button2).performClick();
		for (int i = 0; i < f.getTotal() && f.getBufBegin() > 0; i++) {
			tap(W * 0.2f, H * 0.9f);
		}
		assertEquals(0, f.getBufBegin());
		assertEquals(1, f.getCurpage());
	}

	@Test
	public void bookmarksAreAddedOnceListedOpenedAndDeleted() throws Exception {
		BookPageFactory f = factory(reader);
		tap(W * 0.9f, H * 0.9f);
		int mark = f.getBufBegin();
		reader.findViewById(R.id.bookmark).performClick();
		assertEquals("添加书签成功", ShadowToast.getTextOfLatestToast());
		// A second add at the same offset is refused, leaving a single mark.
		reader.findViewById(R.id.bookmark).performClick();
		assertEquals("亲,已经添加过了!", ShadowToast.getTextOfLatestToast());
		assertEquals(1, DBHelper.getMarks().size());
		// Moving on to page 3 makes the later jump visible, since the mark lies on page 2.
		tap(W * 0.9f, H * 0.9f);

		reader.findViewById(R.id.radio_button3).performClick();
		// The mark list is started for a result; picking a mark returns code 1 with m_end carrying
		// the mark's offset.
		Intent listIntent = shadowOf(reader).getNextStartedActivityForResult().intent;
		assertEquals(MarkListActivity.class.getName(), listIntent.getComponent().getClassName());
		MarkListActivity list = Robolectric.buildActivity(MarkListActivity.class, listIntent).setup().get();
		ListView marks = (ListView) list.findViewById(R.id.listview);
		assertEquals(1, marks.getAdapter().getCount());
		marks.performItemClick(null, 0, 0);
		assertEquals(1, shadowOf(list).getResultCode());
		Intent result = shadowOf(list).getResultIntent();
		assertEquals(mark, result.getIntExtra("m_end", -1));

		// The result is delivered while the reader is stopped, and restart applies it, putting the
		// reader back at the mark on page 2.
		controller.pause().stop();
		shadowOf(reader).receiveResult(listIntent, 1, result);
		controller.restart();
		assertEquals(mark, f.getBufBegin());
		assertEquals(2, f.getCurpage());

		list = Robolectric.buildActivity(MarkListActivity.class, listIntent).setup().get();
		marks = (ListView) list.findViewById(R.id.listview);
		// The row's markdel button removes the mark from both the list adapter and the database.
		marks.getAdapter().getView(0, null, marks).findViewById(R.id.markdel).performClick();
		assertEquals(0, marks.getAdapter().getCount());
		assertTrue(DBHelper.getMarks().isEmpty());
	}

	@Test
	public void leavingGoesToTheShelfOrTheCoverAndBackAsksFirst() {
		// radio_button5 returns to the shelf and finishes the reader.
		reader.findViewById(R.id.radio_button5).performClick();
		assertEquals(BookshelfActivity.class.getName(), shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
		assertTrue(reader.isFinishing());

		reader = start().get();
		// backToCover opens the cover screen, and the shelf opened in openBook must be finishing
		// as well.
		reader.findViewById(R.id.backToCover).performClick();
		assertEquals(CoverPlayActivity.class.getName(), shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
		assertTrue(shelf.isFinishing());

		reader = start().get();
		// Back asks for confirmation in an alert dialog and leaves the reader running, while
		// volume-up is not consumed, so onKeyDown returns false.
		reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("是否退出阅读器?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(reader.isFinishing());
		assertFalse(reader.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
	}

	/** For the bundled text, CopyFiles and the reader's pages agree at every page, both ways. */
	@Test
	public void copyFilesCountsThePagesTheReaderShows() throws Exception {
		// A separate factory, not the reader's, draws once onto a W×H bitmap before any of its
		// offsets are read.
		BookPageFactory pages = new BookPageFactory(W, H);
		pages.setBook_file(new File(Const.getCurrBook().getFullTxtUrl()));
		pages.openbook();
		pages.onDraw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(W, H, android.graphics.Bitmap.Config.ARGB_8888)));
		int total = copyFiles.totalPage(Const.fontSize, 0)[0];
		int[] begins = new int[total + 1];
		// Going forward, each page's start must equal turn(p) and map back to p through totalPage.
		// The starts are kept so that stepping back from total - 1 to 1 can be checked against
		// them, and one more prePage must report the first page.
		for (int p = 1; p <= total; p++) {
			begins[p] = pages.getBufBegin();
			assertEquals(copyFiles.turn(Const.fontSize, p), begins[p]);
			assertEquals(p, copyFiles.totalPage(Const.fontSize, begins[p])[1]);
			pages.nextPage();
		}
		assertTrue(pages.islastPage());
		for (int p = total - 1; p >= 1; p--) {
			pages.prePage();
			assertEquals(begins[p], pages.getBufBegin());
		}
		pages.prePage();
		assertTrue(pages.isfirstPage());
	}
}
