/*
 * A dialog for adding or editing a Dropbox location in the server list. If the account already has
 * a token, confirming saves at once. Without a token, confirming opens DropboxAuthDialog, and the
 * save finishes in saveDeferred once sign-in succeeds.
 */
package com.mirivo.touch.dropbox;

import com.mirivo.touch.R;
import com.mirivo.touch.base.ServerListPopup;
import com.mirivo.touch.files.Location;
import com.mirivo.touch.ui.RenameDialog;
import com.mirivo.touch.ui.ServerEntry;

public class DropboxEditor extends RenameDialog {
	private DropboxAccount account;
	public DropboxEditor(ServerListPopup popup, ServerEntry entry) {
		super(popup, entry);
		// A null entry means a new account; otherwise the existing entry's location is edited in
		// place.
		if (entry == null) {
			setTitle(R.string.dropAdd);
			this.account = new DropboxAccount(R.string.dropBox);
		} else {
			setTitle(R.string.dropEdit);
			this.account = (DropboxAccount)entry.file.getLocation();
		}
		buildContent(R.string.showThumbnails, R.string.deleteEmptyDirs);
	}

	@Override
	protected void onConfirm() {
		if (account.accessToken != null) {
			if (entry == null)
				owner.adapter.addFile(new DropboxRootFolder(account));
			super.onConfirm();
		} else {
			// Not signed in yet: authorize first, the dialog calls saveDeferred() when done
			new DropboxAuthDialog(account).editor = this;
		}
	}

	@Override
	protected Location getSettings() {
		return account;
	}

	protected void saveDeferred() {
		// Posted to the UI thread because DropboxAuthDialog calls this method from the WebView's
		// JavaScript bridge thread.
		contentLayout.post(new Runnable() {
			@Override
			public void run() {
				owner.adapter.addFile(new DropboxRootFolder(account));
				DropboxEditor.super.onConfirm();
			}
		});
	}
}
