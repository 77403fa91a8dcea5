/*
 * Read-only "shared with me" folder that lists Drive items shared with the user. It uses the same
 * paged JSON queries as DriveFolder but ignores folder ids. Writes are refused: getChild and
 * create throw, and delete and deleteContents report false.
 */
package com.mirivo.touch.drive;

import com.mirivo.touch.R;
import com.mirivo.touch.FileManagerActivity;
import com.mirivo.touch.files.FileItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class SharedFolder extends DriveFolder {

	SharedFolder(DriveFolder parent) {
		super(parent);
		// The name comes from a string resource, not from Drive, and this folder has no fileId.
		name = FileManagerActivity.instance.getString(R.string.sharedWithMe);
		editable = true;
	}

	@Override
	public ArrayList<FileItem> listFiles() throws Exception {
		// Preview images are the first shared JPEGs, topped up with PNGs, up to four in all.
		return listImages("&q=sharedWithMe");
	}

	@Override
	public FileItem getChild(String title, boolean isDir) {
		throw new UnsupportedOperationException("read only folder " + name);
	}

	@Override
	public ArrayList<FileItem> listChildren() throws Exception {
		// Shared folders are read across all pages first, so they come before shared files in the
		// result.
		final String query = "https://www.googleapis.com/drive/v2/files?fields=items%2CnextPageToken"
			   + "&q=sharedWithMe+and+mimeType+=+'application/vnd.google-apps.folder'";
		String pageToken = null;
		ArrayList<FileItem> files = new ArrayList<FileItem>(100);
		do {
			JSONObject json = fetchPage(query, pageToken);
			JSONArray  list = json.getJSONArray("items");
			int n = list.length();
			for(int i = 0; i < n; i++) {
				JSONObject item = list.getJSONObject(i);
				DriveFolder f = new DriveFolder(this);
				try {
					if(f.parseMetadata(item))
						files.add(f);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			pageToken = json.optString("nextPageToken");
		} while(pageToken.length() > 0);

		// pageToken is empty after the first loop, so fetchPage sends no token and the file
		// listing starts at its first page.
		final String query2 = "https://www.googleapis.com/drive/v2/files?fields=items%2CnextPageToken"
				   + "&q=sharedWithMe+and+mimeType+!=+'application/vnd.google-apps.folder'";
		do {
			JSONObject json = fetchPage(query2, pageToken);
			JSONArray  list = json.getJSONArray("items");
			int n = list.length();
			for(int i = 0; i < n; i++) {
				JSONObject item = list.getJSONObject(i);
				DriveFile f = new DriveFile(this);
				try {
					if(f.parseMetadata(item))
						files.add(f);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			pageToken = json.optString("nextPageToken");
		} while(pageToken.length() > 0);
		return files;
		
	}

	@Override
	public void create() {
		throw new UnsupportedOperationException("mkdir in read only folder " + name);
	}

	@Override
	public List getPreviewItems() throws Exception {
		return listFiles();
	}

	public List getFolders() throws Exception {
		return listChildren();
	}

	@Override
	public boolean delete() {
		// Refuses deletion by reporting failure rather than throwing, unlike the refused writes
		// above.
		return false;
	}

	@Override
	public boolean deleteContents() {
		return false;
	}
}
