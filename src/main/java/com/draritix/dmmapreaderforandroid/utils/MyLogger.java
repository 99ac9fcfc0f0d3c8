/*
 * Binds android.util.Log calls to one tag; getLogger returns a new instance on each call.
 */
package com.draritix.dmmapreaderforandroid.utils;

import android.util.Log;

/**
 * 日志, 写到 android.util.Log, tag 为创建时给的名字
 */
public class MyLogger {
	private final String tag;

	private MyLogger(String tag) {
		this.tag = tag;
	}

	public static MyLogger getLogger(String tag) {
		return new MyLogger(tag);
	}

	public void d(String msg) {
		Log.d(tag, msg);
	}

	public void i(String msg) {
		Log.i(tag, msg);
	}

	public void error(String msg) {
		Log.e(tag, msg);
	}

	public void e(Throwable t) {
		// String.valueOf gives the text "null" for a throwable without a message, and the stack
		// trace goes in as the third argument.
		Log.e(tag, String.valueOf(t.getMessage()), t);
	}
}
