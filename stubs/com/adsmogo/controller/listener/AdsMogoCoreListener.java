/* Plain stand-in for the AdsMogo ad SDK (an ad service, not rebuilt): what an adapter reports to the core. */
package com.adsmogo.controller.listener;

import android.view.ViewGroup;

public interface AdsMogoCoreListener {
	void requestAdSuccess(ViewGroup adView, int type);

	void requestAdFail(ViewGroup adView);
}
