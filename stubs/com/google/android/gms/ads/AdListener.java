/*
 * Stand-in for Google Mobile Ads' AdListener (com.google.android.gms.ads): the callbacks the
 * launcher overrides; the base methods do nothing.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdLoaded() {
	}
}
