/*
 * Stands for a server's top level at path "/", and its displayed name is kept in server.title, so
 * lookups and moves rename it instead of contacting the server. It has no previews, cannot be
 * created and reports that it does not exist. Deleting it only removes its settings slot and drops
 * it from the file manager.
 */
package com.mirivo.touch.remote;

import com.mirivo.touch.R;
import com.mirivo.touch.FileManagerActivity;
import com.mirivo.touch.files.FileItem;
import com.mirivo.touch.AppSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * Root of a server. It stands for whichever directory name is held in server.title.
 */
public class RemoteRootFolder extends RemoteFolder {

	public RemoteRootFolder(ServerConnection serv) {
		super(serv);
		path = "/";
	}

	@Override
	public FileItem getChild(String name) {
		// Any child lookup stores the name as the title and returns this same object instead of a
		// new item.
		server.title = name;
		return this;
	}

	@Override
	public boolean moveTo(FileItem other, boolean shift) {
		server.title = other.getName();
		return true;
	}

	@Override
	public ArrayList<FileItem> listInternalFiles() {
		return null;
	}

	public void create() {
		throw new UnsupportedOperationException(FileManagerActivity.instance.getString(R.string.rootFolder));
	}

	@Override
	public List getPreviewItems() {
		return listInternalFiles();
	}

	@Override
	public boolean exists() {
		return false;
	}
	
	public String getName() {
		return server.title;
	}
	
	@Override
	public boolean delete() {
		AppSettings.instance.removeSlot(this);
		FileManagerActivity.dropFile(this);
		return true;
	}
}
