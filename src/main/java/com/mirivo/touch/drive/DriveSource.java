/*
 * Holds a Drive location's settings and builds its authorized client on demand. getDrive creates
 * or reuses a credential, fetches a token and builds the client. When the user must grant access,
 * it launches the authorization intent through the result router and fails the current call.
 * onResult handles that intent's outcome and falls back to the account chooser on refusal. The
 * token, client and credential are marked transient, unlike the account name, the flags and the
 * cache.
 */
package com.mirivo.touch.drive;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.mirivo.touch.ActivityResultRouter;
import com.mirivo.touch.FileManagerActivity;
import com.mirivo.touch.files.Location;

import java.util.Arrays;
import java.util.HashMap;

public class DriveSource extends Location implements ActivityResultRouter.ResultCallback {
	String	selectedAccount;
	private transient String	token;
	private transient Drive drive;
	private transient GoogleAccountCredential	credential;
	/**
	 * Maps a target path to its resumable upload URL for DriveFile.upload.
	 */
	private HashMap<String, String>	cache;
	boolean		showDocs;
	boolean		showSharedWithMe;
	boolean		useTrash;

	public DriveSource(int name) {
		super(name);
		selectable = false;
		useTrash = false;
		showDocs = false;
		showSharedWithMe = true;
		cache = new HashMap<String, String>();
	}

	/**
	 * Clears every entry once more than 22 are held, before adding. The 24th distinct put sees 23
	 * entries and leaves only the new one.
	 */
	public void putCached(String path, String url) {
		if (cache.size() > 22) {
			cache.clear();
		}
		cache.put(path, url);
	}

	public String getCached(String path) {
		return cache.get(path);	
	}

	public void removeCached(String path) {
		cache.remove(path);	
	}

	public int getType() {
		return 27;
	}

	public boolean isSupported() {
		return false;
	}

	public boolean isEditable() {
		return true;
	}

	/**
	 * Reuses the client once it is built. With no credential, it creates one for the saved
	 * account; with a credential set by setCredential, it copies that credential's account name
	 * back instead.
	 */
	public Drive getDrive() {
		try {
			if (drive == null) {
				if (credential == null) {
					credential = GoogleAccountCredential.usingOAuth2(FileManagerActivity.instance, Arrays.asList(DriveScopes.DRIVE));
					credential.setSelectedAccountName(selectedAccount);
				} else {
					selectedAccount = credential.getSelectedAccountName();
				}
				try {
					// Fetching the token first makes a missing grant surface here, before any
					// client is built.
					token = credential.getToken();
					drive = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential).build();
				} catch (UserRecoverableAuthException ee) {
					Intent intent;
					try {
						intent = ee.getIntent();
					} catch (Exception eee) {
						// If the exception yields no intent, the credential is dropped and the
						// whole setup is retried with a fresh credential for selectedAccount.
						credential = null;
						return getDrive();
					}
					try {
						ActivityResultRouter.startForResult(this, intent, 112);
					} catch (ActivityNotFoundException eee) {
						FileManagerActivity.showMessage("Google Play service not installed!");
					}
					// The call fails even after launching the prompt. drive stays null, so the
					// next call tries again once the user has answered.
					throw new Exception("Authorization required");
				}				
			}
			return drive;
		} catch (Throwable ee) {
			throw sneakyThrow(ee);
		}
	}

	/**
	 * Discards the token at the account manager and drops the client, so the next getToken or
	 * getDrive fetches a new one. Expects credential to be set.
	 */
	protected void invalidate() {
		credential.getGoogleAccountManager().invalidateAuthToken(getToken());
		drive = null;
		token = null;
	}

	protected void setCredential(GoogleAccountCredential credential) {
		this.credential = credential;
		drive = null;
		token = null;
	}

	/**
	 * Builds the client when no token is held, so it can throw the same way getDrive does.
	 */
	public String getToken() {
		if (token == null) {
			getDrive();
		}
		return token;
	}

	/**
	 * Returns true when the result is consumed. An accepted authorization unregisters this source.
	 * A refused one reports the account and opens the chooser, whose result stores the picked name
	 * in the credential for the next getDrive call.
	 */
	public boolean onResult(int req, int res, Intent data) {
		switch (req) {
			case 111:
				/* result of the account chooser */
				if (res == Activity.RESULT_OK && data != null && data.getExtras() != null) {
					String name = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
					if (name != null) {
						credential.setSelectedAccountName(name);
					}
				}
				ActivityResultRouter.unregister(this);
				break;
			case 112:
				/* result of the authorization request */
				if (res != Activity.RESULT_OK) {
					FileManagerActivity.showMessage(credential.getSelectedAccountName() + " authorization failed try another account");
					ActivityResultRouter.startForResult(this, credential.newChooseAccountIntent(), 111);
					// not consumed, so the router keeps this source for the chooser's result
					return false;
				} else {
					ActivityResultRouter.unregister(this);
				}
				break;
			default:
				// Other request codes are left to other callbacks.
				return false;
		}
		return true;
	}

	/* rethrows a checked exception without declaring it */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
