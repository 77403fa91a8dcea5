/*
 * Stand-in for Google Play services' sign-in (com.google.android.gms.auth.GoogleAuthUtil), as
 * google-api-client-android's GoogleAccountCredential calls it. Plain stand-in: the token for a
 * scope is the one the device's AccountManager holds for that Google account (auth token type =
 * the scope string). An account without one has not granted the scope yet: the caller gets a
 * UserRecoverableAuthException whose intent asks for consent.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public final class GoogleAuthUtil {
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";
    /** Action of the consent screen's intent; it carries the account name and the scope. */
    public static final String ACTION_CONSENT = "com.google.android.gms.auth.CONSENT";
    public static final String KEY_SCOPE = "scope";

    private GoogleAuthUtil() {}

    public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
        AccountManager manager = AccountManager.get(context);
        for (Account account : manager.getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            if (account.name.equals(accountName)) {
                String token = manager.peekAuthToken(account, scope);
                if (token != null) return token;
                Intent consent = new Intent(ACTION_CONSENT);
                consent.putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName);
                consent.putExtra(KEY_SCOPE, scope);
                throw new UserRecoverableAuthException("NeedPermission", consent);
            }
        }
        throw new GoogleAuthException("BadUsername");
    }

    public static void clearToken(Context context, String token) {
        AccountManager.get(context).invalidateAuthToken(GOOGLE_ACCOUNT_TYPE, token);
    }
}
