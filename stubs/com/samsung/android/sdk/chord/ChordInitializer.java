/*
 * Stand-in for the Chord SDK's initialiser (the SDK is not served anywhere). initialize(Context) is the
 * support check the app runs before it offers Chord: this machine's Chord is the stand-in, so the
 * check passes on any device; it throws only for a null context.
 */
package com.samsung.android.sdk.chord;

import android.content.Context;

public class ChordInitializer {

	public void initialize(Context context) {
		if (context == null)
			throw new IllegalArgumentException("context is null");
	}
}
