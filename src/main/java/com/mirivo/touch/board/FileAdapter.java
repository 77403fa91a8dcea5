/*
 * Backs a grid of file tiles with an ArrayAdapter whose entries each own their view, and routes
 * add, rename and move requests through a Handler so they run on the thread that built the
 * adapter. Callers on any thread post through sendAdd, sendUpdate and sendMove, and handleMessage
 * then changes the list, re-sorts it by name or moves one tile in front of another. getView reads
 * entries shifted by offset and connects a tile's view to this adapter once, building the view
 * lazily and registering it with the thumbnail cache.
 */
package com.mirivo.touch.board;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.mirivo.touch.FileManagerActivity;
import com.mirivo.touch.view.LinearLayoutEx;

import java.util.Comparator;
import java.util.List;

public class FileAdapter extends ArrayAdapter<FileItem> implements Handler.Callback {

	public ThumbnailCache imageCache;
	/**
	 * Shift added to each position in getView; getView also lowers it so that the shifted index
	 * never passes the last entry.
	 */
	public int offset;
	private Handler handler = new Handler(this);
	private static Rect tempRect = new Rect();
	/**
	 * Set in init to an ItemComparator; sortItems uses it for every re-sort after an add.
	 */
	Comparator<FileItem> comparator;
	View.OnTouchListener touchListener;

	public static class MoveRequest {

		public MoveRequest(com.mirivo.touch.files.FileItem source, com.mirivo.touch.files.FileItem target) {
			this.source = source;
			this.target = target;
		}
		
		com.mirivo.touch.files.FileItem source;
		com.mirivo.touch.files.FileItem target;
	}

	/**
	 * Orders tiles by file name with String.compareTo, so the order is case-sensitive and tiles
	 * whose names differ only in case do not sort together.
	 */
	static class ItemComparator implements Comparator {

		public int compare(FileItem o1, FileItem o2) {
			return o1.file.getName().compareTo(o2.file.getName());
		}

		@Override
		public int compare(Object arg0, Object arg1) {
			return compare((FileItem)arg0, (FileItem)arg1);
		}
	}

    public FileAdapter(Context context, List<FileItem> files) {
    	super(context, 0, files);
    	init();
	}

    /**
     * The source is removed before the target's index is read, so it always lands just before the
     * target: in [A,B,C,D], moving A onto C gives [B,C,D], C is then at 1, and the result is
     * [B,A,C,D].
     */
    private void moveItem(FileItem source, FileItem target) {
    	remove(source);
    	insert(source, getPosition(target));
    }
    
	protected void init() {
		imageCache = new ThumbnailCache(600);
		comparator = new FileAdapter.ItemComparator();
	}

	public void setTouchListener(View.OnTouchListener listener) {
		touchListener = listener;
	}
	
	public void addItem(com.mirivo.touch.files.FileItem file) {
		add(imageCache.obtain(file, false));
	}

	public void sendMove(MoveRequest message) {
		handler.sendMessage(Message.obtain(handler, 3, message));
	}

	public void sortItems() {
		sort(comparator);
	}

	public void removeItem(com.mirivo.touch.files.FileItem item) {
		int n = getCount();
		// Scans from the end and removes only the first matching tile found there, so a duplicate
		// nearer the start stays in the list.
		while(--n >= 0) {
			FileItem file = getItem(n);	
			if(file != null && file.file.equals(item)) {
				remove(file);
				break;
			}
		}
	}

	public FileItem findItem(com.mirivo.touch.files.FileItem file) {
		for(int i = 0; i < getCount(); i++) {
			FileItem item = getItem(i);
			if(item.file.equals(file))
				return item;
		}
		return null;
	}

	public void updateAll() {
		int n = getCount();
		while(--n >= 0)
			getItem(n).updateLayout();
	}

	@Override
	public void clear() {
		// Each tile is deselected before it is removed, so it leaves the list with its selected
		// flag cleared.
		while(!isEmpty()) {
			FileItem item = getItem(0);
			item.setSelected(false);
			remove(item);
		}
		LinearLayoutEx.resetMaxHeight();			
	}

	public void deselectAll() {
		for(int i = 0; i < getCount(); i++)
			getItem(i).setSelected(false);
	}

	public void sendAdd(com.mirivo.touch.files.FileItem file) {
		handler.sendMessage(Message.obtain(handler, 2, file));
	}

	/**
	 * Returns false and queues nothing when no tile wraps the file; the rename itself happens
	 * later in handleMessage.
	 */
	public boolean sendUpdate(com.mirivo.touch.files.FileItem file) {
		FileItem item = findItem(file);
		boolean updated = item != null;
		if(updated)
			handler.sendMessage(Message.obtain(handler, 1, item));
		return updated;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int last = getCount() - 1;
		// Clamps the shifted index: with 10 items (last 9), offset 5 and position 6, 11 > 9, so
		// offset becomes 3 and item 9 is returned.
		if(offset + position > last)
			offset = last - position;
		FileItem item = getItem(offset + position);
		// Setup runs once per adapter. A tile last shown by another adapter is re-tagged and gets
		// this adapter's listeners, and a view that already exists is reused rather than rebuilt.
		if(item.adapter != this) {
			item.adapter = this;
			if(item.view == null) {
	        	// updateInfo must create the view here (MusicItem inflates it on first call); the
	        	// cache entry is added only when the view is first built.
	        	item.updateInfo();
       			item.view.setClickable(false);
       			item.view.setLongClickable(false);
	        	imageCache.addEntry(item);
			}
            item.view.setTag(item);
            item.view.setOnTouchListener(touchListener);
	        item.view.setOnDragListener(FileManagerActivity.dragHelper);
		}
		return item.view;
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Code 1 refreshes the name and clears selection, code 2 adds and re-sorts, and code 3
		// moves a tile; sendUpdate, sendAdd and sendMove post these codes.
		switch(msg.what) {
		case 1:
			FileItem item = (FileItem)msg.obj;
			item.setName(item.file.getName());
			item.setSelected(false);
			break;
		case 2:
			addItem((com.mirivo.touch.files.FileItem)msg.obj);
			sortItems();
			break;
		case 3: 
			MoveRequest message = (MoveRequest)msg.obj;
			FileItem source = findItem(message.source);
			FileItem target = findItem(message.target);
			// Either tile may be gone by now, e.g. after the grid changed folder.
			if(source != null && target != null)
				moveItem(source, target);
			// The media scan runs for every move request, even when neither tile was found in this
			// list.
			if(message.source.isMedia())
				FileManagerActivity.instance.scanFile(message.source.getPath());
			break;
		}
		return true;
	}
}
