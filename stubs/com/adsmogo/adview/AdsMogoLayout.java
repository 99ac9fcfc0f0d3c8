/* Plain stand-in for the AdsMogo ad SDK (an ad service, not rebuilt): the banner layout. */
package com.adsmogo.adview;

import android.app.Activity;
import android.widget.RelativeLayout;

import com.adsmogo.controller.listener.AdsMogoListener;

import java.lang.ref.WeakReference;

/** Holds the activity and the listener; shows no ad by itself. */
public class AdsMogoLayout extends RelativeLayout {

	public final WeakReference<Activity> activityReference;
	private AdsMogoListener adsMogoListener;

	public AdsMogoLayout(Activity activity, String appId, boolean manualRefresh) {
		super(activity);
		activityReference = new WeakReference<Activity>(activity);
	}

	public void setAdsMogoListener(AdsMogoListener listener) {
		adsMogoListener = listener;
	}
}
