/*
 * Represents one Drive item and carries out its network operations. Listings fill an instance from
 * JSON metadata through parseMetadata, and downloads stream the item's download URL with a bearer
 * token, optionally starting at a byte offset. An upload runs in two steps: a POST of the metadata
 * returns a session URL, then a PUT sends the content to that URL. The session URL is cached in
 * the source under the target path, so a transfer with a nonzero offset can reuse it. Moves
 * rewrite the title and parents with a raw PUT, while copies and deletes go through the Drive
 * client; checked exceptions leave the overriding methods through sneakyThrow.
 */
package com.mirivo.touch.drive;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.webkit.MimeTypeMap;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.ChildList;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.ParentReference;
import com.mirivo.touch.Strings;
import com.mirivo.touch.files.FileInput;
import com.mirivo.touch.files.FileItem;
import com.mirivo.touch.files.FileOutput;
import com.mirivo.touch.files.Location;
import com.mirivo.touch.io.ProgressInputStream;
import com.mirivo.touch.io.TransferProgress;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DriveFile extends FileItem {
	boolean				editable;
	/**
	 * Null until known; exists fills it by searching the parent folder by name, and the root
	 * constructor sets the alias root.
	 */
	String				fileId;
	/**
	 * Left empty for items without downloadable content, which parseMetadata treats as Google
	 * documents.
	 */
	String				downloadUrl;
	String				thumbnailUrl;
	public DriveSource		source;
	/**
	 * Shared by all instances, which is why parseMetadata synchronizes on it.
	 */
	private static	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
	static {
		// Drive dates are in UTC, as their Z says
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	public DriveFile(FileItem file) {
		super(file);
		source = (DriveSource) file.getLocation();
	}

	/**
	 * Builds the object for the Drive root. There is no FileItem to copy from, so the id root
	 * addresses it in API calls.
	 */
	DriveFile(DriveSource source) {
		super(null);
		this.source = source;
		fileId = "root";
	}

	/**
	 * Sends the metadata as a JSON PUT and returns the parsed reply. Any status other than 200
	 * becomes an exception with the response message, and every error leaves through sneakyThrow
	 * whatever its declared type.
	 */
	static JSONObject putMetadata(String url, JSONObject metadata, String token) throws IOException, JSONException {
		try {
			HttpURLConnection httpcon = (HttpURLConnection) new URL(url).openConnection();
			httpcon.setRequestMethod("PUT");
			httpcon.setRequestProperty("Authorization", "Bearer " + token);
			httpcon.setRequestProperty("Content-Type", "application/json");
			httpcon.setRequestProperty("Accept", "application/json");
			httpcon.setConnectTimeout(9000);
			httpcon.setReadTimeout(9000);
			httpcon.setDoOutput(true);
			httpcon.connect();
			OutputStream output = httpcon.getOutputStream();
			output.write(metadata.toString().getBytes());
			output.close();
			if (httpcon.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new Exception(httpcon.getResponseMessage());
			}
			return new JSONObject(Strings.readStream(httpcon.getInputStream()));
		} catch (Throwable ee) {
			throw sneakyThrow(ee);
		}
	}

	/**
	 * Starts a new session when target.offset is 0. Otherwise it resumes the session whose URL was
	 * cached under the target path, and fails if none was kept. ext is turned from a file
	 * extension into a MIME type, or null when unknown, and is then sent as the content type.
	 */
	public static void upload(FileItem file, DriveFile target, TransferProgress progress) throws Exception {
		String uploadUrl = null;
		boolean resuming = false;
		if (target.offset > 0) {
			uploadUrl = target.source.getCached(target.getPath());
			if (uploadUrl == null) {
				throw new UnsupportedOperationException(target.getPath() + " resume not possible");
			}
			resuming = true;
		}
		FileInput stream = file.openInput(progress);
		progress.startFile(stream.length);
		String ext = file.getExtension();
		if (ext != null) {
			ext = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		}
		// The session request carries only metadata. The declared length and type tell Drive what
		// the later PUT will send, and the session URL comes back in the Location header.
		if (!resuming) {
			JSONObject metadata = new JSONObject();
			metadata.put("title", file.getName());
			metadata.put("originalFilename", file.getSafeName());
			metadata.put("description", "Created by Touch File Manager");
			JSONObject parentRef = new JSONObject();
			parentRef.put("id", ((DriveFolder) target.parent).getFileId());
			JSONArray parents = new JSONArray();
			parents.put(parentRef);
			metadata.put("parents", parents);
			/* metadata */
			HttpURLConnection httpcon = (HttpURLConnection) new URL("https://www.googleapis.com/upload/drive/v2/files?uploadType=resumable").openConnection();
			httpcon.setRequestMethod("POST");
			httpcon.setRequestProperty("Authorization", "Bearer " + target.source.getToken());
			httpcon.setRequestProperty("Host", "www.googleapis.com");
			httpcon.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			httpcon.setRequestProperty("X-Upload-Content-Length", Long.toString(stream.length));
			if (ext != null) {
				httpcon.setRequestProperty("X-Upload-Content-Type", ext);
			}
			httpcon.setConnectTimeout(9000);
			httpcon.setReadTimeout(9000);
			httpcon.setDoOutput(true);
			httpcon.connect();
			OutputStream output = httpcon.getOutputStream();
			output.write(metadata.toString().getBytes());
			output.close();
			if (httpcon.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new Exception("Upload failed, " + httpcon.getResponseMessage());
			}
			uploadUrl = httpcon.getHeaderField("Location");
			// Cached before any content is sent, so a later attempt with an offset can find this
			// session.
			target.source.putCached(target.getPath(), uploadUrl);
		}
		/* content */
		HttpURLConnection httpcon = (HttpURLConnection) new URL(uploadUrl).openConnection();
		httpcon.setRequestMethod("PUT");
		httpcon.setRequestProperty("Authorization", "Bearer " + target.source.getToken());
		if (ext != null) {
			httpcon.setRequestProperty("Content-Type", ext);
		}
		httpcon.setRequestProperty("Content-Length", Long.toString(stream.length));
		if (resuming) {
			// For example, offset 100 on a 1000-byte stream gives bytes 100-999/1000.
			httpcon.setRequestProperty("Content-Range", "bytes " + Long.toString(file.offset) + "-" + Long.toString(stream.length - 1) + "/" + Long.toString(stream.length));
		}
		httpcon.setConnectTimeout(9000);
		httpcon.setReadTimeout(9000);
		httpcon.setDoOutput(true);
		httpcon.connect();
		// Copies one byte at a time through a wrapper that is given the progress object.
		InputStream input = new ProgressInputStream(stream.stream, progress);
		OutputStream output = httpcon.getOutputStream();
		int dat;
		while ((dat = input.read()) > -1) {
			output.write(dat);
		}
		output.close();
		// Drive may answer 200 or 201 on completion. Only then is the cached session removed, so a
		// failed upload leaves its URL in place for a resume.
		if (httpcon.getResponseCode() != HttpURLConnection.HTTP_OK && httpcon.getResponseCode() != HttpURLConnection.HTTP_CREATED) {
			throw new Exception("Upload failed, " + httpcon.getResponseMessage());
		}
		target.source.removeCached(target.getPath());
	}

	/**
	 * The child is built from parent rather than from this file. Its fileId stays null until
	 * exists looks it up by name.
	 */
	public FileItem getChild(String name) {
		DriveFile file = new DriveFile(parent);
		file.name = name;
		return file;
	}

	/**
	 * When an offset is set, only the rest of the file is requested, and an offset at or past size
	 * is rejected. For example, offset 100 with size 1000 sends Range bytes=100-999.
	 */
	public FileInput openInput(TransferProgress progress) {
		try {
			HttpURLConnection httpcon = (HttpURLConnection) new URL(downloadUrl).openConnection();
			httpcon.setRequestMethod("GET");
			httpcon.setRequestProperty("Authorization", "Bearer " + source.getToken());
			if (offset > 0) {
				if (offset >= size) {
					throw new IllegalArgumentException("Invalid " + getPath() + " size");
				} else {
					httpcon.setRequestProperty("Range", "bytes=" + Long.toString(offset) + "-" + Long.toString(size - 1));					
				}
			}
			httpcon.setConnectTimeout(9000);
			httpcon.setReadTimeout(9000);
			httpcon.connect();
			// Whenever the reported length differs from size, progress is adjusted by the
			// difference and size takes the reported value; getContentLength returns -1 when the
			// length is unknown.
			int length = httpcon.getContentLength();
			if (length != size) {
				if (progress != null) {
					progress.addFileSize(length - size);
				}
				size = length;
			}
			return new FileInput(httpcon.getInputStream(), length);
		} catch (Throwable ee) {
			throw sneakyThrow(ee);
		}
	}

	public FileOutput openOutput(long size) {
		throw new UnsupportedOperationException("Google Drive has no OutputStream");
	}

	public String getFileId() {
		return fileId;
	}

	/**
	 * The target folder is taken from to.parent. A copy sends a new File with the target title, a
	 * MIME type from the extension and the new parent through the Drive client. A move PUTs the
	 * title and parents to this item's id, refreshes this object from the reply, then repoints
	 * parent.
	 */
	public boolean moveTo(FileItem to, boolean copy) {
		try {
			DriveFolder folder = (DriveFolder) to.parent;
			if (copy) {
				File file = new File();
				String ext = getExtension();
				if (ext != null) {
					ext = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
					if (ext != null) {
						file.setMimeType(ext);
					}
				}
				file.setTitle(to.getName());
				file.setOriginalFilename(to.getSafeName());
				file.setDescription("Created by Touch File Manager");
				file.setParents(Arrays.asList(new ParentReference().setId(folder.getFileId())));
				file = source.getDrive().files().copy(getFileId(), file).execute();
			} else {
				JSONObject metadata = new JSONObject();
				metadata.put("title", to.getName());
				JSONArray parents = new JSONArray();
				parents.put(new JSONObject().put("id", folder.getFileId()));
				metadata.put("parents", parents);
				JSONObject result = putMetadata("https://www.googleapis.com/drive/v2/files/" + getFileId(), metadata, source.getToken());
				parseMetadata(result);
				this.parent = folder;
			}
			return true;
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Fills this item from one Drive file resource. It returns false when the item must be hidden,
	 * which happens when there is no downloadUrl and the source does not show documents. Such
	 * items become the Google doc kind and get no size; all others take their size from fileSize.
	 */
	boolean parseMetadata(JSONObject metadata) throws ParseException, JSONException {
		Date date;
		fileId = metadata.getString("id");
		downloadUrl = metadata.optString("downloadUrl");
		if (downloadUrl.length() == 0) {
			if (!source.showDocs) {
				return false;
			}
			setKind(KIND_GOOGLEDOC);
			editable = true;
		} else {
			size = metadata.optLong("fileSize");
			editable = !metadata.optBoolean("editable");
		}
		// An empty title falls back to originalFilename, which must be present or getString
		// throws.
		name = metadata.optString("title");
		if (name.length() == 0) {
			name = metadata.getString("originalFilename");
		}
		// A missing modifiedDate yields "" and the parse throws ParseException.
		// The formatter is shared, so listings on several threads parse one at a time.
		synchronized (dateFormat) {
			date = dateFormat.parse(metadata.optString("modifiedDate"));
		}
		modified = date.getTime();
		// Prefers the thumbnail link and falls back to the icon link. When both are absent the
		// field holds an empty string, not null.
		thumbnailUrl = metadata.optString("thumbnailLink");
		if (thumbnailUrl.length() == 0) {
			thumbnailUrl = metadata.optString("iconLink");
		}
		return true;
	}

	public boolean isReadOnly() {
		return editable;
	}

	/**
	 * The ids must both be null or be equal before the base comparison runs, so a null id never
	 * matches a non-null one.
	 */
	public boolean equals(Object other) {
		if (other instanceof DriveFile) {
			DriveFile file = (DriveFile) other;
			if ((fileId == null || file.fileId == null)) {
				if (fileId != file.fileId) {
					return false;
				}
			} else if (!fileId.equals(file.fileId)) {
				return false;
			}
			return super.equals(other);
		}
		return false;
	}

	/**
	 * A known id counts as proof without any request. Otherwise the parent folder's children are
	 * queried for an exact title and the first match's id is adopted, so duplicate titles resolve
	 * to whichever item Drive lists first.
	 */
	public boolean exists() {
		try {
			if (fileId == null) {
				Drive drive = source.getDrive();
				Drive.Children.List request = drive.children().list(((DriveFolder) parent).getFileId());
				/* quotes and backslashes must be escaped inside the query literal */
				request.setQ("title = '" + name.replace("\\", "\\\\").replace("'", "\\'") + "'");
				ChildList files = request.execute();
				if (files.getItems().isEmpty()) {
					return false;
				}
				fileId = files.getItems().get(0).getId();			
			}
			return true;
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	public int getType() {
		return 27;
	}

	/**
	 * Fetches through the Drive client's request factory so the credential authorizes the request;
	 * a non-success status yields null.
	 */
	public Bitmap getThumbnail() throws IOException {
		if (thumbnailUrl != null) {
	        Drive drive = source.getDrive();
	        final GenericUrl url = new GenericUrl(thumbnailUrl);
	        HttpResponse response = drive.getRequestFactory().buildGetRequest(url).execute();
	        if (response.isSuccessStatusCode()) {
	            InputStream input = response.getContent();
	            Bitmap bitmap = BitmapFactory.decodeStream(input);
	            input.close();
	            return bitmap;
	        }			
		}
		return null;
	}

	/**
	 * Trashes or permanently deletes by id, depending on the source flag. An item with no id skips
	 * the remote call and only runs the base delete.
	 */
	public boolean delete() {
		try {
			if (fileId != null) {
				if (source.useTrash) {
					source.getDrive().files().trash(fileId).execute();
				} else {
					source.getDrive().files().delete(fileId).execute();
				}
			}
			return super.delete();
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	public Location getLocation() {
		return source;
	}

	public String toString() {
		StringBuilder builder = new StringBuilder(1024);
		builder.append(super.toString());
		builder.append(";ID=" + fileId);
		builder.append(";Thumb=" + thumbnailUrl);
		builder.append(";Url=" + downloadUrl);
		return builder.toString();
	}

	/* rethrows a checked exception without declaring it */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast erases to Throwable, so the original exception is thrown unchanged
		// and no value is ever returned.
		throw (T) thrown;
	}

}
