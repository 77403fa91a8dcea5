/*
 * Routes activity results to callbacks kept in one static list shared by the whole app.
 * startForResult registers a callback and launches the intent through
 * FileManagerActivity.instance. dispatch offers each result to the callbacks in registration
 * order, and the first one that returns true is removed.
 */
package com.mirivo.touch;

import android.content.Intent;

import java.util.ArrayList;

/**
 * Routes activity results to the registered callbacks.
 */
public class ActivityResultRouter {

    public interface ResultCallback {
        /**
         * return true if consumed
         */
        boolean onResult(int reqCode, int resultCode, Intent res);
    }

    private static ArrayList<ResultCallback> pending = new ArrayList<ResultCallback>();

    public static void register(ResultCallback callback) {
        // Adding the same callback twice keeps a single entry, so it is asked only once per
        // result.
        if (!pending.contains(callback)) pending.add(callback);
    }

    public static void startForResult(ResultCallback callback, Intent intent, int code) {
        register(callback);
        FileManagerActivity.instance.startActivityForResult(intent, code);
    }

    /**
     * kind of event handler
     * @return true if consumed
     */
    public static boolean dispatch(int reqCode, int resultCode, Intent data) {
        for (ResultCallback callback : pending) {
            if (callback.onResult(reqCode, resultCode, data)) {
                // Removing the callback and returning at once means the loop never continues over
                // the changed list. If no callback consumes the result, every callback stays
                // registered and the method returns false.
                pending.remove(callback);
                return true;
            }
        }
        return false;
    }

    public static void unregister(ResultCallback callback) {
        pending.remove(callback);
    }
}
