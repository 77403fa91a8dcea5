package com.mirivo.fileserver;

import com.mirivo.touch.FileManagerActivity;
import com.mirivo.touch.R;
import com.mirivo.touch.files.FileItem;
import com.mirivo.touch.io.FileOperationThread.FilePair;
import com.mirivo.touch.io.RecursiveTransferThread;

public class CopyTask extends RecursiveTransferThread {
	public CopyTask() {
		super(1);
	}

	private void process() throws Exception {
        if (worker != null && worker.isAlive())
            synchronized (worker) {
                try {
                    worker.wait();
                } catch (InterruptedException e) {
                	e.printStackTrace();
                }
            }
        worker = null;

		// Within the same location a directory is moved, not copied. Only when the move fails does
		// the recursive copy below run.
		if (current.source.isDirectory()) {
			// If the source location maps to the destination location,
			// maybe a move operation on the native system can be used

			if (current.source.getLocation().equals(current.target.getLocation())) {
				String basePath = current.source.getPath();
				// On success in mode 0, the old path is removed from the listing and the moved
				// item added.
				if (current.source.moveTo(current.target, mode == 1)) {
					if (mode == 0) {
						FileManagerActivity.removePath(basePath + '/');
						FileManagerActivity.dropFile(current.source);
					}
					return;
				}
			}

			// Prepare for a possibly recursive copy

			reportCounts(current.source, current.target);
			// The target folder is created only if absent, after its final name is resolved.
			if (!current.target.exists()) {
				current.target = resolveDestination(current.target);
				current.target.create();
			}
		} else {
            // Free space is checked only while processing is set.
            if (processing && current.target.getLocation().getFreeSpace() < current.source.size)
                throw new Exception(FileManagerActivity.instance.getString(R.string.noSpace,
                    current.target.getLocation().getTitle()));

            transfer(current.source, current.target);
        }
    }

	/**
	 * Transfers the selected file item into the desired destination
	 * @param source file to be copied
	 * @param target destination for the new file/folder
	 * @throws Exception
	 */
	
	public void transferItem(final FileItem source, final FileItem target) throws Exception {
	    // Runs process() and then run() on the calling thread. start() always throws, so the task
	    // never gets its own thread.
	    current = new FilePair(source, target);
		process();
		run();
	}
	
	public synchronized void start() {
		UnsupportedOperationException ex = new UnsupportedOperationException("Invalid usage");
		ex.printStackTrace();
		throw ex;
	}
}
