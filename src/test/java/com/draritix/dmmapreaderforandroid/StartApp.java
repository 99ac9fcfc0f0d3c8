/*
 * Starts a BookServer over stubs/server on the port written in Const.SERVER, so the app's start-up
 * requests get answers. It then finds the launcher activity of the app package through the package
 * manager and builds it with Robolectric. The test draws that activity's decor view into a bitmap
 * and writes it out as a PNG. The server is stopped in the finally block, so a failing launch or
 * file write still frees the port.
 */
package com.draritix.dmmapreaderforandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.draritix.dmmapreaderforandroid.utils.Const;
import com.draritix.server.BookServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its host does: the bookstore server on loopback, then the launcher activity,
 * and saves the screen it shows to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		BookServer server = new BookServer(new File("stubs/server"), URI.create(Const.SERVER).getPort());
		server.start();
		try {
			Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setPackage("com.draritix.dmmapreadercity");
			// The first activity matching MAIN and LAUNCHER is taken, and get(0) throws when the
			// package declares none.
			Class<?> launcher = Class.forName(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()
					.queryIntentActivities(launch, 0).get(0).activityInfo.name);
			Activity activity = Robolectric.buildActivity(launcher.asSubclass(Activity.class)).setup().get();
			// Running the main looper first means that work the activity posts while it starts is
			// already done when the screen is drawn.
			shadowOf(Looper.getMainLooper()).idle();
			View screen = activity.getWindow().getDecorView();
			// Bitmap.createBitmap throws when the view has a width or height of 0, so this step
			// needs the laid-out window that setup() gives.
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			FileOutputStream out = new FileOutputStream("target/screen.png");
			// PNG is lossless, so the quality value of 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("launched " + launcher.getName() + ", screen saved to target/screen.png");
		} finally {
			server.stop();
		}
	}
}
