/*
 * Connection settings and channel access for Chord. host holds the channel name, and all instances
 * share one lazily created static ChordManager. openChord initializes the manager, reuses or joins
 * the channel, and after a fresh join waits up to six seconds on it. getChannel reopens on every
 * call. readItem decodes one listing record: a name line, a long size, then a long modification
 * time, where a trailing slash marks a folder.
 */
package com.mirivo.touch.chord;

import com.mirivo.fileserver.ChordManager;
import com.mirivo.touch.remote.ServerConnection;
import com.samsung.android.sdk.chord.ChordChannel;
import com.samsung.android.sdk.chord.ChordNode;

import java.io.DataInputStream;
import java.io.IOException;

public class ChordStorage extends ServerConnection {
	/**
	 * Shared by every storage; getManager(false) returns null until some call has passed true.
	 */
	private static transient ChordManager manager;

	public ChordStorage(int nameResId) {
		super(nameResId);
		host = "Chord";
	}

	public ChordStorage(int nameResId, String channel) {
		super(nameResId);
		host = channel;
	}

	public static ChordManager getManager(boolean init) {
		if (init && manager == null) {
			manager = new ChordManager();
		}
		return manager;
	}

	private ChordNode openChord() throws Exception {
		ChordNode chord = getManager(true).initialize(host, this);
		// The wait runs only when no channel is cached, so later calls return immediately.
		if (channel == null) {
			channel = chord.getJoinedChannel(host);
			if (channel == null) {
				channel = chord.joinChannel(host, ChordManager.LISTENER);
				ChordManager.LISTENER.chord = channel;
			}
			if (channel == null) {
				throw new Exception(host + " channel not found");
			} else {
				// give the freshly joined channel some time to settle
				synchronized (channel) {
					try {
						// The wait ends on a notify on the channel or after 6000 ms; an interrupt
						// is printed and setup goes on.
						channel.wait(6000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return chord;
	}

	// Chord API

	private transient ChordChannel channel = null;

	ChordChannel getChannel() {
		try {
			ChordChannel current = openChord().getJoinedChannel(host);
			if (current == null) {
				// Clearing the cache makes the next openChord look up or join the channel again.
				channel = null;
				throw new Exception(host + " Channel disconected");
			} else {
				return current;
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	ChordFile readItem(DataInputStream in, ChordFolder folder, ChordSharedFile shared) throws IOException {
		ChordFile item;

		String name = readLine(in);
		// E.g. "docs/" becomes folder "docs" and its size long is skipped, while "a.txt" becomes a
		// file with that size; a bare "/" keeps its slash.
		if (name.endsWith("/")) {// Folder
			int len = name.length();
			if (len > 1) {
				name = name.substring(0, len - 1);
			}
			item = new ChordFolder(folder, name, shared);
			in.readLong();// size;
		} else {// File
			item = new ChordFile(folder, name, shared);
			item.size = in.readLong();
		}
		item.modified = in.readLong();
		return item;
	}

	void leaveChannel() {
		try {
			// Any failure, including the null manager when none was ever created, is ignored.
			getManager(false).initialize(null, null).leaveChannel(
					host);
		} catch (Exception e) {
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
