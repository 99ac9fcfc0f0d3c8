/* Plain stand-in for the Vpon ad SDK (an ad service, not rebuilt): the ad platform. */
package com.vpon.adon.android;

public enum AdOnPlatform {
	CN
}
