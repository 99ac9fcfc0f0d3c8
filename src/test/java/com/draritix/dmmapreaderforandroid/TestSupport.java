package com.draritix.dmmapreaderforandroid;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.draritix.dmmapreaderforandroid.bookName.BookshelfActivity;
import com.draritix.dmmapreaderforandroid.pojo.BookShelf;
import com.draritix.dmmapreaderforandroid.utils.Const;
import com.draritix.dmmapreaderforandroid.utils.CopyFiles;

import java.util.concurrent.Callable;

import net.tsz.afinal.FinalDb;

import org.robolectric.Robolectric;

/** Helpers the tests share: waiting for background work, and the bundled book opened as the app does. */
public class TestSupport {

	/**
	 * Each test has a new app and data folder, but DBHelper keeps its helper in a static field:
	 * drop it so that initDB opens this test's database.
	 */
	public static void newApp() throws Exception {
		java.lang.reflect.Field helper = com.draritix.dmmapreaderforandroid.utils.DBHelper.class.getDeclaredField("databaseHelper");
		helper.setAccessible(true);
		helper.set(null, null);
		com.draritix.dmmapreaderforandroid.utils.DBHelper.initDB(org.robolectric.RuntimeEnvironment.getApplication());
	}

	/** Runs the main looper until the condition holds, for work that other threads post to it. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	public static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	/** First start of the shelf: copies the catalog and the bundled book. */
	public static BookshelfActivity firstShelf() throws Exception {
		return copied(Robolectric.buildActivity(BookshelfActivity.class).setup().get());
	}

	/** Waits for the shelf's first-run copy to end. */
	public static BookshelfActivity copied(final BookshelfActivity shelf) throws Exception {
		waitFor(() -> !shelf.getSharedPreferences("config", Activity.MODE_PRIVATE).getBoolean("need_copy_data", true));
		return shelf;
	}

	/** The bundled book made current with its contents built, as tapping it on the shelf does. */
	public static BookShelf openBundledBook(Activity activity) {
		BookShelf book = FinalDb.create(activity, Const.DB_NAME_CITY).findById("1", BookShelf.class);
		Const.setCurrBook(book);
		new CopyFiles(activity, 320, 470).copy();
		return book;
	}
}
