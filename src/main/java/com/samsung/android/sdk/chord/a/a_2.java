/*
 * Public-field holder implementing d; a() returns field a.
 */
package com.samsung.android.sdk.chord.a;

public class a_2 implements d {
	public String a;
	public String b;
	public int c;

	@Override
	public String a() {
		return a;
	}
}
