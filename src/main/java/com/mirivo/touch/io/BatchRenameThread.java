/*
 * Renames every queued pair in order by moving each source to the child named by the one shared
 * name, using moveFile so that resolve can adjust or drop each target. Items are taken from the
 * front of selectedItems until it is empty. A progress task is used only when the first source is
 * not legacy. An exception on one item is shown and the loop moves on to the next.
 */
package com.mirivo.touch.io;

import com.mirivo.touch.R;
import com.mirivo.touch.FileManagerActivity;

/**
 * Implements multi-file rename mode (which is an automated file move)
 */
class BatchRenameThread extends FileOperationThread {

	String newName;

	BatchRenameThread(String newName) {
		super(4);
		this.newName = newName;
	}

	@Override
	public void run() {
		// The first item only supplies the parent path for the title, because the loop below reads
		// each item again before removing it.
		current = selectedItems.firstElement();
		TransferProgress uiTask = null;
		if (!current.source.isLegacy()) {
			uiTask = getProgress();
			if (uiTask != null) {
				uiTask.setTitle(FileManagerActivity.instance.getString(R.string.renaming, current.source.parent.getPath()));
				uiTask.startFile(selectedItems.size());
			}
		}
		while (!selectedItems.isEmpty()) {
			current = selectedItems.firstElement();
			selectedItems.remove(0);
			try {
				current.target = current.source.childNamed(newName);
				if (uiTask != null)
					uiTask.setName(current.source.getName() + " -> " + current.target.getName());
				if (moveFile(current.source, current.target)) {
					if (uiTask != null) {
						uiTask.addProgress(1);
					}
				}
			} catch (Exception ex) {
				FileManagerActivity.showError(ex);
			}
		}
		if (uiTask != null)
			uiTask.notifyFinished();
		// Here current is the last item processed, so only that source path is rescanned.
		if (current.source.isLegacy()) {
			FileManagerActivity.instance.scanFile(current.source.getPath());
		}
	}
}
