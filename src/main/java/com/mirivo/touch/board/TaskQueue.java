/*
 * Runs thumbnail loads one at a time on a single low-priority worker thread that starts on demand
 * and exits when the queue empties. The worker takes loads from the end of the queue, so the
 * newest request is served first.
 */
package com.mirivo.touch.board;

import java.util.Vector;

public class TaskQueue implements Runnable {

	private volatile Thread thread;
	private Vector<LoadableThumbnail> queue = new Vector<LoadableThumbnail>(40);

	public synchronized void remove(FileItem item) {
		queue.removeElement(item);
	}

	public synchronized void enqueue(LoadableThumbnail item) {
		int index = queue.indexOf(item);
		if(index > -1) {
			// A queued item is moved to the end only when at least three entries sit behind it:
			// with size 10, index 5 moves (10-5=5) but index 7 stays (3).
			if(queue.size() - index > 3) {
				queue.removeElement(item);
				queue.addElement(item);
			}
		} else {
			queue.addElement(item);
			// A new worker is started only when none is running; run clears the field under the
			// same lock before it exits.
			if(thread == null) {
				thread = new Thread(this);
				thread.setPriority(Thread.MIN_PRIORITY);
				thread.start();
			}
		}
	}

	@Override
	public void run() {
		while(true) {
			LoadableThumbnail item;
			// The check, the pick and the clearing of the field hold the lock of enqueue and remove.
			synchronized(this) {
				if(queue.isEmpty()) {
					thread = null;
					return;
				}
				item = queue.lastElement();
			}
			try {
				// Exceptions are swallowed so that one failed load does not stop the worker; the
				// item is still removed below.
				item.loadThumbnail();
			} catch(Exception e) {
			}
			queue.removeElement(item);
		}
	}
}
