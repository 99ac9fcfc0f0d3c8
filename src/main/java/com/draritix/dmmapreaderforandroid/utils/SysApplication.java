/*
 * Application subclass that stores itself in a static field for getInstance when created, and
 * points Const.baseDir at the files directory. Activities passed to addActivity are kept in order
 * until exit finishes them.
 */
package com.draritix.dmmapreaderforandroid.utils;

import android.app.Activity;
import android.app.Application;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

/**
 * 应用入口: 记录打开的界面, exit() 关闭全部界面(进程不退出)
 */
public class SysApplication extends Application {
	private static SysApplication instance;
	private List<Activity> activities = new LinkedList<Activity>();

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// 书籍的封面和文本路径都相对于 files 目录
		Const.baseDir = getFilesDir().getAbsolutePath() + File.separator;
	}

	public static SysApplication getInstance() {
		return instance;
	}

	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	public void exit() {
		for (Activity activity : activities) {
			activity.finish();
		}
		// Clearing after finishing drops the references, so a second exit finds nothing to finish.
		activities.clear();
	}
}
