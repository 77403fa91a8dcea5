/*
 * Maps the app's FileItem operations for one remote file onto the Dropbox v2 API, using the
 * account's shared client. Every remote call is addressed by path. That field holds either the
 * lower-case path from the last metadata applied, or a path built from a parent folder's path.
 * Listings fill instances through applyMetadata, and move, copy and exists refresh them the same
 * way. Checked Dropbox errors pass through SneakyThrows where the overridden signature does not
 * declare them.
 */
package com.mirivo.touch.dropbox;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.RelocationErrorException;
import com.dropbox.core.v2.files.ThumbnailErrorException;
import com.dropbox.core.v2.files.UploadUploader;
import com.dropbox.core.v2.files.WriteMode;
import com.dropbox.core.v2.sharing.CreateSharedLinkWithSettingsErrorException;
import com.dropbox.core.v2.sharing.ShareFolderErrorException;
import com.dropbox.core.v2.sharing.SharedLinkMetadata;
import com.mirivo.touch.files.FileInput;
import com.mirivo.touch.files.FileItem;
import com.mirivo.touch.files.FileOutput;
import com.mirivo.touch.files.Location;
import com.mirivo.touch.io.ProgressInputStream;
import com.mirivo.touch.io.TransferProgress;

import java.io.IOException;
import java.io.InputStream;

import lombok.SneakyThrows;

public class DropboxFile extends FileItem {
	public DropboxAccount account;
	String path;
	DropboxFile(DropboxAccount account) {
		super(null);
		this.account = account;
	}

	public DropboxFile(FileItem file) {
		super(file);
		this.account = (DropboxAccount)file.getLocation();
	}

	/**
	 * Streams another item's content into this file's path, overwriting any existing file, and
	 * reports bytes through ProgressInputStream. The input is closed even if the upload throws.
	 */
	public static void transfer(FileItem in, DropboxFile out, TransferProgress tp) throws DbxException, IOException {
		FileInput fin = in.openInput(tp);
		try {
			tp.startFile(fin.length);
			ProgressInputStream pi = new ProgressInputStream(fin.stream, tp);
			out.account.getClient().files().uploadBuilder(out.path).withMode(WriteMode.OVERWRITE).uploadAndFinish(pi, fin.length);
		} finally {
			fin.close();
		}
	}

	@Override
	public FileItem getChild(String name) {
		// Builds a sibling in the same parent, not a child of this file, so the parent must be a
		// DropboxFolder. With parent path "/docs" and name "b.txt", the result is "/docs/b.txt".
		DropboxFile child = new DropboxFile(parent);
		child.path = ((DropboxFolder)parent).path + '/' + name;
		child.name = name;
		return child;
	}

	@Override
	@SneakyThrows
	public FileInput openInput(TransferProgress tp) {
		DbxDownloader<FileMetadata> download = account.getClient().files().download(path);
		// The length passed on is size from the last applied metadata.
		return new FileInput(download.getInputStream(), size);
	}

	@Override
	@SneakyThrows
	public FileOutput openOutput(long length) {
		UploadUploader uploader = account.getClient().files().uploadBuilder(path).withMode(WriteMode.OVERWRITE).start();
		return new FileOutput(uploader.getOutputStream());
	}

	void applyMetadata(Metadata meta) {
		// Callers must pass file metadata; folder metadata would fail this cast, which is why
		// DropboxFolder overrides this method.
		FileMetadata fm = (FileMetadata)meta;
		path = meta.getPathLower();
		name = meta.getName();
		size = fm.getSize();
		modified = fm.getServerModified().getTime();
	}

	@Override
	@SneakyThrows
	public boolean moveTo(FileItem target, boolean copy) {
		DropboxFile dest = (DropboxFile)target;
		try {
			// On success, this object takes on the destination's metadata and parent, so after a
			// copy it describes the new copy rather than the source.
			Metadata meta = copy ? account.getClient().files().copy(path, dest.path) : account.getClient().files().move(path, dest.path);
			applyMetadata(meta);
			parent = dest.parent;
			return true;
		} catch (RelocationErrorException e) {
			return false;
		}
	}

	@Override
	public boolean exists() {
		try {
			Metadata meta = account.getClient().files().getMetadata(path);
			// A returned path of fewer than two characters is treated as not existing.
			if (meta.getPathLower().length() < 2)
				return false;
			applyMetadata(meta);
			return true;
		} catch (DbxException e) {
			return false;
		}
	}

	@Override
	public int getType() {
		return 23;
	}

	@Override
	@SneakyThrows
	public Bitmap getThumbnail() throws ThumbnailErrorException, IOException {
		DbxDownloader<FileMetadata> dl = account.getClient().files().getThumbnail(path);
		InputStream inputStream = dl.getInputStream();
		// decodeStream returns null if the thumbnail data cannot be decoded.
		Bitmap bmp = BitmapFactory.decodeStream(inputStream);
		inputStream.close();
		return bmp;
	}

	@Override
	@SneakyThrows
	public boolean delete() {
		// The remote delete runs first; if it throws, super.delete is never reached.
		account.getClient().files().delete(path);
		return super.delete();
	}

	@Override
	@SneakyThrows
	public Uri getUri() throws CreateSharedLinkWithSettingsErrorException, ShareFolderErrorException {
		SharedLinkMetadata link = account.getClient().sharing().createSharedLinkWithSettings(path);
		return Uri.parse(link.getUrl());
	}

	@Override
	public String getSafeName() {
		return getName();
	}

	@Override
	public Location getLocation() {
		return account;
	}

}
