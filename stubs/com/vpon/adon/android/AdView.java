/* Plain stand-in for the Vpon ad SDK (an ad service, not rebuilt): a banner of a fixed size that answers its own request. */
package com.vpon.adon.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

/** Setting the licence key requests an ad: on the main thread, received with a key, failed with an empty one. */
public class AdView extends RelativeLayout {
	private final int adWidth;
	private final int adHeight;
	private AdListener listener;

	public AdView(Activity activity, int width, int height) {
		super(activity);
		adWidth = width;
		adHeight = height;
	}

	public void setLicenseKey(final String key, AdOnPlatform platform, boolean autoRefreshAd) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener == null) {
					return;
				}
				if (key != null && key.length() > 0) {
					listener.onRecevieAd(AdView.this);
				} else {
					listener.onFailedToRecevieAd(AdView.this);
				}
			}
		});
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(adWidth, adHeight);
	}
}
