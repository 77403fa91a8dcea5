/*
 * Shared machinery for the file operation threads: creating, moving, reordering and copying
 * FileItems through resolve, with the pair in progress kept in current. Each thread creates its
 * progress task lazily on the first getProgress call. conflictsWith reports whether a new batch
 * touches a location already used by this thread's selected or pending items. clearSelection marks
 * the progress inactive and sets runState to 2, which the recursive thread checks before each
 * item.
 */
package com.mirivo.touch.io;

import com.mirivo.touch.FileManagerActivity;
import com.mirivo.touch.board.FileAdapter;
import com.mirivo.touch.files.FileItem;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Common base of the file operation threads
 */
public abstract class FileOperationThread extends FileConflictThread {
	
	protected Thread worker;
	public int runState;
	protected TransferProgress progress;
	public FilePair current;
	
	protected FileOperationThread(int defaultState)
	{
		super(defaultState);
	}
	
	/**
	 * Two pairs overlap when any of the four source/target location comparisons match, even if
	 * their paths differ.
	 */
	private static boolean overlaps(FilePair t1, FilePair t2)
	{
		return t1.source.getLocation().equals(t2.source.getLocation()) ||
		t1.target.getLocation().equals(t2.target.getLocation()) ||
		t1.source.getLocation().equals(t2.target.getLocation()) ||
		t1.target.getLocation().equals(t2.source.getLocation());
	}
	
	private static boolean anyOverlap(Vector<FilePair> current, Vector<FilePair> other)
	{
		for (FilePair t1 : current)
		{
			for (FilePair t2 : other)
				if (overlaps(t1, t2))
					return true;
		}
		return false;
	}
	
	public FileItem createFolder(FileItem parent, String childName, FileAdapter listener) throws Exception
	{
		// resolve may return a different item or null, and with null nothing is created and null
		// is returned.
		FileItem file2 = parent.getChild(childName, true);
		file2 = resolve(parent, file2);
		if (file2!=null)
		{
			// create an empty item
			file2.create();
			if (listener!=null)
				listener.sendAdd(file2);
		}
		return file2;
	}
	
	public TransferProgress getProgress()
	{
		// called after a rename, or by a copy/move thread (directly or recursively)
		if (progress==null)
			progress = new TransferProgress(this);
		return progress;
	}
	
	boolean conflictsWith(Vector<FilePair> pendingItems)
	{
		if (anyOverlap(selectedItems, pendingItems))
			return true;
		if (anyOverlap(pendingItems, this.pendingItems))
			return true;
		return false;
	}
	
	@Override
	public void clearSelection()
	{
		super.clearSelection();
		if (progress!=null)
			progress.active = false;
		// processNext in the recursive thread stops once runState is 2.
		runState = 2;
	}
	
	public boolean moveFile(FileItem file, FileItem file2)
	{
		boolean complete = false;
		// A null from resolve means no move is made and false is returned.
		file2 = resolve(file, file2);
		if (file2!=null)
		{
			if (file.moveTo(file2, false))
			{
				FileManagerActivity.refreshTile(file);
				complete = true;
			}
		}
		return complete;
	}
	
	public void reorderItems(FileItem file, FileItem file2)
	{
		// Media items of the visible list are gathered in display order, the dragged file is
		// reinserted at file2's position, and each item whose index prefix differs from its new
		// position is renamed. For an item with a prefix, the first four characters of its name
		// are replaced by padIndex(i). Without a prefix (-1), padIndex(i) is put in front of the
		// whole name.
		state = 4;
		int count = FileManagerActivity.listAdapter.getCount();
		TransferProgress transfer = file.isLegacy() ? null : getProgress();
		if (transfer!=null)
			transfer.startFile(count);
		ArrayList<FileItem> fileList = new ArrayList<FileItem>(count);
		FileItem currentItem;
		for (int i=0; i<count; i++)
		{
			currentItem = ((com.mirivo.touch.board.FileItem) FileManagerActivity.listAdapter.getItem(i)).file;
			if (currentItem.isMedia())
				fileList.add(currentItem);
		}
		fileList.remove(file);
		// The index is taken after the removal. With [A,B,C,D] and A dropped on C, the list
		// becomes [B,C,D], indexOf(C) is 1, and the result is [B,A,C,D].
		fileList.add(fileList.indexOf(file2), file);
		String name1, name2;
		int prefix;
		for (int i=0; i<fileList.size(); i++)
		{
			// Cancelling stops the loop, and later items keep their old names.
			if (transfer!=null && !transfer.active)
				break;
			currentItem = fileList.get(i);
			prefix = currentItem.getIndexPrefix();
			if (i!=prefix)
			{
				name1 = currentItem.getName();
				if (prefix>-1)
					name2 = FileItem.padIndex(i) + name1.substring(4);
				else
					name2 = FileItem.padIndex(i) + name1;
				if (transfer!=null)
					transfer.setName(currentItem.getName() + " -> " + name2);
				moveFile(currentItem, currentItem.getChild(name2));
			}
			if (transfer!=null)
				transfer.addProgress(1);
		}
	}
	
	/**
	 * Returns 1 after a same-location move, 2 after a copy and -1 when resolve gives no target.
	 */
	public int transfer(FileItem file, FileItem file2)
			throws Exception {
		current.source = file;
		current.target = file2;
		file2.offset=0; file.offset=0;
		int state = 1;
		file2 = resolve(file, file2);
		if (file2!=null)
		{
			// resolve may have modified file2
			TransferProgress progress2 = getProgress();
			if (progress2!=null)
				progress2.setName(file.getPath() + " -> " + file2.getPath());
			// A same-location moveTo is tried first. If it fails, the code falls through to a full
			// copy.
			if (file.getLocation().equals(file2.getLocation()))
			{
				String absPrefix = file.getPath();
				if (file.moveTo(file2, mode==1))
				{
					if (mode==0)
					{
						FileManagerActivity.removePath(absPrefix+"/");
						FileManagerActivity.dropFile(file);
					}
					return state;
				}
			}
			file.copyFrom(file2, progress2);
			// This tests the thread's state field, not the local result.
			if (this.state==2 || this.state==5 || this.state==6)
				FileManagerActivity.reloadTile(file2, 0);
			// A cancelled copy keeps its source.
			if (mode==0 && progress2.active)
			{
				file.delete();
			}
			state = 2;
		}
		else
			state = -1;
		return state;
	}
	
	/**
	 * Represents a pair of files that are either the source and
	 * the target files, or the source directory and target directory
	 * 
	 * @see FileOperationThread#current
	 */
	public static class FilePair {
		public FileItem source, target;
		public FilePair(FileItem source, FileItem target)
		{
			this.source=source;
			this.target=target;
		}
		
		@Override
		public boolean equals(Object o)
		{
			boolean value = false;
			if (o instanceof FilePair)
			{
				FilePair other = (FilePair)o;
				value = this.source.equals(other.source) && this.target.equals(other.target);
			}
			return value;
		}
	}
}
