/*
 * Per-client state held by SessionPool: a random id, idle tracking through lastUsed and inUse, and
 * equality by id alone.
 */
package com.mirivo.fileserver;

import com.mirivo.touch.AppSettings;
import com.mirivo.touch.files.FileItem;

import java.util.ArrayList;

public class Session {
	public int sessionId;
	public FileFlags flags;

	long lastUsed = System.currentTimeMillis();
	public String label = null;

	private boolean useAlternate = true;
	boolean inUse = true;

	private ArrayList<FileItem> items = AppSettings.instance.transfer.files;
	private ArrayList<FileItem> temp;

	/**
	 * Marks the session idle as of now; it becomes removable once ten minutes pass without
	 * findById marking it in use again.
	 */
	public void touch() {
		lastUsed = System.currentTimeMillis();
		inUse = false;
	}

	public void setItems(ArrayList<FileItem> items) {
		if (useAlternate) {
			this.items = items;
			useAlternate = false;
		} else {
			temp = items;
			useAlternate = true;
		}
	}

	@Override
	public boolean equals(Object o) {
		return sessionId == ((Session) o).sessionId;
	}
}
