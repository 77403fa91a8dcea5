/*
 * Folder on a Chord node. Each remote operation opens a socket through server.connect with a
 * request code and a path, then reads a one-byte status: 21 resets the session and retries once,
 * and 0 means success. Full listing (code 14) writes the flags and reads a four-byte count of
 * records. Preview listing (code 13) reads the count as one byte. Both decode each record with
 * ChordStorage.readItem, with this folder as parent. Creating uses code 20, and deleting contents
 * uses code 18 with the flags.
 */
package com.mirivo.touch.chord;

import android.graphics.Bitmap;

import com.mirivo.touch.FileManagerActivity;
import com.mirivo.touch.R;
import com.mirivo.touch.files.FileItem;
import com.mirivo.touch.remote.ServerConnection;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

public class ChordFolder extends ChordFile {

	public ChordFolder(FileItem folder, String path, ChordSharedFile shared) {
		super(folder, path, shared);
	}

	ChordFolder(ChordStorage location) {
		super(location);
	}

	/**
	 * Returns the first reply byte, or -1 if the server closed without one; close errors are
	 * ignored so that the reply is still returned.
	 */
	private static int sendMkdirCommand(String host, String path, ServerConnection server) throws IOException,
			KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException,
			CertificateException {
		Socket socket = server.connect(host, 20, path);
		int res = socket.getInputStream().read();
		try {
			socket.close();
		} catch (Exception e) {
		}
		return res;
	}

	/**
	 * Like sendMkdirCommand but with command 18, and it writes the flags before reading the
	 * reply.
	 */
	private static int sendCommand(String host, String path, ServerConnection server) throws IOException,
			KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException,
			CertificateException {
		Socket socket = server.connect(host, 18, path);
		server.writeFlags(socket.getOutputStream());

		int res = socket.getInputStream().read();

		try {
			socket.close();
		} catch (Exception e) {
		}
		return res;
	}

	@Override
	public FileItem getChild(String name) {
		// Sibling folder, e.g. path "/a/b" with name "c" gives "/a/c".
		return new ChordFolder(parent, path.substring(0, path.lastIndexOf('/') + 1) + name, owner);
	}

	@Override
	public FileItem getChild(String name, boolean folder) {
		// Children append to this path, e.g. "/a" with "x" becomes "/a/x", and the new item is
		// parented to this folder.
		return folder ? new ChordFolder(this, path + "/" + name, owner) : new ChordFile(this, path +
				"/" + name, owner);
	}

	@Override
	public Bitmap getThumbnail() {
		return null;
	}

	@Override
	public boolean isDirectory() {
		return true;
	}

	/**
	 * Path and owner are parameters so that ChordSharedFile can list "/" with itself as owner.
	 */
	ArrayList<FileItem> listEntries(String path, ChordSharedFile shared) throws Exception {
		Socket socket = server.connect(getHost(),
				14, path);
		OutputStream os = socket.getOutputStream();

		server.writeFlags(os);

		DataInputStream dis = new DataInputStream(socket.getInputStream());
		int i = dis.read();
		if (i == 21) {
			socket.close();
			server.resetSession();
			socket = server.connect(getHost(), 14, path);
			os = socket.getOutputStream();

			server.writeFlags(os);

			dis = new DataInputStream(socket.getInputStream());
			i = dis.read();
		}

		// Any status other than 0 after the optional retry, including -1 at end of stream, aborts
		// the listing.
		if (i != 0) {
			socket.close();
			throw new Exception("Wrong File ChordServer vesion!");
		}

		ArrayList<FileItem> result = new ArrayList<FileItem>();

		ChordStorage storage = (ChordStorage) server;

		try {
			// The count is a four-byte big-endian int, followed by that many records.
			int l = dis.readInt();
			for (i = 0; i < l; i++) {
				result.add(storage.readItem(dis, this, shared));
			}
		} finally {
			try {
				socket.close();
			} catch (Exception e) {
			}
		}
		return result;
	}

	public ArrayList<FileItem> loadChildren() throws Exception {
		return listEntries(path, owner);
	}

	public ArrayList<FileItem> fetchChildren() throws Exception {
		Socket socket = server.connect(getHost(),
				13, path);
		DataInputStream dis = new DataInputStream(socket.getInputStream());

		int i = dis.read();
		if (i == 21) {
			socket.close();
			server.resetSession();
			socket = server.connect(getHost(), 13, path);
			dis = new DataInputStream(socket.getInputStream());
			i = dis.read();
		}

		if (i != 0) {
			socket.close();
			throw new Exception("Internal Chord Server error");
		}

		ArrayList<FileItem> list = new ArrayList<FileItem>();
		ChordStorage storage = (ChordStorage) server;

		try {
			// Here the count is one unsigned byte (0 to 255), unlike the int count in listEntries.
			i = dis.read();
			for (int l = 0; l < i; l++) {
				list.add(storage.readItem(dis, this, owner));
			}
		} finally {
			try {
				socket.close();
			} catch (Exception e) {
			}
		}
		return list;
	}

	@Override
	public String getBaseName() {
		return getSafeName();
	}

	@Override
	public void create() throws Exception {
		int res = sendMkdirCommand(getHost(), path, server);
		// Only one retry after 21; any other non-zero reply throws with the mkdir message
		// formatted with this folder's name.
		if (res == 21) {
			server.resetSession();
			res = sendMkdirCommand(getHost(), path, server);
		}
		if (res != 0) {
			throw new Exception(FileManagerActivity.instance.getString(R.string.mkdir, getName()));
		}
	}

	@Override
	public List getPreviewItems() throws Exception {
		return fetchChildren();
	}

	@Override
	public List listChildren() throws Exception {
		return loadChildren();
	}

	@Override
	public boolean deleteContents() throws IOException, KeyManagementException, KeyStoreException,
			NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
		// Remote contents are deleted first; the local delete depends on that reply.
		int res = sendCommand(getHost(), path, server);
		if (res == 21) {
			server.resetSession();
			res = sendCommand(getHost(), path, server);
		}
		// && short-circuits, so super.delete runs only after a remote reply of 0.
		return res == 0 && super.delete();
	}
}
