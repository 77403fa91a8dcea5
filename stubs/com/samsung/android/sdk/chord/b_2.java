/*
 * Stand-in for the Chord SDK's initialiser (the SDK is not served anywhere). a(Context) is the
 * support check the app runs before it offers Chord: this machine's Chord is the stand-in, so the
 * check passes on any device; it throws only for a null context.
 */
package com.samsung.android.sdk.chord;

import android.content.Context;

public class b_2 {

	public void a(Context context) {
		if (context == null)
			throw new IllegalArgumentException("context is null");
	}
}
