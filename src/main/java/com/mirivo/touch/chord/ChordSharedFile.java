/*
 * One node of the channel, shown as a folder. path holds the node name, and the host is looked up
 * lazily from the channel and cached. Its title is fetched from the server while it is being
 * constructed. On a refused connection the name becomes a "no share" message and path is emptied,
 * so listing throws that message instead. Listing starts at "/" with this item as owner, and
 * equality is by host.
 */
package com.mirivo.touch.chord;

import com.mirivo.touch.FileManagerActivity;
import com.mirivo.touch.R;
import com.mirivo.touch.files.FileItem;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

public final class ChordSharedFile extends ChordFolder {
	/**
	 * Transient, so after deserialization it is null and is looked up again on the next getHost.
	 */
	private transient String nodeHost;

	ChordSharedFile(FileItem parent, String path) throws Exception {
		super(parent, path, null);
		try {
			// fetchTitle calls getHost, so the node lookup already happens here; exceptions other
			// than ConnectException reach the caller, which skips the node.
			name = server.fetchTitle(getHost());
		} catch (ConnectException e) {
			name = FileManagerActivity.instance.getString(R.string.noShared);
			// The empty path makes loadChildren throw name instead of connecting.
			this.path = "";
		}
	}

	@Override
	public String getHost() {
		if (nodeHost == null) {
			nodeHost = ((ChordStorage) server).getChannel().getNodeIp(path);
		}
		return nodeHost;
	}

	@Override
	public ArrayList<FileItem> loadChildren() throws Exception {
		if (path.length() == 0) {
			throw new Exception(name);
		} else {
			// path is the node name, not a remote directory, so the listing starts at the node's
			// root.
			return listEntries("/", this);
		}
	}

	@Override
	public ArrayList<FileItem> fetchChildren() {
		// No folder-only listing here, so getPreviewItems returns null too.
		return null;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof ChordSharedFile) {
			ChordSharedFile other = (ChordSharedFile) o;
			try {
				// A failed host lookup on either side counts as not equal rather than throwing.
				return other.getHost().equals(this.getHost());
			} catch (Exception e) {
				return false;
			}
		} else {
			return false;
		}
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
	public List getPreviewItems() {
		return fetchChildren();
	}

	@Override
	public List listChildren() throws Exception {
		return loadChildren();
	}
}
