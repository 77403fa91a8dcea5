/*
 * Stand-in for the Chord SDK's initialiser (the SDK is not served anywhere). a(Context) is the
 * support check the app runs before it offers Chord: the SDK works on its vendor's devices only,
 * so it throws unless the device's manufacturer is Samsung (under Robolectric that is
 * ShadowBuild.setManufacturer).
 */
package com.samsung.android.sdk.chord;

import android.content.Context;
import android.os.Build;

public class b_2 {

	public void a(Context context) {
		if (context == null)
			throw new IllegalArgumentException("context is null");
		if (!"samsung".equalsIgnoreCase(Build.MANUFACTURER))
			throw new UnsupportedOperationException("Chord is not supported on " + Build.MANUFACTURER);
	}
}
