/* Plain stand-in for the AdsMogo ad SDK (an ad service, not rebuilt): custom event platforms. */
package com.adsmogo.adapters;

public enum AdsMogoCustomEventPlatformEnum {
}
