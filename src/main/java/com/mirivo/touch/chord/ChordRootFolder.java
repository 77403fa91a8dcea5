/*
 * Top-level item of a Chord connection. Its children are one ChordSharedFile per node joined on
 * the storage's channel, with duplicates dropped through ChordSharedFile.equals. Renaming through
 * moveTo or getChild only changes the storage title, which getName returns. Deleting removes the
 * saved slot and drops this item, and removal leaves the channel.
 */
package com.mirivo.touch.chord;

import com.mirivo.touch.AppSettings;
import com.mirivo.touch.FileManagerActivity;
import com.mirivo.touch.R;
import com.mirivo.touch.files.FileItem;

import java.util.ArrayList;
import java.util.List;

public class ChordRootFolder extends ChordFolder {
	public ChordRootFolder(ChordStorage storage) {
		super(storage);
	}

	@Override
	public ArrayList<FileItem> loadChildren() {
		List<String> channels = ((ChordStorage) server).getChannel().getJoinedNodes();
		ArrayList<FileItem> result = new ArrayList<FileItem>(channels.size());
		for (String path : channels) {
			try {
				ChordSharedFile item = new ChordSharedFile(this, path);
				// contains uses ChordSharedFile.equals, so two nodes resolving to the same host
				// give one entry.
				if (!result.contains(item)) {
					result.add(item);
				}
			} catch (Exception e) {
			}
		}
		// An empty result shows a message but is still returned as an empty list.
		if (result.isEmpty()) {
			FileManagerActivity.showStringResource(R.string.noChord);
		}
		return result;
	}

	@Override
	public ArrayList<FileItem> fetchChildren() {
		return null;
	}

	@Override
	public boolean moveTo(FileItem child, boolean overwrite) {
		// Renaming the root only rewrites the storage title; overwrite is ignored and nothing
		// moves remotely.
		server.title = child.getName();
		return true;
	}

	@Override
	public String getBaseName() {
		return getName();
	}

	@Override
	public void create() {
		throw new UnsupportedOperationException(FileManagerActivity.instance.getString(R.string.rootFolder));
	}

	@Override
	public FileItem getChild(String name) {
		server.title = name;
		return this;
	}

	@Override
	public List getPreviewItems() {
		return fetchChildren();
	}

	@Override
	public List listChildren() {
		return loadChildren();
	}

	@Override
	public boolean exists() {
		return false;
	}

	@Override
	public void onRemoved() {
		((ChordStorage) server).leaveChannel();
	}

	@Override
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
