/*
 * Stand-in for the Facebook SDK's FacebookException (com.facebook), the unchecked error type
 * that login callbacks receive.
 */
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
