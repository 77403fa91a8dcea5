/*
 * Stand-in for Google Play services' sign-in (com.google.android.gms.auth): the failure that
 * GoogleAuthUtil.getToken reports when no token can be had for an account.
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
