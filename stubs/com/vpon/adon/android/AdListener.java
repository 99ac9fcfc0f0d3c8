/* Plain stand-in for the Vpon ad SDK (an ad service, not rebuilt): the banner's listener, spelled as the SDK does. */
package com.vpon.adon.android;

public interface AdListener {
	void onRecevieAd(AdView adView);

	void onFailedToRecevieAd(AdView adView);
}
