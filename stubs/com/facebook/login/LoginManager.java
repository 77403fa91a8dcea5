/*
 * Stand-in for the Facebook SDK's LoginManager (com.facebook.login). Sign-in is a plain stand-in:
 * there is no login screen, every login succeeds for one test user. Its answer reaches the app the
 * way the real one does, as an activity result for the login request code, which the app hands
 * to its CallbackManager, which calls the registered FacebookCallback.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.UUID;

public class LoginManager {
    /** The one test user every login signs in as (the replacement Graph server knows it). */
    public static final String TEST_USER_ID = "100000000000001";
    static final int LOGIN_REQUEST_CODE = 0xface;
    private static final String EXTRA_TOKEN = "com.facebook.login.token";
    private static final String EXTRA_USER = "com.facebook.login.user";

    private static LoginManager instance;

    public static synchronized LoginManager getInstance() {
        if (instance == null) instance = new LoginManager();
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(LOGIN_REQUEST_CODE, new CallbackManagerImpl.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra(EXTRA_TOKEN) != null) {
                    callback.onSuccess(new LoginResult(new AccessToken(data.getStringExtra(EXTRA_TOKEN), data.getStringExtra(EXTRA_USER))));
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                } else {
                    callback.onError(new FacebookException("Login failed"));
                }
                return true;
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    private void logIn(final Activity activity, Collection<String> permissions) {
        final Intent result = new Intent();
        result.putExtra(EXTRA_TOKEN, UUID.randomUUID().toString());
        result.putExtra(EXTRA_USER, TEST_USER_ID);
        // The test user's answer comes back later on the main thread, as the login activity's
        // result would.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    Method deliver = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                    deliver.setAccessible(true);
                    deliver.invoke(activity, LOGIN_REQUEST_CODE, Activity.RESULT_OK, result);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }
}
