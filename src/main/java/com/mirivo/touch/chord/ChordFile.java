/*
 * Remote file that lives on one Chord node and reaches it through the owning shared item's host.
 * exists sends request code 22 for the path and reads a status byte; on 21 it resets the session
 * and asks once more. It then decodes a single item record with ChordStorage.readItem and copies
 * that record's modified time and size into this object.
 */
package com.mirivo.touch.chord;

import com.mirivo.touch.files.FileItem;
import com.mirivo.touch.remote.RemoteFile;

import java.io.DataInputStream;
import java.net.Socket;

public class ChordFile extends RemoteFile {
	/**
	 * The shared node item whose host every request goes to; the storage-only constructor leaves
	 * it null.
	 */
	ChordSharedFile owner;

	public ChordFile(FileItem folder, String path, ChordSharedFile shared) {
		super(folder, path);
		this.owner = shared;
	}

	ChordFile(ChordStorage location) {
		super(location);
	}

	@Override
	public FileItem getChild(String name) {
		// A sibling named name: this item's path with its last segment replaced.
		return new ChordFile(parent, path.substring(0, path.lastIndexOf('/') + 1) + name, owner);
	}

	@Override
	public String getHost() {
		return owner.getHost();
	}

	@Override
	public boolean exists() {
		try {
			Socket socket = server.connect(getHost(), 22, path);
			DataInputStream dis = new DataInputStream(socket.getInputStream());
			// on a version error reset the session and ask again
			if (dis.read() == 21) {
				socket.close();
				server.resetSession();
				socket = server.connect(getHost(), 22, path);
				dis = new DataInputStream(socket.getInputStream());
				// The retry's status byte is consumed so that the stream sits at the item record.
				dis.read();
			}
			ChordFile temp = ((ChordStorage) server).readItem(dis, (ChordFolder) parent, owner);
			try {
				socket.close();
			} catch (Exception e) {
			}
			modified = temp.modified;
			size = temp.size;
			// Both fields must be valid, e.g. modified 0 reports false even with size 10.
			return temp.modified > 0 && temp.size > -1;
		} catch (Throwable t) {
			// exists cannot declare checked exceptions, so socket and SSL errors are rethrown
			// unwrapped through sneakyThrow.
			throw sneakyThrow(t);
		}
	}

	@Override
	public int getType() {
		return 28;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
}
