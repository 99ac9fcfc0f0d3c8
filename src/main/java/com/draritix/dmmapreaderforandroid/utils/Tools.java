/*
 * Book-package file helpers: Unzip extracts an archive into one flat directory, and getInfo
 * collects a plist's string values in document order. The rest decode bitmaps, or locate and
 * create files under the app's files storage. Read and parse errors are logged through MyLogger
 * rather than thrown, so callers get whatever was done before the failure.
 */
package com.draritix.dmmapreaderforandroid.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Tools {
	private static MyLogger logger = MyLogger.getLogger("Tools");

	/**
	 * 解压 zip, 所有文件平铺到 dir 下
	 */
	public static void Unzip(File zip, String dir) {
		try {
			ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
			try {
				byte[] buffer = new byte[8192];
				for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
					if (entry.isDirectory()) {
						continue;
					}
					// Only the entry's last name is kept, so sub/t.plist becomes dir/t.plist, and
					// two entries with the same name overwrite each other.
					OutputStream out = new FileOutputStream(new File(dir, new File(entry.getName()).getName()));
					try {
						// On a ZipInputStream, read returns -1 at the end of the current entry,
						// which ends this copy loop before the next getNextEntry.
						for (int n; (n = in.read(buffer)) > 0;) {
							out.write(buffer, 0, n);
						}
					} finally {
						out.close();
					}
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			logger.e(e);
		}
	}

	/**
	 * plist 中的字符串值, 按出现的顺序: [0]作者 [1]书籍id [2]书名 [3]字数 [4]简介
	 */
	public static String[] getInfo(String plistPath) {
		List<String> values = new ArrayList<String>();
		try {
			InputStream in = new FileInputStream(plistPath);
			try {
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(in, "UTF-8");
				for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
					if (type == XmlPullParser.START_TAG && "string".equals(parser.getName())) {
						values.add(parser.nextText());
					}
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			logger.e(e);
		} catch (XmlPullParserException e) {
			logger.e(e);
		}
		// After an error, the values read so far are still returned, possibly as an empty array.
		return values.toArray(new String[values.size()]);
	}

	public static Bitmap getLocalBitmap(String path) {
		return BitmapFactory.decodeFile(path);
	}

	public static String getPackageName(Context context) {
		return context.getPackageName();
	}

	/**
	 * 新版本安装包的下载目录
	 */
	public static String getLocalPath(Context context) {
		File dir = context.getExternalFilesDir(null);
		// getExternalFilesDir gives null when shared storage is unavailable; the internal files
		// directory is used in that case.
		return (dir != null ? dir : context.getFilesDir()).getAbsolutePath();
	}

	public static File createFile(Context context, String name) {
		File file = new File(getLocalPath(context), name);
		try {
			file.createNewFile();
		} catch (IOException e) {
			logger.e(e);
		}
		return file;
	}
}
