/*
 * Reacts to peers joining a Chord channel by registering each peer as a server slot in the app
 * settings and refreshing both file panels. The chord field must be set before joins are handled;
 * while it is null, onNodeJoined ignores every event. The channel object also serves as a monitor
 * that each join wakes.
 */
package com.mirivo.fileserver;

import com.mirivo.touch.AppSettings;
import com.mirivo.touch.FileManagerActivity;
import com.mirivo.touch.R;
import com.mirivo.touch.chord.ChordRootFolder;
import com.mirivo.touch.chord.ChordStorage;
import com.mirivo.touch.files.Location;
import com.mirivo.touch.ui.ServerEntry;

public class ChordListener implements com.samsung.android.sdk.chord.ChordChannel.NodeListener {
	/**
	 * Threads waiting on this object's monitor are woken by every join.
	 */
	public com.samsung.android.sdk.chord.ChordChannel chord = null;

	/**
	 * Scans slots from the last to the first for a ChordStorage whose host equals the device name.
	 * A match that is unchecked becomes checked and both panels are redrawn; a match that is
	 * already checked changes nothing. With no match, a new entry wrapping a ChordRootFolder for
	 * the device is appended, so repeated joins of one device never add a second slot.
	 */
	private void addDevice(String deviceName) {
		for (int i = AppSettings.instance.slots.size(); --i >= 0;) {
			ServerEntry entry = AppSettings.instance.slots.get(i);
			Location loc = entry.file.getLocation();
			if (loc instanceof ChordStorage && ((ChordStorage) loc).host.equals(deviceName)) {
				if (!entry.checked) {
					entry.checked = true;
					FileManagerActivity.leftPanel.refresh();
					FileManagerActivity.rightPanel.refresh();
				}
				return;
			}
		}

		AppSettings.instance.slots.add(new ServerEntry(new ChordRootFolder(new ChordStorage(R.string.chord, deviceName))));
		FileManagerActivity.leftPanel.refresh();
		FileManagerActivity.rightPanel.refresh();
	}

	/**
	 * Wakes waiters before updating the slot list; the peer name, not its address, identifies the
	 * slot.
	 */
	public void onNodeJoined(String newPeerIp, String newPeerName) {
		if (chord != null) {
			synchronized (chord) {
				chord.notifyAll();
			}
			addDevice(newPeerName);
		}
	}

	public void a(String ip, String cmd, String filename) {
	}

	public void a(String ip, String cmd, String filename, int seq) {
	}

	public void a(String ip, String cmd, String filename, String chid, int type, int length) {
	}

	public void a(String ip, String cmd, String filename, String chid, int type, String path) {
	}

	public void a(String ip, String cmd, String filename, String chid, int type, String path, long offset) {
	}

	public void a(String ip, String cmd, String filename, String chid, int type, String path, long size, long offset) {
	}

	public void a(String ip, String cmd, String filename, String chid, int type, String path, long size, long offset,
	        long seq) {
	}

	public void a(String ip, String cmd, String filename, String chid, int type, String path, long size, String checksum) {
	}

	public void a(String ip, String cmd, String filename, String chid, String path, int type) {
	}

	public void a(String ip, String cmd, String filename, String chid, String oldName, String newName) {
	}

	public void a(String ip, String cmd, String filename, String chid, String name, String path, long size) {
	}

	public void a(String ip, String cmd, String filename, String chid, String name, String path, long size, long seq) {
	}

	public void a(String ip, String cmd, String filename, String chid, String name, String path, long size, long seq,
	        long total) {
	}

	public void a(String ip, String cmd, String filename, String chid, String name, String path, long size, String recv) {
	}

	public void a(String ip, String cmd, String filename, byte[][] recvData) {
	}

	public void a(String ip, String cmd, String filename, byte[][] recvData, String chid) {
	}

	public void onNodeLeft(String ip, String deviceName) {
	}
}
