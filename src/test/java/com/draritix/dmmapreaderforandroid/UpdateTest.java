/*
 * Tests the update path against a real BookServer listening on the loopback port from
 * Const.SERVER. serve writes a package into a temporary data folder and starts the server. launch
 * builds the cover and blocks on its update task, then hands back the service intent it started,
 * which each test feeds into EbookService by hand. The service's dialogs are found by view id
 * among the windows the shadow window manager holds. The end of a download is awaited by polling
 * until the install window appears, and @After stops any server a test started.
 */
package com.draritix.dmmapreaderforandroid;

import static com.draritix.dmmapreaderforandroid.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.draritix.dmmapreadercity.R;
import com.draritix.dmmapreaderforandroid.bookName.CoverAdvActivity;
import com.draritix.dmmapreaderforandroid.service.EbookService;
import com.draritix.dmmapreaderforandroid.utils.Const;
import com.draritix.dmmapreaderforandroid.utils.Tools;
import com.draritix.server.BookServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The update check at start, the download service and the install question. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	/**
	 * The tests expect the downloaded file to keep this name in Tools.getLocalPath.
	 */
	private static final String NAME = "dmmapreadercity2.0.0.apk";

	private final Application app = RuntimeEnvironment.getApplication();
	private File data;
	private byte[] apk;
	private BookServer server;

	@Before
	public void reset() throws Exception {
		TestSupport.newApp();
		// Each test gets a new temporary folder, so packages served in one test never show up in
		// another.
		data = Files.createTempDirectory("server").toFile();
		// The package is 1300 KiB of random bytes from seed 1, so it is the same on every run. It
		// is larger than the 500 KiB partial file and the 300 KiB small package used below.
		apk = new byte[1300 * 1024];
		new Random(1).nextBytes(apk);
	}

	@After
	public void stop() {
		// server is null when a test never called serve.
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * Each call starts a new server on the same fixed port, so any server still running has to be
	 * stopped first, as the last test does. The "unpublished" marker makes the server report
	 * isPublish 0 for that version.
	 */
	private void serve(int version, boolean published) throws Exception {
		File dir = new File(data, "apk/" + version);
		dir.mkdirs();
		Files.write(new File(dir, NAME).toPath(), apk);
		if (!published) {
			new File(dir, "unpublished").createNewFile();
		}
		server = new BookServer(data, URI.create(Const.SERVER).getPort());
		server.start();
	}

	/** Launches the cover and waits for its update check to end; returns the service it started, if any. */
	private Intent launch() throws Exception {
		CoverAdvActivity cover = Robolectric.buildActivity(CoverAdvActivity.class).setup().get();
		// downTask is a private field, read by reflection. get with a timeout throws
		// TimeoutException if the check runs longer than 10 s, instead of hanging the test.
		Field task = CoverAdvActivity.class.getDeclaredField("downTask");
		task.setAccessible(true);
		((AsyncTask<?, ?, ?>) task.get(cover)).get(10, TimeUnit.SECONDS);
		// This gives null when the check started no service. Taking the intent also removes it
		// from the shadow's record, so a later launch sees only its own.
		return shadowOf(app).getNextStartedService();
	}

	/**
	 * Returns the first attached window that contains the id, or null once that dialog has been
	 * removed.
	 */
	private static View window(int id) {
		WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
		List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
		for (View v : views) {
			if (v.findViewById(id) != null) {
				return v;
			}
		}
		return null;
	}

	private String notificationText() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The download notification is read under id 1. String.valueOf turns a null ticker into
		// "null", so a missing ticker fails the comparison rather than throwing.
		return String.valueOf(shadowOf(nm).getNotification(1).tickerText);
	}

	@Test
	public void aNewerPublishedVersionIsDownloadedAndAnUnsignedFileIsNotInstalled() throws Exception {
		// Version 2 is above version 1, which the last test treats as the app's own and expects to
		// start no update.
		serve(2, true);
		Intent service = launch();
		assertTrue(service.getBooleanExtra("download", false));
		// The service is started with flags 0 and start id 1, as the system would pass them for a
		// first start.
		Robolectric.buildService(EbookService.class, service).create().startCommand(0, 1);
		assertEquals("dmmapreadercityV2.0.0", ((TextView) window(R.id.downnow).findViewById(R.id.downapk)).getText().toString());
		window(R.id.downnow).findViewById(R.id.downnow).performClick();
		// Tapping download closes the question window before the transfer begins.
		assertNull(window(R.id.downnow));
		waitFor(() -> window(R.id.updatenow) != null);
		assertEquals(app.getString(R.string.downfinish), notificationText());
		File file = new File(Tools.getLocalPath(app), NAME);
		// The whole file must match byte for byte, not only its length.
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));

		// The random bytes are not a signed package. Tapping install closes the window and deletes
		// the file, and no installer activity is started.
		window(R.id.updatenow).findViewById(R.id.updatenow).performClick();
		assertNull(window(R.id.updatenow));
		assertFalse(file.exists());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void aPartialDownloadIsResumed() throws Exception {
		serve(2, true);
		Intent service = launch();
		File file = new File(Tools.getLocalPath(app), NAME);
		// The first 500 KiB are placed in the local file before the service starts. The test then
		// asserts that the finished file equals the whole package.
		Files.write(file.toPath(), java.util.Arrays.copyOf(apk, 500 * 1024));
		Robolectric.buildService(EbookService.class, service).create().startCommand(0, 1);
		window(R.id.downnow).findViewById(R.id.downnow).performClick();
		waitFor(() -> window(R.id.updatenow) != null);
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void aSmallPackageIsDoneWhenWhole() throws Exception {
		apk = java.util.Arrays.copyOf(apk, 300 * 1024);
		serve(2, true);
		Intent service = launch();
		Robolectric.buildService(EbookService.class, service).create().startCommand(0, 1);
		window(R.id.downnow).findViewById(R.id.downnow).performClick();
		waitFor(() -> window(R.id.updatenow) != null);
		assertEquals(app.getString(R.string.downfinish), notificationText());
	}

	@Test
	public void theSameVersionAnUnpublishedOneOrNoServerStartNoUpdate() throws Exception {
		// No server is running yet, so the check fails to connect and starts nothing.
		assertNull(launch());
		serve(1, true);
		assertNull(launch());
		// The server has to be stopped so that the next serve can bind the same port again.
		server.stop();
		// Version 3 is newer but marked unpublished, so it must not lead to a download either.
		serve(3, false);
		assertNull(launch());
	}
}
