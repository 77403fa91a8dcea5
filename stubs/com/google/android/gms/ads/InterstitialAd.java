/*
 * Stand-in for Google Mobile Ads' InterstitialAd. loadAd reports on the main thread: a network
 * error when the device has no connected network, else loaded. show() shows a plain placeholder
 * dialog that a tap closes.
 */
package com.google.android.gms.ads;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * Unlike Google Mobile Ads, loadAd ignores the request and needs no ad unit ID, and loading
 * succeeds whenever a network is connected.
 */
public final class InterstitialAd {
	private final Context context;
	private String adUnitId;
	private AdListener listener;
	private boolean loaded;
	private Dialog shown;

	public InterstitialAd(Context context) {
		this.context = context;
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public String getAdUnitId() {
		return adUnitId;
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void loadAd(AdRequest request) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		final boolean online = info != null && info.isConnected();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				loaded = online;
				if (listener == null)
					return;
				if (online)
					listener.onAdLoaded();
				else
					listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
			}
		});
	}

	/**
	 * No onAdOpened or onAdClosed callback follows showing or dismissing, unlike the real SDK.
	 */
	public void show() {
		if (!loaded)
			return;
		loaded = false;
		shown = new Dialog(context);
		TextView placeholder = new TextView(context);
		placeholder.setText("Ad");
		placeholder.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				shown.dismiss();
			}
		});
		shown.setContentView(placeholder);
		shown.show();
		shown.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
	}
}
