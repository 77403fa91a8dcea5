/*
 * Represents a directory on a remote file server and runs its operations through ServerConnection.
 * Each request opens a new socket with a numeric command and the folder path, reads a one-byte
 * status, then closes the socket. Listing sends the connection's flags before the status is read,
 * then reads a count and one entry per child through readEntry. For every operation, status 21
 * resets the session and repeats the request once, and any other nonzero status makes it fail.
 */
package com.mirivo.touch.remote;

import com.mirivo.touch.R;
import android.graphics.Bitmap;

import com.mirivo.touch.FileManagerActivity;
import com.mirivo.touch.files.FileItem;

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

public class RemoteFolder extends RemoteFile {

	RemoteFolder(ServerConnection serv) {
		super(serv);
	}

	public RemoteFolder(FileItem folder, String absolute) {
		super(folder, absolute);
	}

	/**
	 * Opens a socket for command 20 on this path and returns the first byte the server sends, or
	 * -1 if the stream ends first. Errors from close are ignored, so the status is still returned.
	 */
	private static int sendMkdirCommand(String host, String path, ServerConnection serv) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
		Socket sock = serv.connect(host, 20, path);
		int stat = sock.getInputStream().read();
		try {
			sock.close();
		} catch (Exception e) {
		}
		return stat;
	}
	
	/**
	 * Same as sendMkdirCommand but with command 18, and the server flags must be written before
	 * the status is read.
	 */
	private static int sendCommand(String host, String path, ServerConnection serv) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
		Socket sock = serv.connect(host, 18, path);
		serv.writeFlags(sock.getOutputStream());
		int stat = sock.getInputStream().read();
		try {
			sock.close();			
		} catch (Exception e) {
		}
		return stat;
	}

	/**
	 * Builds a sibling, not a child: the text after the last '/' is replaced and the same parent
	 * is reused, so path "/a/b" with name "c" gives "/a/c".
	 */
	public FileItem getChild(String name) {
		return new RemoteFolder(parent, path.substring(0, path.lastIndexOf('/') + 1) + name);
	}

	public FileItem getChild(String desc, boolean dir) {
		// Joins with '/', so a folder at "/a" with desc "x" gives "/a/x". The dir flag chooses
		// between a RemoteFolder and a plain RemoteFile.
		return dir ? new RemoteFolder(this, path + '/' + desc) : new RemoteFile(this, path + '/' + desc);
	}

	public ArrayList<FileItem> listFiles() throws Exception {
		Socket sock = server.connect(getHost(), 14, path);
		OutputStream os = sock.getOutputStream();
		server.writeFlags(os);
		DataInputStream ds = new DataInputStream(sock.getInputStream());
		// The status byte is read only after the flags are written, and the retry below keeps the
		// same order.
		int error = ds.read();
		// status 21: the session is reset and the request retried once
		if (error == 21) {
			sock.close();
			server.resetSession();
			sock = server.connect(getHost(), 14, path);
			os = sock.getOutputStream();
			server.writeFlags(os);
			ds = new DataInputStream(sock.getInputStream());
			error = ds.read();
		}
		// Any status that is still nonzero, including a second 21, closes the socket and throws.
		if (error != 0) {
			sock.close();
			throw new Exception("Wrong File Server vesion!");
		}
		ArrayList<FileItem> children = new ArrayList<FileItem>();
		try {
			// The child count is a four-byte big-endian int. The finally closes the socket whether
			// readEntry completes or throws, so a partial list is never returned.
			int i, cnt = ds.readInt();
			for (i = 0; i < cnt; ++i) {
				children.add(server.readEntry(ds, this));
			}
		} finally {
			try {
				sock.close();
			} catch (Exception e) {
			}
		}
		return children;
	}
	
	public ArrayList<FileItem> listInternalFiles() throws Exception {
		// Unlike listFiles, command 13 writes no flags before the status byte is read.
		Socket sock = server.connect(getHost(), 13, path);
		int  i;
		DataInputStream ds = new DataInputStream(sock.getInputStream());
		int error = ds.read();
		if (error == 21) {
			sock.close();
			server.resetSession();
			sock = server.connect(getHost(), 13, path);
			ds = new DataInputStream(sock.getInputStream());
			error = ds.read();
		}
		if (error != 0) {
			sock.close();
			throw new Exception("Internal File Server error");
		}
		ArrayList<FileItem> children;
		try {
			// Here the count is a single byte, so at most 255 entries are read, unlike the int
			// count in listFiles.
			int cnt = ds.read();
			children = new ArrayList<FileItem>(cnt);
			for (i = 0; i < cnt; ++i) {
				children.add(server.readEntry(ds, this));
			}
		} finally {
			try {
				sock.close();
			} catch (Exception e) {
			}
		}
		return children;
	}

	public String getBaseName() {
		return getSafeName();
	}

	public void create() throws Exception {
		// Status 21 causes one session reset and a second mkdir. A nonzero result after that
		// throws with the localized mkdir message naming this folder.
		int ret = sendMkdirCommand(getHost(), path, server);
		if (ret == 21) {
			server.resetSession();
			ret = sendMkdirCommand(getHost(), path, server);
		}
		if (ret != 0) {
			throw new Exception(FileManagerActivity.instance.getString(R.string.mkdir, getName()));
		}
	}

	/**
	 * Previews come from the internal listing without flags, while listChildren below uses the
	 * flagged full listing.
	 */
	public List getPreviewItems() throws Exception {
		return listInternalFiles();
	}

	public List listChildren() throws Exception {
		return listFiles();
	}

	/**
	 * The superclass delete runs only if the server answers command 18 with 0, after at most one
	 * session-reset retry.
	 */
	public boolean deleteContents() throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
		int ret = sendCommand(getHost(), path, server);
		if (ret == 21) {
			server.resetSession();
			ret = sendCommand(getHost(), path, server);
		}
		return ret == 0 ? super.delete() : false;
	}

	public Bitmap getThumbnail() {
		return null;
	}

	public boolean isDirectory() {
		return true;
	}
}
