/*
 * Stand-in for Google Play services' GoogleApiAvailability. Availability is read from the device:
 * the Play services package (com.google.android.gms) missing, disabled or installed. The error
 * dialog is a plain alert whose button opens the package's store page for the given request code.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Unlike Google Play services, availability never reports an outdated or invalid package: any
 * installed, enabled package counts as SUCCESS.
 */
public class GoogleApiAvailability {
	public static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";
	private static final GoogleApiAvailability instance = new GoogleApiAvailability();

	public static GoogleApiAvailability getInstance() {
		return instance;
	}

	public int isGooglePlayServicesAvailable(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0);
			return info.enabled ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_DISABLED;
		} catch (PackageManager.NameNotFoundException e) {
			return ConnectionResult.SERVICE_MISSING;
		}
	}

	/**
	 * Unlike the library, this stub does not count SERVICE_INVALID as resolvable.
	 */
	public boolean isUserResolvableError(int errorCode) {
		return errorCode == ConnectionResult.SERVICE_MISSING || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
				|| errorCode == ConnectionResult.SERVICE_DISABLED;
	}

	public Dialog getErrorDialog(final Activity activity, int errorCode, final int requestCode) {
		if (!isUserResolvableError(errorCode))
			return null;
		String message = errorCode == ConnectionResult.SERVICE_DISABLED ? "Google Play services is disabled."
				: "This app needs Google Play services.";
		return new AlertDialog.Builder(activity).setTitle("Google Play services").setMessage(message)
				.setPositiveButton("Get Google Play services", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivityForResult(new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + GOOGLE_PLAY_SERVICES_PACKAGE)), requestCode);
					}
				}).create();
	}
}
