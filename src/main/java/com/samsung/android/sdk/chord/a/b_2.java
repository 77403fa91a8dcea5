/*
 * Public fields of five strings and a 2D byte array; a() returns a.
 */
package com.samsung.android.sdk.chord.a;

public class b_2 implements d {
	public String a;
	public String b;
	public String c;
	public String d;
	public byte[][] e;
	public String f;

	@Override
	public String a() {
		return a;
	}
}
