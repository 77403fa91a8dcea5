/*
 * Drive folder that lists its contents and preview images through the Drive v2 REST API with a
 * bearer token from its source, and that creates and deletes folders through the Drive client.
 * fetchPage performs each authenticated GET and parses the JSON reply. listChildren and listImages
 * build the queries and turn each returned item into a DriveFolder or DriveFile, skipping any item
 * whose metadata fails to parse. Deletion walks subfolders recursively and removes empty folders
 * from the bottom up.
 */
package com.mirivo.touch.drive;

import android.graphics.Bitmap;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.ChildList;
import com.google.api.services.drive.model.ChildReference;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.ParentReference;
import com.mirivo.touch.FileManagerActivity;
import com.mirivo.touch.Strings;
import com.mirivo.touch.files.FileItem;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DriveFolder extends DriveFile {

	public DriveFolder(FileItem parent) {
		super(parent);
	}

    DriveFolder(DriveSource origin) {
		super(origin);
	}

    private void loadFiles(ArrayList<FileItem> files, String query, String mimeType, int count) throws Exception {
		// The prefix must end with an opening quote, since the MIME type is closed with a quote
		// here before the maxResults limit is added.
		JSONObject json = fetchPage(query + mimeType + "'&maxResults=" + count, null);
		JSONArray list = json.getJSONArray("items");
		int n = list.length();
		for(int i = 0; i < n; i++) {
			json = list.getJSONObject(i);
			DriveFile f = new DriveFile(this);
			try {
				// An item that fails to parse is logged and skipped, so one bad entry does not
				// fail the whole listing.
				if(f.parseMetadata(json))
					files.add(f);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	// deletes subfolders until the folder is empty, then deletes the folder itself
	private static boolean deleteFolderTree(String folderId, Drive drive) throws IOException {
		// Only folders are listed and deleted. A plain file anywhere keeps the folder that holds
		// it, and every folder above it, in place.
		ChildList subfolders = drive.children().list(folderId)
								  .setQ("mimeType = 'application/vnd.google-apps.folder'")
								  .execute();
		boolean deletedAny = true;
		while(deletedAny) {
			deletedAny = false;
			for(ChildReference file : subfolders.getItems())
				if(deleteFolder(file.getId(), drive))
					deletedAny = true;
			if(deletedAny) {
				// After each pass that deleted something, the folder itself is removed once it has
				// no children at all; otherwise its remaining subfolders are fetched again.
				if(drive.children().list(folderId).execute().getItems().isEmpty()) {
					drive.files().delete(folderId).execute();
					return true;
				}
				subfolders = drive.children().list(folderId)
								.setQ("mimeType = 'application/vnd.google-apps.folder'")
								.execute();
			}
		}
		// Reached when a pass deletes nothing, which leaves the folder in place.
		return false;
	}

	private static boolean deleteFolder(String folderId, Drive drive) throws IOException {
		// An empty folder is deleted directly. Otherwise deleteFolderTree recurses, and the two
		// methods call each other down the tree.
		if(drive.children().list(folderId).execute().getItems().isEmpty()) {
			drive.files().delete(folderId).execute();
			return true;
		}
		return deleteFolderTree(folderId, drive);
	}

	// up to four jpeg/png images of this folder
	public ArrayList<FileItem> listFiles() throws Exception {
		return listImages("&q='" + fileId + "'+in+parents");
	}

	@Override
	public FileItem getChild(final String title) {
		// The new folder is built on this folder's parent and gets only a name; it has no id until
		// create is called.
		DriveFolder f = new DriveFolder(parent);
		f.name = title;
		return f;
	}

	@Override
	public FileItem getChild(String title, boolean isDir) {
		// Only a local object with a name; nothing reaches Drive until create or another call is
		// made.
		DriveFile f = isDir ? new DriveFolder(this) : new DriveFile(this);
		f.name = title;
		return f;
	}
	
	@Override
	public String getFileId() {
		// Throws when no id is known and exists reports false. Otherwise fileId is returned as it
		// stands.
		if(fileId == null && !exists())
			throw new UnsupportedOperationException("Folder: " + getPath() + " not exists");
		return fileId;
	}

	JSONObject fetchPage(String query, String pageToken) throws Exception {
		if(pageToken != null && pageToken.length() > 0)
			query += "&pageToken=" + pageToken;
		HttpURLConnection conn = (HttpURLConnection)(new URL(query)).openConnection();
		conn.setRequestMethod("GET");
		conn.setRequestProperty("Authorization", "Bearer " + source.getToken());
		conn.setRequestProperty("Accept", "application/json");
		// Connect and read each time out after 9 seconds.
		conn.setConnectTimeout(9000);
		conn.setReadTimeout(9000);
		conn.connect();
		if(conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			// On 401 the source token is invalidated before the exception, so later calls can
			// obtain a new one.
			if(conn.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED)
				source.invalidate();
			throw new Exception("File list failed, " + conn.getResponseMessage());
		}
		String json = Strings.readStream(conn.getInputStream());
		return new JSONObject(json);
	}

	@Override
	public boolean moveTo(FileItem target, boolean copy) {
		if(copy)
			return false;
		return super.moveTo(target, copy);
	}

	@Override
	boolean parseMetadata(JSONObject json) throws JSONException {
		fileId = json.getString("id");
		// The title is used, falling back to originalFilename when the title is missing or empty;
		// getString throws JSONException when both are absent.
		name = json.optString("title");
		if(name.length() == 0)
    		name = json.getString("originalFilename");
		editable = !json.getBoolean("editable");
		return true;
	}

	public ArrayList<FileItem> listChildren() throws Exception {
		String query = "https://www.googleapis.com/drive/v2/files?fields=items%2CnextPageToken&q='"
				   	 + fileId + "'+in+parents+and+mimeType+";
		String pageToken = null;
		ArrayList<FileItem> files = new ArrayList<FileItem>(100);
		do {
			// Folders are fetched first and all their pages are read, so every folder comes before
			// every file in the result.
			JSONObject json = fetchPage(query + "=+'application/vnd.google-apps.folder'", pageToken);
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
		do {
			// pageToken is empty after the first loop, so this listing also starts at its first
			// page.
			JSONObject json = fetchPage(query + "!=+'application/vnd.google-apps.folder'", pageToken);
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
	public String getBaseName() {
		return getName();		
	}

	ArrayList<FileItem> listImages(String query) throws Exception {
		ArrayList<FileItem> files = new ArrayList<FileItem>(4);
		final String prefix = "https://www.googleapis.com/drive/v2/files?fields=items" + query + "+and+mimeType+=+'";
		final int MAX_FILES = 4;
		// At most four images: JPEGs first, then PNGs for the rest, so 3 JPEGs lead to a PNG query
		// with maxResults=1, and 4 JPEGs skip the PNG query.
		loadFiles(files, prefix, "image/jpeg", MAX_FILES);
		if(files.size() < MAX_FILES)
			loadFiles(files, prefix, "image/png", MAX_FILES - files.size());
		return files;
	}

	@Override
	@SneakyThrows
	public void create() {
    	File folder = new File();
    	folder.setTitle(name);
    	folder.setOriginalFilename(name);
    	folder.setDescription("Created by Touch File Manager");
    	folder.setMimeType("application/vnd.google-apps.folder");
    	ParentReference parentRef = new ParentReference();
    	// The parent must be a DriveFolder with a known id; its getFileId throws when the parent
    	// does not exist.
    	parentRef.setId(((DriveFolder)parent).getFileId());
    	folder.setParents(Arrays.asList(parentRef));
    	// SneakyThrows lets the client's IOException escape without a throws clause. On success,
    	// this object takes the new folder's id.
    	File file = source.getDrive().files().insert(folder).execute();
    	fileId = file.getId();
	}

	@Override
	public List getPreviewItems() throws Exception {
		return listFiles();
	}

	public List getFolders() throws Exception {
		return listChildren();
	}

	@Override
	@SneakyThrows
	public boolean deleteContents() {
		// With no id, or when the tree is deleted, the folder is dropped from the UI; the method
		// returns true in every case that does not throw.
		if(fileId == null || deleteFolder(fileId, source.getDrive()))
			FileManagerActivity.dropFile(this);
		return true;
	}

	@Override
	public Bitmap getThumbnail() {
		return null;
	}

	@Override
	public boolean isDirectory() {
		return true;
	}
}
