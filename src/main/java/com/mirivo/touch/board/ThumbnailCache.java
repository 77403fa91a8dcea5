/*
 * Cache of board tiles keyed by file equality, with a size cap and pruning when memory runs low.
 * Tiles are removed by location, path prefix or file, and a tile at position 3 is also taken out
 * of its location's thumbnail queue.
 */
package com.mirivo.touch.board;

import android.graphics.Bitmap;

import com.mirivo.touch.files.Location;

import java.util.Vector;

/**
 * Flat list of board FileItem tiles matched by FileItem equality. Lookups scan from the newest end,
 * so the most recently added match wins.
 */
public class ThumbnailCache {
	
	protected Vector<FileItem> entries;
	
	private int addCount;
	private int maxSize;
	
	public ThumbnailCache(int maxElements) {
		this.maxSize = maxElements;
		entries = new Vector<FileItem>(maxElements + 1);
	}
	
	// Drops entries without a visible view from the oldest sixth of the cache
	private void pruneEntries() {
		int n = entries.size() / 6;
		FileItem c;
		// Walks down so a removal leaves the unvisited indexes unchanged.
		for (int i = n - 1; i >= 0; i--) {
			c = entries.elementAt(i);
			if (c.view == null || !c.view.isShown()) {
				entries.removeElementAt(i);
			}
		}
		System.gc();
	}
	
	public FileItem obtain(com.mirivo.touch.files.FileItem file, boolean create) {
		FileItem thumbnail = find(file);
		if (thumbnail == null) {
			thumbnail = create(file);
			// Adding here skips the size and memory checks, which are applied only in addEntry.
			// With create false, each call returns a new tile that is not cached.
			if (create) entries.add(thumbnail);
		}
		return thumbnail;
	}
	
	public void clear() {
		entries.clear();
	}
	
	public void removeByFolder(Location location) {
		FileItem item;
		int i = entries.size();
		while (i > 0) {
			item = entries.elementAt(--i);
			if (item.file.getLocation().equals(location)) {
				if (item.position == 3) {
					item.file.getLocation().getThumbnailQueue().remove(item);
				}
				entries.remove(item);
			}
		}
	}
	
	public void addEntry(FileItem item) {
		int i = entries.indexOf(item);
		if (i > -1) {
			// An equal tile keeps its place and only takes the new file reference.
			entries.get(i).file = item.file;
		} else {
			// The check fires on the 26th new tile and again every 26 after that. It prunes when
			// free heap is under 6,000,000 bytes.
			if (addCount++ > 24) {
				addCount = 0;
				long f = Runtime.getRuntime().freeMemory();
				if (f < 6000000) pruneEntries();
			}
			if (entries.size() >= maxSize) pruneEntries();
			entries.addElement(item);
		}
	}
	
	public void removeByPathPrefix(String pathPrefix) {
		FileItem item;
		int i = entries.size();
		while (i > 0) {
			item = entries.elementAt(--i);
			if (item.file.getPath().startsWith(pathPrefix)) {
				if (item.position == 3) {
					item.file.getLocation().getThumbnailQueue().remove(item);
				}
				entries.remove(item);
			}
		}
	}
	
	public boolean removeFile(com.mirivo.touch.files.FileItem file) {
		int i = entries.size();
		while (i > 0) {
			FileItem item = entries.elementAt(--i);
			if (item.file.equals(file)) {
				entries.remove(item);
				if (item.position == 3) {
					item.file.getLocation().getThumbnailQueue().remove(item);
				}
				return true;
			}
		}
		return false;
	}
	
	public boolean setItemState(com.mirivo.touch.files.FileItem file, int state) {
		int i = entries.size();
		while (i > 0) {
			FileItem item = entries.elementAt(--i);
			if (item.file.equals(file)) {
				item.recycle(state);
				return true;
			}
		}
		return false;
	}
	
	public final FileItem find(com.mirivo.touch.files.FileItem object) {
		int i = entries.size();
		while (i > 0) {
			FileItem item = entries.elementAt(--i);
			if (item.file.equals(object)) {
				// The matched tile takes the caller's file instance, so later reads see the latest
				// object.
				item.file = object;
				return item;
			}
		}
		return null;
	}
	
	/**
	 * Maps the file kind to a tile type. Directories with no media kind get an ImageThumbnail.
	 */
	public FileItem create(com.mirivo.touch.files.FileItem file) {
		switch (file.getKind()) {
			case com.mirivo.touch.files.FileItem.KIND_IMAGE:
				return new ImageThumbnail(file);
			case com.mirivo.touch.files.FileItem.KIND_VIDEO:
				return new ImageThumbnail(file);
			case com.mirivo.touch.files.FileItem.KIND_AUDIO:
				return new MusicItem(file);
			default:
				if (file.isDirectory()) return new ImageThumbnail(file);
				else return new GenericFileThumbnail(file);
		}
	}
	
	public Bitmap getBitmap(com.mirivo.touch.files.FileItem file) {
		int i = entries.size();
		while (i > 0) {
			FileItem item = entries.elementAt(--i);
			if (item.file.equals(file)) {
				// Returns the bitmap from the newest matching tile, and null if no tile matches.
				return item.loadBitmap();
			}
		}
		return null;
	}
	
}
