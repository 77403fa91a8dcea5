/*
 * Handles a Dropbox folder: it lists entries, builds child items, creates itself remotely and
 * removes empty folders. Listing and preview both follow the listFolder cursor until no pages
 * remain. Each entry is wrapped in a DropboxFile or DropboxFolder and filled through
 * applyMetadata. If listing hits an invalid token, the account's token and client are cleared, so
 * the next getClient call starts sign-in again.
 */
package com.mirivo.touch.dropbox;

import android.graphics.Bitmap;
import android.net.Uri;

import com.dropbox.core.DbxException;
import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.CreateFolderErrorException;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderContinueErrorException;
import com.dropbox.core.v2.files.ListFolderErrorException;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.sharing.ShareFolderErrorException;
import com.dropbox.core.v2.sharing.ShareFolderLaunch;
import com.mirivo.touch.FileManagerActivity;
import com.mirivo.touch.files.FileItem;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

public class DropboxFolder extends DropboxFile {
	DropboxFolder(DropboxAccount account) {
		super(account);
	}

	public DropboxFolder(FileItem file) {
		super(file);
	}

	/**
	 * Static and synchronized, so only one check-then-delete runs at a time across all folders.
	 * Only the first page of entries is inspected.
	 */
	private static synchronized boolean deleteIfEmpty(String path, DbxClientV2 client) throws DbxException {
		if (client.files().listFolder(path).getEntries().isEmpty()) {
			client.files().delete(path);
			return true;
		}
		return false;
	}

	@Override
	public FileItem getChild(String name) {
		// Like the DropboxFile version, this builds a sibling folder under the same parent.
		DropboxFolder child = new DropboxFolder(parent);
		child.path = ((DropboxFolder)parent).path + '/' + name;
		child.name = name;
		return child;
	}

	@Override
	public FileItem getChild(String name, boolean directory) {
		DropboxFile child;
		// A true child of this folder. With the root's empty path and name "photos", the path is
		// "/photos".
		String path = this.path + '/' + name;
		if (directory) {
			child = new DropboxFolder(this);
			child.path = path;
		} else {
			child = new DropboxFile(this);
			child.path = path;
		}
		child.name = name;
		return child;
	}

	@Override
	void applyMetadata(Metadata meta) {
		path = meta.getPathLower();
		name = meta.getName();
	}

	@Override
	public String getBaseName() {
		return getSafeName();
	}

	@Override
	public void create() throws DbxException {
		Metadata meta = account.getClient().files().createFolder(path);
		applyMetadata(meta);
	}

	@Override
	public List<FileItem> getPreviewItems() throws DbxException {
		DbxClientV2 client = this.account.getClient();
		List<FileItem> list = new ArrayList<FileItem>(100);

		DropboxFile file;
		ListFolderResult lfr = client.files().listFolder(path);
		while (true) {
			for (Metadata meta : lfr.getEntries()) {
				// A preview takes files only; subfolder entries are skipped.
				if (meta instanceof FileMetadata) {
					file = new DropboxFile(this);
					file.applyMetadata(meta);
					if (file.isAccessible(this.account))
						list.add(file);
				}
			}
			if (!lfr.getHasMore())
				break;
			lfr = client.files().listFolderContinue(lfr.getCursor());
		}

		// Keep at most four files, dropping entries from the middle
		while (list.size() > 4) {
			// The removed index is always inner, so the first and last files stay. With six files,
			// index 2 is removed, then index 1 of the remaining five, leaving four.
			int index = list.size() / 2;
			if (index > 1)
				--index;
			list.remove(index);
		}

		return list;
	}

	@Override
	public List<FileItem> listChildren() throws DbxException {
		DbxClientV2 client = this.account.getClient();
		List<FileItem> list = new ArrayList<FileItem>(100);
		try {
			DropboxFile file;
			ListFolderResult lfr = client.files().listFolder(path);
			while (true) {
				for (Metadata meta : lfr.getEntries()) {
					if (meta instanceof FolderMetadata)
						file = new DropboxFolder(this);
					else
						file = new DropboxFile(this);
					file.applyMetadata(meta);
					if (file.isAccessible(this.account))
						list.add(file);
				}
				if (!lfr.getHasMore())
					break;
				lfr = client.files().listFolderContinue(lfr.getCursor());
			}
		} catch (InvalidAccessTokenException e) {
			// Clearing both makes the next getClient call open sign-in. Entries gathered before
			// the error are still returned.
			this.account.client = null;
			this.account.accessToken = null;
			this.account.showNotice(e.toString());
		}
		return list;
	}

	@Override
	@SneakyThrows
	public boolean deleteContents() throws ListFolderContinueErrorException, ListFolderErrorException {
		DbxClientV2 client = this.account.getClient();
		ListFolderResult lfr = client.files().listFolder(path);
		while (true) {
			for (Metadata meta : lfr.getEntries()) {
				// Only empty subfolders are deleted. The first non-empty one ends the walk with
				// false, and deletions already made remain. Files are never deleted here, so any
				// that remain make the final check fail.
				if (meta instanceof FolderMetadata && !deleteIfEmpty(meta.getPathLower(), client)) {
					return false;
				}
			}
			if (!lfr.getHasMore())
				break;
			lfr = client.files().listFolderContinue(lfr.getCursor());
		}
		if (deleteIfEmpty(path, client)) {
			// The folder is dropped from the view only after its remote delete succeeds.
			FileManagerActivity.dropFile(this);
			return true;
		}
		return false;
	}

	@Override
	public Bitmap getThumbnail() {
		return null;
	}

	@Override
	public boolean isDirectory() {
		return true;
	}

	@Override
	@SneakyThrows
	public Uri getUri() throws ShareFolderErrorException {
		ShareFolderLaunch launch = account.getClient().sharing().shareFolder(path);
		return Uri.parse(launch.getCompleteValue().getPreviewUrl());
	}
}
