/*
 * Folder-only adapter whose cache builds folder tiles and whose order comes from NameComparator.
 */
package com.mirivo.touch.board;

import android.content.Context;

import com.mirivo.touch.files.FileLister;

import java.util.Comparator;
import java.util.List;

public class SortedThumbnailAdapter extends FileAdapter {
	
	public SortedThumbnailAdapter(Context context, List<FileItem> objects) {
		super(context, objects);
	}
	
	@Override
	protected void init() {
		// FolderCache makes every tile obtained through this adapter a FolderThumbnail.
		imageCache = new FolderCache();
		comparator = new NameComparator();
	}

	@Override
	public void updateAll() {
	}
		
	static class NameComparator implements Comparator {
		
		public int compareNames(FileItem a, FileItem b) {
			String key1, key2;
			// Each name goes through toSortKey when its own item is a directory; file names stay
			// raw and compare case-sensitively.
			key1 = a.file.isDirectory() ? FileLister.toSortKey(a.file.getName()) : a.file.getName();
			key2 = b.file.isDirectory() ? FileLister.toSortKey(b.file.getName()) : b.file.getName();
			// Plain String.compareTo, so the order is lexicographic by UTF-16 code unit.
			return key1.compareTo(key2);
		}
		
		@Override
		public int compare(Object a, Object b) {
			return compareNames((FileItem) a, (FileItem) b);
		}
		
	}
	
}
