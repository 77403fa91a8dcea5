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
		imageCache = new FolderCache();
		// FolderCache makes every cached entry a FolderThumbnail.
		comparator = new NameComparator();
	}

	@Override
	public void updateAll() {
	}
		
	static class NameComparator implements Comparator {
		
		public int compareNames(FileItem a, FileItem b) {
			String key1, key2;
			// Only a is tested. When a is a directory, both names go through toSortKey; otherwise
			// the raw names compare case-sensitively.
			if (a.file.isDirectory()) {
				key1 = FileLister.toSortKey(a.file.getName());
				key2 = FileLister.toSortKey(b.file.getName());
			} else {
				key1 = a.file.getName();
				key2 = b.file.getName();
			}
			return key1.compareTo(key2);
		}
		
		@Override
		public int compare(Object a, Object b) {
			return compareNames((FileItem) a, (FileItem) b);
		}
		
	}
	
}
