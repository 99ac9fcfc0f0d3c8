package com.draritix.dmmapreaderforandroid;

import static com.draritix.dmmapreaderforandroid.TestSupport.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.draritix.dmmapreadercity.R;
import com.draritix.dmmapreaderforandroid.adv.ViewFlow;
import com.draritix.dmmapreaderforandroid.bookName.BookshelfActivity;
import com.draritix.dmmapreaderforandroid.bookName.CopyrightActivity;
import com.draritix.dmmapreaderforandroid.bookName.CoverAdvActivity;
import com.draritix.dmmapreaderforandroid.bookName.CoverPlayActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Help pages on first start, splash to copyright page to shelf. */
@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {

	@Before
	public void newApp() throws Exception {
		// The database helper is static, so without this reset a test would open the database of
		// the test before it.
		TestSupport.newApp();
	}

	@Test
	public void firstStartShowsHelpPagesAndTheLastTapPlaysTheSplashLaterStartsSkipThem() {
		CoverAdvActivity cover = Robolectric.buildActivity(CoverAdvActivity.class).setup().get();
		ViewFlow flow = (ViewFlow) cover.findViewById(R.id.viewflow);
		// There are three help pages, and only the image on the last one (index 2) is tapped to
		// start the splash.
		assertEquals(3, flow.getChildCount());
		flow.getChildAt(2).findViewById(R.id.imgView).performClick();
		assertEquals(CoverPlayActivity.class.getName(), nextStarted(cover).getComponent().getClassName());
		assertTrue(cover.isFinishing());

		// A second cover in the same test sees that the first start has already happened and
		// starts the splash with no tap, which is what the assertions check.
		CoverAdvActivity again = Robolectric.buildActivity(CoverAdvActivity.class).setup().get();
		assertEquals(CoverPlayActivity.class.getName(), nextStarted(again).getComponent().getClassName());
		assertTrue(again.isFinishing());
	}

	@Test
	public void helpPagesFollowTheFingerAndSnapToTheNearestPage() {
		// visible() lays the view out, so getWidth() is not 0 and the drag positions can be
		// fractions of a page.
		CoverAdvActivity cover = Robolectric.buildActivity(CoverAdvActivity.class).setup().visible().get();
		ViewFlow flow = (ViewFlow) cover.findViewById(R.id.viewflow);
		int width = flow.getWidth();
		// Dragging from 0.8 to 0.2 of the width moves the finger 0.6 of a page to the left, more
		// than half. The flow moves to page 1 and settles with scrollX equal to one width.
		drag(flow, width * 0.8f, width * 0.2f);
		assertEquals(flow.getChildAt(1), flow.getSelectedView());
		assertEquals(width, flow.getScrollX());

		// Starting on page 1, a drag from 0.5 to 0.4 moves only 0.1 of a page. The flow snaps back
		// to page 1 and scrollX stays at one width.
		drag(flow, width * 0.5f, width * 0.4f);
		assertEquals(flow.getChildAt(1), flow.getSelectedView());
		assertEquals(width, flow.getScrollX());
	}

	/** A slow drag from x0 to x1, then the snap animation to its end. */
	private static void drag(ViewFlow flow, float x0, float x1) {
		// All events share this down time. The ten moves are 100 ms apart, and the up event comes
		// at 1100 ms, so the finger moves slowly. With x0 = 0.8w and x1 = 0.2w, each move steps
		// 0.06w.
		long t = SystemClock.uptimeMillis();
		flow.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, 100, 0));
		for (int i = 1; i <= 10; i++) {
			flow.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, 100, 0));
		}
		flow.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, x1, 100, 0));
		// Fifty steps of 50 ms give 2.5 s of looper time. computeScroll is called by hand because
		// no draw pass runs here to move the scroller forward.
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			flow.computeScroll();
		}
	}

	@Test
	public void splashEndsInTheCopyrightPageWhoseTapOpensTheShelf() {
		CoverPlayActivity splash = Robolectric.buildActivity(CoverPlayActivity.class).setup().visible().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		Intent copyright = nextStarted(splash);
		assertNotNull(copyright);
		assertEquals(CopyrightActivity.class.getName(), copyright.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		// The page is built from the recorded intent, so it gets the same extras the splash put
		// in.
		CopyrightActivity page = Robolectric.buildActivity(CopyrightActivity.class, copyright).setup().get();
		View content = page.findViewById(android.R.id.content);
		content.performClick();
		assertEquals(BookshelfActivity.class.getName(), nextStarted(page).getComponent().getClassName());
	}
}
