package com.mirivo.touch.io;

import com.mirivo.touch.FileManagerActivity;
import com.mirivo.touch.board.FileAdapter;
import com.mirivo.touch.files.FileItem;

/**
 * Creates a new empty child item inside a folder
 */
class NewFolderThread extends FileOperationThread {

	String destName;
	FileAdapter listener;

	NewFolderThread(FileItem file, String destName, FileAdapter listener)
	{
		super(0);
		// The target stays null until run stores the result of createFolder, which may itself be null.
		current = new FilePair(file, null);
		this.destName = destName;
		this.listener = listener;
		// Runs at top priority, so the new item appears promptly.
		this.setPriority(Thread.MAX_PRIORITY);
	}

	@Override
	public void run()
	{
		try
		{
			current.target = createFolder(current.source, destName, listener);
		}
		catch (Exception ex)
		{
			FileManagerActivity.showError(ex);
		}
	}
}
