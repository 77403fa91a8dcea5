/*
 * Runs the Dropbox sign-in in a full-screen WebView dialog and stores the result on a
 * DropboxAccount. It loads the no-redirect authorize page. When the approval page finishes
 * loading, it injects script that reads the shown code and passes it to a JavaScript bridge. The
 * bridge exchanges the code for a token and sets the account's token, user ID and client. An
 * attached editor is then told to save, or to cancel if the user presses back.
 */
package com.mirivo.touch.dropbox;

import android.app.Dialog;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dropbox.core.DbxAppInfo;
import com.dropbox.core.DbxAuthFinish;
import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.DbxWebAuth;
import com.dropbox.core.v2.DbxClientV2;
import com.mirivo.touch.FileManagerActivity;

class DropboxAuthDialog extends Dialog {
	/**
	 * Shared with DropboxAccount.getClient, so every client is built with the same config.
	 */
	static final DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder("TouchFileManager/12.0").build();
	/**
	 * Set by DropboxEditor right after construction. It stays null when sign-in starts from
	 * DropboxAccount.getClient, so nothing is saved in that case.
	 */
	DropboxEditor editor;
	DropboxAuthDialog(final DropboxAccount account) {
		super(FileManagerActivity.instance);
		setCancelable(false);
		final DbxWebAuth webAuth = new DbxWebAuth(requestConfig,
				new DbxAppInfo(
						"YOUR_APP_KEY",
						"YOUR_APP_SECRET"
				)
		);
		DbxWebAuth.Request webAuthRequest = DbxWebAuth.newRequestBuilder().withNoRedirect().build();

		final WebView view = new WebView(getContext());

		WebSettings settings = view.getSettings();

		settings.setJavaScriptEnabled(true);
		settings.setAllowContentAccess(true);
		settings.setBuiltInZoomControls(false);
		settings.setLoadWithOverviewMode(true);
		settings.setDomStorageEnabled(true);
		settings.setUseWideViewPort(true);
		view.addJavascriptInterface(new Object() {
			@JavascriptInterface
			public void setCode(String code) {
				if (code != null) {
					try {
						// Trades the code for a token. Any failure lands in the catch, which
						// closes the dialog and shows the error without cancelling the editor.
						DbxAuthFinish authFinish = webAuth.finishFromCode(code);

						account.accessToken = authFinish.getAccessToken();
						account.userId = authFinish.getUserId();
						account.client = new DbxClientV2(requestConfig, account.accessToken, DbxHost.DEFAULT);

						System.out.println("- User ID: " + account.userId);
						dismiss();
						if (editor != null)
							editor.saveDeferred();
					} catch (Exception e) {
						dismiss();
						FileManagerActivity.showError(e);
					}
				}
			}
		}, "EXT");
		view.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// After approval the page shows the code; hand it to the "EXT" interface
				if (url.endsWith("authorize_submit")) {
					view.loadUrl("javascript:window.getCode=function(){var e = document.getElementById('auth-code-input'); return e ? e.value : null};");
					view.loadUrl("javascript:window.EXT.setCode(getCode());");
				}
			}
		});
		setContentView(view);
		view.loadUrl(webAuth.authorize(webAuthRequest));
		// A value of -1 is MATCH_PARENT, so the dialog fills the screen in both directions.
		getWindow().setLayout(-1, -1);
		show();
	}

	@Override
	public void onBackPressed() {
		dismiss();
		if (editor != null)
			editor.cancel();
	}

}
