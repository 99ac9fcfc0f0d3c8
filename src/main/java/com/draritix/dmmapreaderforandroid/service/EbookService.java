/*
 * Checks a version endpoint for a newer published build, asks the user through a floating window
 * whether to download it, then downloads the package in the background with progress in a
 * notification, and finally offers to install it. The static checkUpdate must succeed first,
 * because it fills the shared apk map that every later step reads. The service path runs as
 * onStartCommand, then hasDownload, then askDownload or askUpdate, with button clicks driving
 * startDownload and DownloadTask. When the download finishes, the background thread hands back to
 * the main thread through handler, which shows askUpdate.
 */
package com.draritix.dmmapreaderforandroid.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.draritix.dmmapreadercity.R;
import com.draritix.dmmapreaderforandroid.utils.Const;
import com.draritix.dmmapreaderforandroid.utils.HttpUtils;
import com.draritix.dmmapreaderforandroid.utils.JSONUtils;
import com.draritix.dmmapreaderforandroid.utils.MyLogger;
import com.draritix.dmmapreaderforandroid.utils.Tools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.apache.http.HttpResponse;

public class EbookService extends Service {

	/**
	 * Not referenced by the methods here; notifications are posted with the literal id 1.
	 */
	private static final int FLAG = 1;

	/**
	 * Codes passed to showNotification; IS_UPDATE is the only one sent through handler.
	 */
	private static final int DOWN_START = 1;
	private static final int DOWN_FAIL = 2;
	private static final int DOWN_FINISH = 3;
	private static final int IS_UPDATE = 4;

	private static MyLogger logger = MyLogger.getLogger("EbookService");
	private static String url = Const.CHECK_APK_VERSION;
	private static String versionMsg = "";
	/**
	 * Parsed reply from the version endpoint, set by checkUpdate; hasDownload, the dialogs and
	 * downApk read name, byteLength and path from it, so a null here makes them throw.
	 */
	private static Map<String, Object> apk = null;
	/**
	 * Local copy of the package; hasDownload sets it and downApk appends to it.
	 */
	private static File file;
	/**
	 * Bytes already on disk when hasDownload last ran; downApk resumes from this offset.
	 */
	private static long hasdownload = 0;

	// 当前版本号
	private static int currentVersion;

	private ApkDownListener listener = new ApkDownListener();
	private WindowManager windowManager;
	private View updateview;
	private View downview;
	private NotificationManager notificationManager;
	private Notification notification = new Notification();
	private RemoteViews contentView;

	private String apkTitle = "";
	private String downMsg = "";

	/**
	 * Created on the thread that builds the service, which is the main thread, so askUpdate adds
	 * its window there rather than on the download thread.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case IS_UPDATE:
				askUpdate();
				break;
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Only an intent with the boolean extra "download" set starts the flow; downMsg is
			// reset on each start because askDownload prepends the title to it.
			if (intent.getBooleanExtra("download", false)) {
				this.downMsg = "-图骥阅读器最新版";
				if (hasDownload()) {
					askUpdate();
				} else
					askDownload();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns true only when the reply parses, isPublish is nonzero and version is greater than
	 * the installed versionCode, e.g. 12 against 11. An empty reply or unparseable JSON returns
	 * false. A missing key becomes the text "null", and parseInt then throws
	 * NumberFormatException.
	 */
	public static boolean checkUpdate(Context context) {
		versionMsg = getVersionInfo(context);
		if (!versionMsg.equals("")) {
			apk = JSONUtils.parseJsonObjectToMap(versionMsg);
			if (apk != null) {
				currentVersion = getLocalVersionCode(context);
				logger.i("***************" + currentVersion);
				if (Integer.parseInt(String.valueOf(apk.get("isPublish"))) != 0) {
					if (Integer.parseInt(String.valueOf(apk.get("version"))) > currentVersion) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * A complete file is one whose length equals byteLength exactly. A partial file keeps its
	 * length in hasdownload for resuming. If the file is absent, Tools.createFile is called and
	 * the count stays 0.
	 */
	public boolean hasDownload() {
		file = new File(Tools.getLocalPath(this), String.valueOf(apk.get("name")));
		hasdownload = 0;
		if (file.exists())
			hasdownload = file.length();
		else
			Tools.createFile(this, String.valueOf(apk.get("name")));
		if (hasdownload == Integer.parseInt(String.valueOf(apk.get("byteLength"))))
			return true;
		return false;
	}

	private static String getVersionInfo(Context context) {
		// Only the last dot-separated segment of the package name is sent, e.g.
		// "com.example.reader" gives name=reader.
		String[] names = Tools.getPackageName(context).split("\\.");
		String pname = names[names.length - 1];
		return HttpUtils.executeGetContent(url + "?name=" + pname);
	}

	/**
	 * Returns 0 if the package lookup fails, so any published version above 0 then counts as
	 * newer.
	 */
	public static int getLocalVersionCode(Context context) {
		int versionCode = 0;
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			versionCode = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	/**
	 * 提示用户是否下载新版本
	 */
	private void askDownload() {
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSPARENT);
		// This assignment replaces the constructor's FLAG_NOT_FOCUSABLE, and the next line
		// replaces TYPE_SYSTEM_ERROR, so the overlay is a focusable phone-type window.
		params.flags = WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		params.type = WindowManager.LayoutParams.TYPE_PHONE;

		LayoutInflater inflater = LayoutInflater.from(this);
		downview = inflater.inflate(R.layout.downapk, null);

		TextView down = (TextView) downview.findViewById(R.id.downapk);
		String msg = String.valueOf(apk.get("name"));
		// Inserts "V" before the five characters that precede the last four. For example,
		// "bookx1.0.0.apk" becomes "bookxV1.0.0". Names shorter than nine characters make
		// substring throw.
		apkTitle = msg.substring(0, msg.length() - 9) + "V" + msg.substring(msg.length() - 9, msg.length() - 4);
		down.setText(apkTitle);

		downMsg = apkTitle + downMsg;

		Button downnow = (Button) downview.findViewById(R.id.downnow);
		Button downleft = (Button) downview.findViewById(R.id.downleft);
		downnow.setOnClickListener(listener);
		downleft.setOnClickListener(listener);

		windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);// WM

		// The view stays on screen until ApkDownListener removes it.
		windowManager.addView(downview, params);
	}

	/**
	 * 用户选择是否更新提示框显示
	 */
	private void askUpdate() {
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSPARENT);
		params.flags = WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		params.type = WindowManager.LayoutParams.TYPE_PHONE;

		LayoutInflater inflater = LayoutInflater.from(this);
		updateview = inflater.inflate(R.layout.updateapk, null);

		TextView update = (TextView) updateview.findViewById(R.id.upapk);
		String msg = String.valueOf(apk.get("name"));
		// The title is built only when askDownload has not already built it, which is the case
		// when the file was already complete at start.
		if (apkTitle.equals("")) {
			apkTitle = msg.substring(0, msg.length() - 9) + "V" + msg.substring(msg.length() - 9, msg.length() - 4);
		}
		update.setText(apkTitle);

		Button updatenow = (Button) updateview.findViewById(R.id.updatenow);
		Button updateleft = (Button) updateview.findViewById(R.id.updateleft);
		updatenow.setOnClickListener(listener);
		updateleft.setOnClickListener(listener);

		windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);// WM

		windowManager.addView(updateview, params);
	}

	private void startDownload() {
		// 在后台线程中下载
		new Thread(new DownloadTask()).start();
	}

	private void showNotification(int flag) {
		Intent notificationIntent = new Intent();
		// Every notification gets the same PendingIntent, which wraps an empty intent.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

		switch (flag) {
		case DOWN_START:// 正在下载提示
			long apklength = Integer.parseInt(String.valueOf(apk.get("byteLength")));
			// The starting percentage reflects the resumed bytes, e.g. 250 of 1000 gives 25%.
			int progress = (int) (hasdownload * 100 / apklength);
			notification.icon = R.drawable.logo;
			notification.tickerText = downMsg;
			notification.when = System.currentTimeMillis();

			// This RemoteViews is kept in contentView, which updateProgress reuses, so DOWN_START
			// must be shown before any progress update.
			contentView = new RemoteViews(getPackageName(), R.layout.custom_notification_layout);
			contentView.setImageViewResource(R.id.image, R.drawable.logo);
			contentView.setTextViewText(R.id.feed, downMsg);
			contentView.setTextViewText(R.id.downprocent, progress + "%");
			contentView.setProgressBar(R.id.noticeBar, 100, progress, false);
			notification.contentView = contentView;
			break;
		case DOWN_FAIL:// 下载失败提示
			// The fail and finish cases replace the notification object. Because they post under
			// the same id 1, they replace the progress notification.
			notification = new Notification(R.drawable.logo, getResources().getText(R.string.downfail), System.currentTimeMillis());
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			notification.setLatestEventInfo(this, getResources().getText(R.string.down),
					getResources().getText(R.string.downfail), contentIntent);
			break;
		case DOWN_FINISH:// 下载完成提示
			notification = new Notification(R.drawable.logo, getResources().getText(R.string.downfinish),
					System.currentTimeMillis());
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			notification.setLatestEventInfo(this, getResources().getText(R.string.down),
					getResources().getText(R.string.downfinish), contentIntent);
			break;
		}

		notification.contentIntent = contentIntent;
		notificationManager.notify(1, notification);
		if (flag == DOWN_FAIL) {// 下载失败的结束
			// Only a failure stops the service here; after success it keeps running until the
			// update window's buttons call stopSelf.
			stopSelf();
		}
	}

	/**
	 * Runs on the download thread and re-posts the same notification with the new percentage.
	 */
	public void updateProgress(int progress) {

		contentView.setImageViewResource(R.id.image, R.drawable.logo);
		contentView.setTextViewText(R.id.feed, downMsg);
		contentView.setProgressBar(R.id.noticeBar, 100, progress, false);
		contentView.setTextViewText(R.id.downprocent, progress + "%");
		notification.contentView = contentView;
		notificationManager.notify(1, notification);
	}

	public boolean downApk() {
		try {
			HttpResponse response = HttpUtils.executeGetResponse(String.valueOf(apk.get("path")));
			if (HttpUtils.checkIllegal(response)) {
				InputStream is = HttpUtils.getInputstream(response);
				if (is != null) {
					long apklength = Long.valueOf(String.valueOf(apk.get("byteLength")));
					long hasdown = hasdownload;
					FileOutputStream output = null;
					try {
						// Opened in append mode, so new bytes follow the bytes already saved.
						output = new FileOutputStream(file, true);
						byte buffer[] = new byte[1024];
						int preprocent = 0;
						// 跳过已下载的部分，续传
						for (long skip = hasdownload; skip > 0;) {
							long x = is.skip(skip);
							if (x <= 0)
								break;
							skip -= x;
						}
						while (true) {
							int len;
							if ((len = is.read(buffer)) != -1) {
								hasdown += len;
								int procent = (int) (hasdown * 100 / apklength);
								// The notification is refreshed only after a gain of at least five
								// points. For example, from 0, a reading of 4% is ignored and 5%
								// updates it, after which the next update needs 10%.
								if (procent >= (5 + preprocent)) {
									preprocent = procent;
									updateProgress(preprocent);
								}
								output.write(buffer, 0, len);
							} else {
								// Success means the total on disk equals byteLength, counting the
								// resumed part; a short or longer stream returns false.
								if (hasdown == apklength)
									return true;
								else
									return false;
							}
						}
					} finally {
						if (output != null) {
							output.flush();
							output.close();
						}
						is.close();
					}
				}
			}
		} catch (FileNotFoundException e) {
			logger.e(e);
		} catch (IllegalStateException e) {
			logger.e(e);
		} catch (IOException e) {
			logger.e(e);
		}
		// Reached when the response check fails, the stream is null, or a caught exception was
		// logged.
		return false;
	}

	private boolean hasSameSignature(File apkFile) {
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0)
			return false;
		try {
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			if (installed.signatures == null || installed.signatures.length == 0)
				return false;
			// Compared as sets, so signature order and duplicates do not matter. An archive or
			// installed package without signatures returns false.
			return new HashSet<Signature>(Arrays.asList(archive.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			logger.e(e);
			return false;
		}
	}

	private void updateApk() {
		File apkFile = new File(Tools.getLocalPath(this), String.valueOf(apk.get("name")));
		// A mismatched file is deleted, so the next hasDownload finds nothing and the download
		// starts over.
		if (!hasSameSignature(apkFile)) {
			apkFile.delete();
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apkFile),
				"application/vnd.android.package-archive");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	private class DownloadTask implements Runnable {

		@Override
		public void run() {
			// The manager must be set before showNotification, which calls notify on it.
			notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);// 创建notificationManager实例
			// 显示任务栏提示提示正在下载
			showNotification(DOWN_START);
			// 下载apk
			if (downApk()) {
				// 下载成功完成
				showNotification(DOWN_FINISH);
				// 提醒用户是否进行升级
				Message m = handler.obtainMessage();
				m.what = IS_UPDATE;
				// The window is added on the handler's thread, not on this download thread.
				handler.sendMessage(m);
			} else {
				showNotification(DOWN_FAIL);
			}
		}
	}

	/**
	 * Shared by both floating windows; the button id shows which window and choice were clicked.
	 */
	private class ApkDownListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.downnow:
				windowManager.removeView(downview);
				startDownload();
				break;
			case R.id.downleft:
				windowManager.removeView(downview);
				stopSelf();
				break;
			case R.id.updatenow:
				// Removed immediately so the window is gone before the installer activity opens.
				windowManager.removeViewImmediate(updateview);
				updateApk();
				stopSelf();
				break;
			case R.id.updateleft:
				windowManager.removeView(updateview);
				stopSelf();
				break;
			default:
				break;
			}
		}
	}

}
