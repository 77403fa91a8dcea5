/*
 * Renames one item: a folder gets its target from getChild and any other item from childNamed.
 * moveFile then performs the move. After a successful move, a legacy media item has its path
 * rescanned. Exceptions are shown rather than thrown.
 */
package com.mirivo.touch.io;

import com.mirivo.touch.FileManagerActivity;
import com.mirivo.touch.files.FileItem;

/**
 * Moves a single item to a new name
 */
class SingleRenameThread extends FileOperationThread {

	String childName;

	SingleRenameThread(FileItem file, String childName) {
		super(0);
		current = new FilePair(file, null);
		this.childName = childName;
	}

	@Override
	public void run() {
		try {
			if (current.source.isDirectory())
				current.target = current.source.getChild(childName);
			else
				current.target = current.source.childNamed(childName);
			if (moveFile(current.source, current.target)) {
				// notify MediaProvider about the new file immediately
				if (current.source.isLegacy() && current.source.isMedia())
					FileManagerActivity.instance
							.scanFile(current.source.getPath());
			}
		} catch (Exception ex) {
			FileManagerActivity.showError(ex);
		}
	}
}
