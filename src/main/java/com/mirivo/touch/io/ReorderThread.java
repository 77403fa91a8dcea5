/*
 * Moves one media item of a folder to another item's position with reorderItems, which renames the
 * items with index prefixes. It first waits on a live worker, and the progress card's start button
 * releases that wait. On success the list adapter gets a matching move request. A failure while
 * renaming asks for a refresh instead of showing an error.
 */
package com.mirivo.touch.io;

import com.mirivo.touch.R;
import com.mirivo.touch.FileManagerActivity;
import com.mirivo.touch.board.FileAdapter;
import com.mirivo.touch.files.FileItem;

/**
 * Reorders the media items of a folder by renaming them with an index prefix
 */
public class ReorderThread extends FileOperationThread {

	ReorderThread(FileItem src, FileItem dest) {
		super(4);
		current = new FilePair(src, dest);
	}

	@Override
	public void run() {
		try
		{
			TransferProgress progress2 = getProgress();
			progress2.setTitle(FileManagerActivity.instance.getString(R.string.renameT, current.source.parent.getPath()));

			// wait for other threads to finish
			if (worker != null && worker.isAlive()) {
				synchronized (worker) {
					try {
						worker.wait();
					} catch (InterruptedException ex) {
						ex.printStackTrace();
					}
				}
			}
			worker = null;
			progress2.markRunning();
			try
			{
				reorderItems(current.source, current.target);
			}
			catch (Exception ex)
			{
				FileManagerActivity.requestRefresh();
				return;
			}
			FileManagerActivity.listAdapter.sendMove(new FileAdapter.MoveRequest(current.source, current.target));
		}
		catch (Exception ex)
		{
			FileManagerActivity.showError(ex);
		}
	}
}
