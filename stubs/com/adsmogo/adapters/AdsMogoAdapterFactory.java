/* Plain stand-in for the AdsMogo ad SDK (an ad service, not rebuilt): the registry of loaded adapters. */
package com.adsmogo.adapters;

import java.util.HashMap;

public class AdsMogoAdapterFactory {
	private static final HashMap<Integer, Boolean> loadedMap = new HashMap<Integer, Boolean>();

	public static HashMap<Integer, Boolean> getLoadedMap() {
		return loadedMap;
	}
}
