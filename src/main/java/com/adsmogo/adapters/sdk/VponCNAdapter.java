/*
 * Loads a Vpon banner into an AdsMogo layout and reports the outcome once to the core listener.
 * handle() sizes the view from the screen width, starts a timer and adds the view to the layout. A
 * Vpon callback or requestTimeOut() then calls sendResult, which stops the timer and clears the
 * listener. Registration under id 30 happens in a static block when the class loads.
 */
package com.adsmogo.adapters.sdk;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.adsmogo.adapters.AdsMogoAdapter;
import com.adsmogo.adview.AdsMogoLayout;
import com.adsmogo.model.obj.Ration;
import com.adsmogo.util.L;
import com.vpon.adon.android.AdListener;
import com.vpon.adon.android.AdOnPlatform;
import com.vpon.adon.android.AdView;

import java.lang.reflect.Method;
import java.util.HashMap;

public class VponCNAdapter extends AdsMogoAdapter implements AdListener {
	public static final int versionCode = 103;

	private Activity activity;
	private AdView adView;
	
	/**
	 * Looks up the factory by reflection and marks id 30 as loaded; any exception, such as the
	 * factory class being absent, is swallowed so class loading still succeeds.
	 */
	static
	{
		L.v("Vpon Loaded", "Version:"+versionCode);
		
		// register this adapter in the factory's loaded map
		try {
			Class<?> clazz = Class.forName("com.adsmogo.adapters.AdsMogoAdapterFactory");
			Method method = clazz.getMethod("getLoadedMap");
			// getLoadedMap is invoked as a static method, so the Class object passed as receiver
			// is ignored.
			HashMap<Integer, Boolean> map = (HashMap<Integer, Boolean>)method.invoke(clazz);
			map.put(30, true);
		} catch (Exception e) {
		}
	}

	public VponCNAdapter(AdsMogoLayout adMogoLayout, Ration ration) {
		super(adMogoLayout, ration);
	}


	@Override
	public void handle() {
		AdsMogoLayout adsMogoLayout = adMogoLayoutReference.get();
		if (adsMogoLayout == null) {
			return;
		}

		activity = adsMogoLayout.activityReference.get();
		if (activity == null) {
			return;
		}

		startTimer();
		try {
			int adWidth, adHeight;

			DisplayMetrics dm = new DisplayMetrics();			    
			activity.getWindowManager().getDefaultDisplay().getMetrics(dm); 					    
					    
			// All three sizes keep a 20:3 ratio; for example, a 600-pixel-wide screen falls in the
			// middle band and gets 480x72.
			if (dm.widthPixels<480) {
			    adWidth = 320;
			    adHeight = 48;			    			    
			}else
			if (dm.widthPixels>=480 && dm.widthPixels<720) {
			    adWidth = 480;
			    adHeight = 72;
			}else {					
			  adWidth = 720;
			  adHeight = 108;
			}
			
			adView = new AdView(activity, adWidth, adHeight);
			adView.setLicenseKey(getRation().key, AdOnPlatform.CN, false /* autoRefreshAd */);
			adView.setAdListener(this);

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			adsMogoLayout.addView(adView, params);

		} catch (IllegalArgumentException e) {
			// If the AdView constructor threw, adView is null or still holds the view from an
			// earlier handle() call.
			sendResult(false, adView);
		}

	}

	@Override
	public void onRecevieAd(AdView adView) {
		// Detaching the listener first stops a repeated callback from this view from reporting
		// again.
		adView.setAdListener(null);
		// Uses the activity captured in handle(), not a fresh lookup from the layout.
		if(activity.isFinishing()){
			return;
		}
		L.d("AdsMOGO SDK", "Vpon success");
		sendResult(true, adView);
	}

	@Override
	public void onFailedToRecevieAd(AdView adView) {
		adView.setAdListener(null);
		if(activity.isFinishing()){
			return;
		}
		L.d("AdsMOGO SDK", "Vpon failure");
		sendResult(false, adView);
	}

	@Override
	public void finish() {
		L.d("AdsMOGO SDK", "Vpon Finished");
		// With the listener cleared, any later sendResult returns without reporting.
		adsMogoCoreListener = null;
	}

	@Override
	public Ration click() {
		return getRation();
	}

	@Override
	public void requestTimeOut() {
		L.e("AdsMOGO SDK", "vpon time out");
		sendResult(false, adView);
	}

	private void sendResult(boolean succeed, ViewGroup adView) {

		// The timer is stopped before the checks, so the early returns still cancel it.
		shoutdownTimer();
		AdsMogoLayout adsMogoLayout = adMogoLayoutReference.get();
		if (adsMogoLayout == null) {
			return;
		}

		Activity activity = adsMogoLayout.activityReference.get();
		if (activity == null || activity.isFinishing()) {
			return;
		}

		if (adsMogoCoreListener == null) {
			return;
		}
		if (!succeed) {
			adsMogoCoreListener.requestAdFail(adView);
		} else {
			// 30 is the same id that the static block registers.
			adsMogoCoreListener.requestAdSuccess(adView, 30);
		}
		// Clearing the listener makes reporting one-shot: the first of success, failure or timeout
		// is reported and the rest are dropped.
		adsMogoCoreListener = null;
	}

}
