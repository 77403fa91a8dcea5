/*
 * Adds running folder, file and byte totals to a progress task and rebuilds the title from the
 * thread's action label whenever they change. Recursive transfers feed the totals of each listed
 * folder through addCounts. Until the first total arrives, clampTotalSize estimates the totals
 * from the selected items.
 */
package com.mirivo.touch.io;

import com.mirivo.touch.R;
import android.text.format.Formatter;

import com.mirivo.touch.FileManagerActivity;
import com.mirivo.touch.Strings;
import com.mirivo.touch.files.FileItem;

public class CountingTransferProgress extends TransferProgress {
	
	CountingTransferProgress(FileOperationThread thread)
	{
		super(thread);
	}
	
	private void updateTitle()
	{
		// the title is still unknown in the beginning of recursive operations
		if (totalSize>0)
		{
			String actionLabel=Strings.getActionLabel(FileManagerActivity.instance, thread.mode);
			title = FileManagerActivity.instance.getString(R.string.titleT, actionLabel, fileCount, dirCount, Formatter.formatFileSize(FileManagerActivity.instance, totalSize));
			setTitle(title);
		}
	}
	
	@Override
	public void addCounts(FileItem.Totals totals)
	{
		totalSize += totals.bytes;
		fileCount += totals.files;
		dirCount += totals.folders;
		updateTitle();
	}

	@Override
	protected void clampTotalSize() {
		// while the total is still unknown, estimate it from the selected items
		if (totalSize==0 && thread.selectedItems.size()>1)
		{
			for (FileOperationThread.FilePair file : thread.selectedItems)
			{
				if (file.source.isDirectory())
					dirCount++;
				else
				{
					totalSize += file.source.getSize();
					fileCount++;
				}
			}
		}
	}
	
	@Override
	public void addFileSize(long size) {
		super.addFileSize(size);
		updateTitle();
	}
	
	@Override
	public void startFile(long size) {
		super.startFile(size);
		updateTitle();
	}
}
