/* Plain stand-in for the AdsMogo ad SDK (an ad service, not rebuilt): one ad network's settings. */
package com.adsmogo.model.obj;

public class Ration {
	public String key;
}
