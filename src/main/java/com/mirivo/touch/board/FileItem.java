/*
 * Base of a grid tile that pairs a file entry with a lazily built view, a bitmap and a selected
 * flag, and routes most view changes through a shared MessageHandler. Subclasses supply loadBitmap
 * and build the view before updateInfo fills in the name, size and icon. Turning selection on
 * takes effect at once, while clearing it is queued; recycle drops the bitmap and queues a reload.
 */
package com.mirivo.touch.board;

import com.mirivo.touch.R;
import android.graphics.Bitmap;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirivo.touch.AppSettings;
import com.mirivo.touch.FileManagerActivity;

public abstract class FileItem {

	public View view;
	/**
	 * Volatile so that a bitmap written on one thread is seen by threads that read it later.
	 */
	public volatile Bitmap bitmap;
	int position;
	public FileAdapter adapter;
	protected FolderThumbnail parent;
	public com.mirivo.touch.files.FileItem file;
	private boolean selected = false;
	/**
	 * Created when the class is initialised, so its Handler posts to the Looper of the thread that
	 * first loads FileItem.
	 */
	static MessageHandler handler = new MessageHandler();
	
	public FileItem(com.mirivo.touch.files.FileItem file) {
		this.file = file;
	}

	public void updateLayout() {
		if(view != null) {
			// Small or missing bitmaps let the whole tile wrap its content. Larger ones get a
			// square icon two-sided at columnWidth minus 8, so a 120-pixel column gives a 112 by
			// 112 icon.
			if(bitmap == null || bitmap.getHeight() <= 98) {
				view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
				view.requestLayout();
			} else {
	            ImageView icon = getIconView();
	            int width = AppSettings.instance.columnWidth - 8;
	            ViewGroup.LayoutParams layout = icon.getLayoutParams();
	            layout.height = width;
	            layout.width  = width;
	            layout = view.getLayoutParams();
	            layout.height = ViewGroup.LayoutParams.WRAP_CONTENT;
	            icon.requestLayout();
			}
		}		
	}
	
	public void recycle(int level) {
		// Only level 0 frees the bitmap. If a view exists, a reload is queued, and the reload
		// calls loadBitmap again through updateIcon.
		if(level == 0) {
	        bitmap = null;
			if(view != null)
				handler.sendLoaded(this);
		}
	}

	public void setParent(FolderThumbnail parent) {
		this.parent = parent;
	}

	public void setName(String name) {
		if(view != null) {
			TextView label = (TextView)view.findViewById(R.id.name);
			label.setText(name);
		}
	}

	public void setSelected(boolean state) {
		// Acts only on a real change, so repeated calls with the same state neither redraw nor
		// notify the adapter.
		if(selected != state) {
			selected = state;
			if(view != null) {
				if(state)
					showSelected();
				else
					showUnselected();
			}
		}
	}

	protected abstract Bitmap loadBitmap();

	public void showSelection(boolean state) {
		// Changes only the look: true always shows the selected background, and false restores the
		// normal one only when the tile is not actually selected.
		if(state)
			showSelected();
		else if(!selected)
			showUnselected();
	}

	void updateIcon() {
		Bitmap image = loadBitmap();
		if(image != null) {
			ImageView icon = getIconView();
			icon.setImageBitmap(image);
		}
	}

	protected void showSelected() {
		// Runs synchronously and needs a view and a non-null adapter, unlike showUnselected, which
		// is queued.
		view.setBackgroundResource(R.color.file_selected_backg);
		adapter.notifyDataSetChanged();
	}

	protected void showUnselected() {
		handler.sendSelectBackground(this);
	}

	@Override
	public boolean equals(Object o) {
		// Two tiles are equal when they wrap equal file entries, whatever their views or bitmaps.
		FileItem item = (FileItem)o;
		return file.equals(item.file);
	}

	public boolean getSelected() {
		return selected;
	}

	public ImageView getIconView() {
		return (ImageView)view.findViewById(R.id.icon);
	}
	
	public void updateInfo() {
		// Needs view to be set already: the size label is read without a null check. A size of 0
		// or less leaves whatever text the label already holds.
		setName(file.getName());
		final long size = file.getSize();
		if(size > 0) {
			final TextView label = (TextView)view.findViewById(R.id.size);
			label.setText(Formatter.formatFileSize(FileManagerActivity.instance, size));
		}
		updateIcon();
	}
}
