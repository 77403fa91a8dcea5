/*
 * Opens the main activity's network dialog, then closes itself at once, acting only as an entry
 * point.
 */
package com.mirivo.touch.activity;

import android.app.Activity;
import android.os.Bundle;

import com.mirivo.touch.FileManagerActivity;

public class Launcher extends Activity {
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        FileManagerActivity.instance.showNetworkDialog();
        finish();
    }
}
