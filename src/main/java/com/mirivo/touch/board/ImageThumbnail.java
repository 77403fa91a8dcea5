/*
 * Image and other media tile that shows a resource placeholder, picked by file kind, until the
 * real thumbnail has been loaded through the queue.
 */
package com.mirivo.touch.board;

import com.mirivo.touch.R;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.mirivo.touch.FileManagerActivity;

public class ImageThumbnail extends LoadableThumbnail {
	
	public ImageThumbnail(com.mirivo.touch.files.FileItem file) {
		super(file);
	}
	
	@Override
	protected Bitmap loadBitmap() {
		if (bitmap == null) {
			if (file.getKind() == com.mirivo.touch.files.FileItem.KIND_IMAGE) bitmap = BitmapFactory.decodeResource(FileManagerActivity.instance.getResources(), R.drawable.image);
			else bitmap = BitmapFactory.decodeResource(FileManagerActivity.instance.getResources(), R.drawable.media);
		}
		// Each call queues a load while the thumbnail is still missing, and requestLoad skips this
		// unless the location is visible.
		if (!loaded) requestLoad();
		return bitmap;
	}
	
	@Override
	public void updateInfo() {
		if (view == null) {
			view = FileManagerActivity.inflateLayout(R.layout.img_view);
		}
		super.updateInfo();
	}
	
}
