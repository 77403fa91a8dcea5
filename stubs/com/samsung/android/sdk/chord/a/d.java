/*
 * Stand-in for the Chord SDK's message-record interface (the SDK is not served anywhere): the
 * tree's own com.samsung.android.sdk.chord.a.a_2 and a.b_2 implement it; a() gives the record's
 * first field.
 */
package com.samsung.android.sdk.chord.a;

public interface d {
	String a();
}
