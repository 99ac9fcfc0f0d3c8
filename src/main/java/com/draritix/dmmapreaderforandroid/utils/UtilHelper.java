/*
 * Two small UI helpers: a short Toast showing a message, and decoding a drawable resource into a
 * Bitmap through the context's Resources.
 */
package com.draritix.dmmapreaderforandroid.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

public class UtilHelper {

	public static void toastTips(Context context, String tips) {
		Toast.makeText(context, tips, Toast.LENGTH_SHORT).show();
	}

	public static Bitmap resIdToBitmap(Context context, int resId) {
		return BitmapFactory.decodeResource(context.getResources(), resId);
	}
}
