/*
 * Asks the user for runtime permissions through a short-lived activity. A caller invokes
 * ensurePermissions from the main activity, which stores any missing permissions in a static list
 * along with the callback. It then starts this activity, whose onCreate requests that list. The
 * result handler finishes the activity and reports a single pass or fail. The list and callback
 * are static, so a new call replaces those left by an earlier one.
 */
package com.mirivo.touch.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.app.ActivityCompat;

import com.mirivo.touch.FileManagerActivity;

import java.util.ArrayList;
import java.util.List;

public class GetPermissions extends Activity {
    // Returns true when all permissions are already granted; otherwise requests the missing ones
    // and reports the outcome through the callback.
    public static boolean ensurePermissions(PermissionCallback call, String... permissions) {
        // Below API 23 permissions are granted at install time, so the method falls through and
        // returns true.
        if (Build.VERSION.SDK_INT >= 23) {
            // Cleared first so that permissions from a previous call are not requested again.
            pendingPermissions.clear();
            for (String s : permissions)
                if (ContextCompat.checkSelfPermission(FileManagerActivity.instance, s) != PackageManager.PERMISSION_GRANTED)
                    pendingPermissions.add(s);
            if (!pendingPermissions.isEmpty()) {
                GetPermissions.callback = call;
                FileManagerActivity.instance.startActivity(new Intent(FileManagerActivity.instance, GetPermissions.class));
                return false;
            }
        }
        return true;
    }

    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        ActivityCompat.requestPermissions(this, pendingPermissions.toArray(new String[pendingPermissions.size()]), 1);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // The activity is finished before the callback runs, whatever the outcome.
        finish();
        // Any single denial reports false and returns; the order of the scan does not change the
        // result.
        for (int i = results.length; i-- > 0;) {
            if (results[i] != PackageManager.PERMISSION_GRANTED) {
                if (callback != null)
                    callback.onResult(false);
                return;
            }
        }
        // A dismissed request delivers no results, which grants nothing.
        if (callback != null)
            callback.onResult(results.length > 0);
    }

    public interface PermissionCallback {
        void onResult(boolean ok);
    }

    private static List<String> pendingPermissions = new ArrayList<String>();
    private static PermissionCallback callback;
}
