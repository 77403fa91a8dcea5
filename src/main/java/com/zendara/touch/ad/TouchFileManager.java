/*
 * Activity that extends the file manager with an interstitial ad, loaded in onCreate and shown as
 * soon as it arrives. Nothing ad-related happens until the current time is after EXPIRY_DATE, and
 * the ad is requested only when Google Play services are available.
 */
package com.zendara.touch.ad;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.GoogleApiAvailability;
import com.mirivo.touch.FileManagerActivity;
import com.mirivo.touch.WifiP2pReceiver;

import java.util.GregorianCalendar;

public class TouchFileManager extends FileManagerActivity {
	private static final GregorianCalendar EXPIRY_DATE = new GregorianCalendar(2017, 2 - 1, 9);

	private InterstitialAd interstitialAd;

	/**
	 * Non-cancelable dialog with the ad message, dismissed only by its OK button.
	 */
	private void showAlert(String title) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(R.string.adMsg);
		builder.setCancelable(false);
		builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		builder.show();
	}

	/**
	 * Base setup runs first, so the file manager works normally when the date check returns early.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Ads are only shown after the given date
		if (!(EXPIRY_DATE == null || new GregorianCalendar().after(EXPIRY_DATE)))
			return;

		final GoogleApiAvailability gaa = GoogleApiAvailability.getInstance();
		final int resultCode = gaa.isGooglePlayServicesAvailable(TouchFileManager.this);
		if (resultCode == com.google.android.gms.common.ConnectionResult.SUCCESS) {
			interstitialAd = new InterstitialAd(this);
			interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
			AdRequest request = new AdRequest.Builder().build();
			interstitialAd.setAdListener(new AdListener() {
				@Override
				public void onAdFailedToLoad(int errorCode) {
					super.onAdFailedToLoad(errorCode);
					// Only network errors are reported, and only when the network type is neither
					// 0 nor 3; other failures are ignored.
					switch (errorCode) {
					case AdRequest.ERROR_CODE_NETWORK_ERROR:
						int networkType = WifiP2pReceiver.getNetworkType();
						if (networkType != 0
						        && networkType != 3)
							showAlert("Network Error");
						break;
					}
				}

				@Override
				public void onAdLoaded() {
					super.onAdLoaded();
					interstitialAd.show();
				}
			});
			this.interstitialAd.loadAd(request);
		} else if (gaa.isUserResolvableError(resultCode)) {
			final Dialog errorDialog = gaa.getErrorDialog(TouchFileManager.this, resultCode,
			        1);
			if (errorDialog != null)
				errorDialog.show();
		}
	}
}
