/*
 * Holds one linked Dropbox account as a Location: its access token, its user ID and a lazily built
 * API client that the Dropbox file classes share.
 */
package com.mirivo.touch.dropbox;

import com.dropbox.core.DbxHost;
import com.dropbox.core.v2.DbxClientV2;
import com.mirivo.touch.files.Location;

public class DropboxAccount extends Location {
	String accessToken;
	String userId;
	/**
	 * Not serialized; getClient rebuilds it from accessToken.
	 */
	transient DbxClientV2 client;

	public DbxClientV2 getClient() {
		if (client == null) {
			if (accessToken == null) {
				// Starts sign-in, but the dialog sets the client only after the user finishes, so
				// this call returns null.
				new DropboxAuthDialog(this);
			} else {
				client = new DbxClientV2(DropboxAuthDialog.requestConfig, accessToken, DbxHost.DEFAULT);
			}
		}

		return client;
	}

	public DropboxAccount(int titleId) {
		super(titleId);
		selectable = false;
	}

	@Override
	public int getType() {
		return 23;
	}

	@Override
	public boolean isEditable() {
		return false;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof DropboxAccount) {
			DropboxAccount other = (DropboxAccount)obj;
			// If either user ID is missing, only the base Location check decides; two different
			// IDs never match.
			if (other.userId == null || userId == null)
				return super.equals(obj);
			return other.userId.equals(userId) ? super.equals(obj) : false;
		}
		return false;
	}
}
