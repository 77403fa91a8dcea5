/*
 * The top folder of a Dropbox account. Its empty path makes child paths start with a single slash.
 * Its name is the account title, and rename and move change only that title. Deleting it removes
 * its slot from AppSettings and its view entry, without touching any remote files.
 */
package com.mirivo.touch.dropbox;

import com.mirivo.touch.R;
import com.mirivo.touch.AppSettings;
import com.mirivo.touch.FileManagerActivity;
import com.mirivo.touch.files.FileItem;

import java.util.ArrayList;
import java.util.List;

public class DropboxRootFolder extends DropboxFolder {
	public DropboxRootFolder(DropboxAccount account) {
		super(account);
		path = "";
	}

	// The root's name is the account title, so renaming it changes the title
	@Override
	public FileItem getChild(String name) {
		account.title = name;
		return this;
	}

	public ArrayList<FileItem> getChildren() {
		// This null is also what getPreviewItems returns.
		return null;
	}

	@Override
	public boolean moveTo(FileItem target, boolean copy) {
		account.title = target.getName();
		return true;
	}

	@Override
	public void create() {
		throw new UnsupportedOperationException(FileManagerActivity.instance.getString(R.string.rootFolder));
	}

	@Override
	public List getPreviewItems() {
		return getChildren();
	}

	@Override
	public boolean exists() {
		return false;
	}

	@Override
	public String getName() {
		return account.title;
	}

	@Override
	public boolean delete() {
		AppSettings.instance.removeSlot(this);
		FileManagerActivity.dropFile(this);
		return true;
	}
}
