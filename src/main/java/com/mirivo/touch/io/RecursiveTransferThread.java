/*
 * Copies or moves a selection recursively. run handles each selected item with processing set. A
 * folder then has its whole tree listed into pendingItems by reportCounts, which also checks free
 * space and adds the totals to the progress, and the inner loop drains pendingItems before the
 * next selected item. Each item waits for a live worker, then folders are moved in one step when
 * source and target share a location, or otherwise created at the destination. Files go through
 * transfer. Touched folders and legacy media paths are gathered and are reloaded and rescanned
 * once at the end. Waiters on this object are notified when run ends.
 */
package com.mirivo.touch.io;

import com.mirivo.touch.R;
import com.mirivo.touch.FileManagerActivity;
import com.mirivo.touch.files.FileItem;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Moves or copies files and folders recursively
 */
public class RecursiveTransferThread extends FileOperationThread {

	/** Paths of media items that are rescanned at the end of the operation */
	private ArrayList<String> changedNames = new ArrayList<String>();
	/**
	 * Holds the list of directories that may have changed during the current operation.<br>
	 * They are refreshed at once at the end of the operation
	 */
	private Vector<FileItem> changedFolders = new Vector<FileItem>(4);
	/** A flag that indicates if the files are being listed */
	protected boolean processing;

	public RecursiveTransferThread(int defaultState)
	{
		super(defaultState);
	}

	/**
	 * Returns -1 if the task was cancelled while waiting, 1 after a fast folder move, 3 after a
	 * folder is created and counted, and otherwise the result of transfer.
	 */
	private int transferItem(FileItem file, FileItem file2) throws Exception {
		int state = 1;
		TransferProgress progress2 = getProgress();
		if (progress2!=null)
			progress2.setName(file.getPath()+" -> "+file2.getPath());

		// The wait ends when the worker notifies or when the progress card's start button calls
		// notify on thread.worker.
		if (worker!=null && worker.isAlive()) {
			synchronized (worker) { 
				try {
					worker.wait();
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}}
		}
		worker = null;
		// A task cancelled while it waited copies nothing.
		if (!progress2.active)
			return -1;
		if (progress2!=null)
			progress2.markRunning();

		// A folder target receives the item inside it under the item's safe name.
		if (file2.isDirectory())
			file2 = file2.getChild(file.getSafeName(), file.isDirectory());
		if (file.isDirectory())
		{
			if (file.getLocation().equals(file2.getLocation())) {
				// fast move of multiple files; the pending list is updated accordingly
				String absPrefix = file.getPath() + "/";
				if (file.moveTo(file2, mode==1)) {
					if (mode==0) {
						FileManagerActivity.removePath(absPrefix);
						FileManagerActivity.dropFile(file);
					}
					// After a fast move, pending pairs under the moved path are dropped and the
					// totals are reduced. For example, a pending /a/b.txt of 100 bytes lowers
					// fileCount by 1 and totalSize by 100. The loop runs backward so that removals
					// never shift the entries it has not yet visited.
					int i = pendingItems.size();
					while (i>0) {
						i--;
						FilePair op2 = pendingItems.elementAt(i);
						if (op2.source.getPath().startsWith(absPrefix)) {
							pendingItems.remove(i);
							if (progress2!=null) {
								if (op2.source.isDirectory())
									progress2.dirCount--;
								else {
									progress2.fileCount--;
									progress2.totalSize -= op2.source.getSize();
								}
							}
						}
					}
					return state;
				}
			}
			if (!file2.exists())
			{
				file2 = resolveDestination(file2);
				file2.create();
			}
			reportCounts(file, file2);
			state = 3;
		} else {
			// Only top-level items are checked here, because the files inside a listed folder were
			// checked as a sum in countItems.
			if (processing) {
				long free = file2.getLocation().getFreeSpace();
				if (free < file.size)
					throw new Exception(FileManagerActivity.instance.getString(R.string.noSpace, file2.getLocation().getTitle()));
			}
			state = transfer(file, file2);
		}
		return state;
	}

	/**
	 * Lists depth-first, with each folder's pair added before its contents. Every pair targets the
	 * destination folder, not the file. Files with a negative size are skipped and not counted.
	 * For example, a folder d holding a 5-byte f gives [(d,dst),(f,dst/d)] with 1 folder, 1 file
	 * and 5 bytes.
	 */
	private static void collectItems(FileItem src, FileItem dst, 
									 Vector<FilePair> items,
									 FileItem.Totals totals) throws Exception {
		for (FileItem file : src.listChildren()) {
			if (file.isDirectory()) {
				items.add(new FilePair(file, dst));
				totals.folders++;
				collectItems(file, dst.getChild(file.getSafeName(), true), items, totals);
			}
			else {
				long size = file.getSize();
				if (size>-1) {
					items.add(new FilePair(file, dst));
					totals.bytes = totals.bytes + size;
					totals.files++;
				}
			}
		}
	}
	
	private int processNext(Vector<FilePair> items) throws Exception {
		int state;
		// A runState of 2, set by clearSelection, ends the operation: the progress finishes,
		// waiters are woken and the list is left as it is.
		if (runState == 2) {
			if (progress != null)
				progress.notifyFinished();
			synchronized (this) {
				notify();
			}
			state = -1;
		} else {
			current = items.firstElement();
			FileItem file = current.source;
			FileItem file2 = current.target;
			state = transferItem(current.source, current.target);
			if (state!=-1) {
				if (file.isLegacy() && file.isMedia()) {
					String path = file.getPath();
					if (!changedNames.contains(path))
						changedNames.add(path);
				}
				if (file2.isLegacy() && file2.isMedia()) {
					String path = file2.getPath();
					if (!changedNames.contains(path))
						changedNames.add(path);
				}
				if (file2.isDirectory() && !changedFolders.contains(file2))
					changedFolders.add(file2);
				if (file.parent!=null && !changedFolders.contains(file.parent))
					changedFolders.add(file.parent);
			}
			// The head is removed only after it is handled, so current and firstElement agree
			// while transferItem runs.
			if (!items.isEmpty())
				items.remove(0);
		}
		return state;
	}
	
	/**
	 * Returning the pending target with the same path makes the created folder the same object
	 * that later pairs refer to.
	 */
	protected FileItem resolveDestination(FileItem dest)
	{
		String destPath = dest.getPath();
		// prefer the pending target item with the same path
		for (FileOperationThread.FilePair item : pendingItems)
		{
			if (item.target.getPath().equals(destPath))
			{
				dest = item.target;
				break;
			}
		}
		return dest;
	}
	
	@Override
	public TransferProgress getProgress()
	{
		if (progress==null)
			progress = new CountingTransferProgress(this);
		return progress;
	}
	
	@Override
	protected void onResumeTarget(FileItem target)
	{
		TransferProgress progress2 = getProgress();
		if (progress2!=null)
			progress2.addProgress(target.getSize());
	}
	
	@Override
	protected void onSkipped(FileItem target)
	{
		TransferProgress progress2 = getProgress();
		if (progress2!=null)
			progress2.addProgress(target.getSize());
	}
	
	protected FileItem.Totals countItems(FileItem src, FileItem dst) throws Exception {
		if (src.parent==null && src.getKind()!=8) {
			throw new UnsupportedOperationException(FileManagerActivity.instance.getString(R.string.rootFolder));
		}
		FileItem.Totals totals = new FileItem.Totals();
		collectItems(src, dst, pendingItems, totals);
		// Free space is compared with the byte total of the whole tree before anything is copied.
		// Any pairs already appended stay pending if this throws.
		long free = dst.getLocation().getFreeSpace();
		if (free < totals.bytes)
			throw new Exception(FileManagerActivity.instance.getString(R.string.noSpace, dst.getLocation().getTitle()));
		return totals;
	}
	
	protected void reportCounts(FileItem src, FileItem dst) throws Exception {
		// Nested folders come from pendingItems while processing is false, so they are not listed
		// again.
		if (processing) {
			TransferProgress progress2 = getProgress();
			if (progress2 == null) {
				countItems(src, dst);
			} else {
				progress2.addCounts(countItems(src, dst));
			}
		}
	}
	
	@Override
	public void run() {
		int state = 0;
		try {
			while (state > -1
					&& !selectedItems.isEmpty()) {
				// pendingItems will be filled with the contents of the selected folders
				processing = true;
				if (processNext(selectedItems)==2 && mode==0) {
					FileItem file = current.source;
					if (file.isDirectory() && file.getLocation().writable && !file.deleteContents()) {
						FileManagerActivity.showMessage(FileManagerActivity.instance.getString(R.string.delFail, file.getPath()));
					}
				}
				// Clearing processing before the pending loop stops nested folders from recounting
				// and rechecking space.
				processing = false;
				state = 0;
				while (state > -1
						&& !pendingItems.isEmpty()) {
					state = processNext(pendingItems);
				}
			}
		} catch (Exception ex) {
			// On failure the title shows the exception, and the folder reload and media rescan are
			// skipped.
			if (progress != null) {
				progress.setTitle(ex.toString());
				progress.notifyFinished();
			}
			FileManagerActivity.showError(ex);
			synchronized (this) {
				notify();
			}
			return;
		}
		if (progress != null) {
			progress.notifyFinished();
		}
		for (FileItem file : changedFolders) {
			FileManagerActivity.reloadTile(file, 0);
		}
		changedFolders.clear();
		if (!changedNames.isEmpty()) {
			FileManagerActivity.instance.scanFiles(changedNames);
		}
		synchronized (this) {
			notify();
		}
	}

	/**
	 * Registers the progress with the task queue before starting the thread
	 */
	@Override
	public synchronized void start()
	{
		// The progress is created and queued before the thread starts, so the queue holds it from
		// the beginning.
		TransferProgress task = getProgress();
		if (task!=null) {
			TaskQueue.addTask(task);
		}
		super.start();
	}
}
