/*
 * Builds a folder tile bitmap: the folder icon first, then up to four child thumbnails painted
 * over it in a 2x2 grid on a canvas the tile keeps. loadBitmap either borrows the bitmap of an
 * equal tile from the other panel's cache, or creates its own bitmap and starts a low-priority
 * thread running loadChildren. Each child gets this tile through setParent and calls onChildLoaded
 * once its image is ready; that repaints the child's cell and asks the handler for a refresh.
 * Selecting the tile starts a background thread that refreshes the folder's byte total.
 */
package com.mirivo.touch.board;

import com.mirivo.touch.R;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.mirivo.touch.FileManagerActivity;
import com.mirivo.touch.ui.ServerEntry;

import java.util.ArrayList;
import java.util.List;

public class FolderThumbnail extends FileItem {
	
	/**
	 * Shared by all instances; set together on the first loadBitmap, where cellSize is half of
	 * gridSize.
	 */
	private static int gridSize, cellSize;
	
	static Paint strokePaint;
	static {
		strokePaint = new Paint();
		strokePaint.setStrokeWidth(3.0f);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setColor(Color.BLUE);
	}
	
	private Thread loaderThread, backgroundThread;
	private ArrayList<FileItem> children;
	/**
	 * Holds the size of the preview list, which decides between a single centered image (1) and
	 * the grid layout.
	 */
	private volatile int pendingLoads;
	private Canvas canvas;
	
	public FolderThumbnail(com.mirivo.touch.files.FileItem file) {
		super(file);
	}
	
	@Override
	public void updateLayout() {
		
	}
	
	/**
	 * Draws child i onto the shared canvas, and any exception leaves the canvas as it was. For
	 * example, indexOf returns -1 for an unknown child, so get throws. With one preview item and
	 * gridSize 96, a 40-px child (40*3=120 ≥ 96) is stretched to 96x96. A 24x24 child is tripled
	 * to 72x72 and drawn at ((96-72)/2, 12).
	 */
	private void drawCell(int i) {
		try {
			FileItem item = children.get(i);
			Bitmap childBitmap = item.loadBitmap();
			if (pendingLoads == 1) {
				if (childBitmap.getWidth() * 3 >= gridSize) {
					childBitmap = Bitmap.createScaledBitmap(childBitmap, gridSize, gridSize, true);
					canvas.drawBitmap(childBitmap, 0, 0, strokePaint);
				} else {
					Bitmap scaled = Bitmap.createScaledBitmap(childBitmap, childBitmap.getWidth() * 3, childBitmap.getHeight() * 3, true);
					int top;
					if (scaled.getHeight() > gridSize) top = 0; else top = (gridSize - scaled.getHeight()) / 2;
					canvas.drawBitmap(scaled, (gridSize - scaled.getWidth()) / 2, top, strokePaint);
				}
			} else {
				// Cells 0 to 3 go left-top, right-top, left-bottom and right-bottom. A higher
				// index draws no image, but the grid lines are still redrawn.
				Bitmap scaled = Bitmap.createScaledBitmap(childBitmap, cellSize, cellSize, true);
				switch (i) {
					case 0:
						canvas.drawBitmap(scaled, 0, 0, strokePaint);
						break;
					case 1:
						canvas.drawBitmap(scaled, cellSize, 0, strokePaint);
						break;
					case 2:
						canvas.drawBitmap(scaled, 0, cellSize, strokePaint);
						break;
					case 3:
						canvas.drawBitmap(scaled, cellSize, cellSize, strokePaint);
						break;
				}
				drawGrid();
			}
		} catch (Exception e) {
		}
	}
	
	void onChildLoaded(FileItem item) {
		int index = children.indexOf(item);
		drawCell(index);
		handler.sendRefresh(this);
	}
	
	private void loadChildren() {
		// Stops an earlier loader that is still running. Its loop checks the interrupt flag and
		// stops adding children.
		if (loaderThread != null && loaderThread.isAlive()) loaderThread.interrupt();
		loaderThread = Thread.currentThread();
		pendingLoads = 0;
		try {
			// A null list leaves the tile with the folder icon only.
			List<com.mirivo.touch.files.FileItem> list = file.getPreviewItems();
			if (list != null) {
				pendingLoads = list.size();
				FileItem item;
				for (com.mirivo.touch.files.FileItem entry : list) {
					// A newer loader has interrupted this one, which then adds no more children.
					if (Thread.currentThread().isInterrupted()) break;
					// Children come from the list adapter's image cache and are stored there.
					// setParent then either reports an image that is already loaded or queues a
					// load.
					item = FileManagerActivity.listAdapter.imageCache.obtain(entry, true);
					children.add(item);
					item.setParent(this);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void drawGrid() {
		canvas.drawRect(0, 0, gridSize, gridSize, strokePaint);
		canvas.drawLine(cellSize, 0, cellSize, gridSize, strokePaint);
		canvas.drawLine(0, cellSize, gridSize, cellSize, strokePaint);
	}
	
	private void drawFolderIcon() {
		Bitmap folderIcon = BitmapFactory.decodeResource(FileManagerActivity.instance.getResources(), ServerEntry.iconFor(file));
		if (gridSize != folderIcon.getWidth()) {
			folderIcon = Bitmap.createScaledBitmap(folderIcon, gridSize, gridSize, true);
		}
		canvas.drawBitmap(folderIcon, 0, 0, strokePaint);
	}
	
	@Override
	public void recycle(int loadType) {
		switch (loadType) {
			case 0:
				if (children != null) {
					children.clear();
					canvas.drawColor(Color.BLACK);
					drawFolderIcon();
					if (file.getLocation().visible) loadChildren();
				} else if (parent != null) {
					parent.recycle(loadType);
					parent = null;
				}
				handler.sendNotify(this);
				break;
			case 1:
				try {
					file.size = file.getTotals().bytes;
					handler.sendUpdateInfo(this);
				} catch (Exception e) {
				}
				break;
			default:
				break;
		}
	}
	
	@Override
	public void setSelected(boolean value) {
		super.setSelected(value);
		// The null check keeps a second totals thread from starting while one is running. The
		// thread clears the field when it finishes.
		if (value && backgroundThread == null) {
			backgroundThread = new Thread() {
				public void run() {
					recycle(1);
					backgroundThread = null;
				}
			};
			backgroundThread.start();
		}
	}

	@Override
	protected Bitmap loadBitmap() {
		if (bitmap == null) {
			// Looks for an equal tile in the other panel's cache. If one is found, both tiles
			// share its file and bitmap instead of drawing a second one.
			if (FileManagerActivity.leftPanel.adapter == adapter) parent = (FolderThumbnail) FileManagerActivity.rightPanel.adapter.imageCache.find(file);
			else parent = (FolderThumbnail) FileManagerActivity.leftPanel.adapter.imageCache.find(file);
			if (parent == null) {
				if (children == null) {
					children = new ArrayList<FileItem>(4);
					// gridSize below 48 means it is not set yet. The first tile reads it from the
					// column-width dimension.
					if (gridSize < 48) {
						gridSize = FileManagerActivity.instance.getResources().getDimensionPixelSize(R.dimen.columnWidth);
						cellSize = gridSize / 2;
					}
					bitmap = Bitmap.createBitmap(gridSize, gridSize, Bitmap.Config.ARGB_8888);
					canvas = new Canvas(bitmap);
					drawFolderIcon();
					if (file.getLocation().visible) {
						Thread thread = new Thread() {
							public void run() {
								loadChildren();
							}
						};
						thread.setPriority(Thread.MIN_PRIORITY);
						thread.start();
					}
				}
			} else {
				parent.parent = this;
				file = parent.file;
				bitmap = parent.bitmap;
			}
		}
		return bitmap;
	}
	
	@Override
	protected void showSelected() {
		view.setBackgroundResource(R.drawable.folder_select_backg);
		adapter.notifyDataSetChanged();
	}
	
	@Override
	protected void showUnselected() {
		handler.sendClear(this);
	}
	
	@Override
	public void updateInfo() {
		if (view == null) view = FileManagerActivity.inflateLayout(R.layout.folder_view);
		super.updateInfo();
	}
	
}
