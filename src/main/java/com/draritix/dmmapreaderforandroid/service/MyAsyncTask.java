/*
 * Shows a loading dialog, copies files through CopyFiles sized to the current screen on a
 * background thread, then closes the dialog and opens BookIntroActivity.
 */
package com.draritix.dmmapreaderforandroid.service;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.DisplayMetrics;

import com.draritix.dmmapreaderforandroid.bookName.BookIntroActivity;
import com.draritix.dmmapreaderforandroid.utils.CopyFiles;

public class MyAsyncTask extends AsyncTask<Integer, Integer, Integer> {

	/**
	 * Must be an Activity, because doInBackground casts it to read the display size.
	 */
	private Context context;
	private ProgressDialog pd;

	public MyAsyncTask(Context context) {
		this.context = context;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		pd = ProgressDialog.show(context, "", "正在加载", true);
	}

	@Override
	protected Integer doInBackground(Integer... params) {

		DisplayMetrics dm = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);

		CopyFiles copyFiles = new CopyFiles(context, dm.widthPixels, dm.heightPixels);
		copyFiles.copy();

		// The result is unused; onPostExecute ignores it.
		return null;
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		pd.cancel();
		Intent intent = new Intent(context, BookIntroActivity.class);
		context.startActivity(intent);
	}

}
