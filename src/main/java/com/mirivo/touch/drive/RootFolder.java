package com.mirivo.touch.drive;

import com.mirivo.touch.R;
import com.mirivo.touch.AppSettings;
import com.mirivo.touch.FileManagerActivity;
import com.mirivo.touch.files.FileItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Top of a Drive source. Its name is source.title, and it has no listable images.
 */
public class RootFolder extends DriveFolder {

	RootFolder(DriveSource origin) {
		super(origin);
	}

	@Override
	public ArrayList<FileItem> listFiles() {
		return null;
	}

	@Override
	public FileItem getChild(final String title) {
		// The given title becomes the source title, and this same object is returned.
		source.title = title;
		return this;
	}

	@Override
	public ArrayList<FileItem> listChildren() throws Exception {
		ArrayList<FileItem> files = super.listChildren();
		// Index 0 puts the shared entry ahead of all real children.
		if(source.showSharedWithMe)
			files.add(0, new SharedFolder(this));
		return files;
	}

	@Override
	public boolean moveTo(FileItem target, boolean copy) {
		// Renaming the root only changes the local title; nothing is sent to Drive.
		source.title = target.name;
		return true;
	}

	@Override
	public void create() {
		throw new UnsupportedOperationException(FileManagerActivity.instance.getString(R.string.rootFolder));
	}

	@Override
	public List getPreviewItems() {
		return listFiles();
	}

	public List getFolders() throws Exception {
		return listChildren();
	}

	@Override
	public boolean exists() {
		// Because this always reports false, getFileId throws whenever fileId is null.
		return false;
	}

	@Override
	public String getName() {
		return source.title;
	}

	@Override
	public boolean delete() {
		// Removes only the settings slot; no Drive content is deleted.
		AppSettings.instance.removeSlot(this);
		FileManagerActivity.dropFile(this);
		return true;
	}
}
