/*
 * Music tile that shows one fixed icon decoded from a drawable resource and inflates the standard
 * file view the first time its info is filled in.
 */
package com.mirivo.touch.board;

import com.mirivo.touch.R;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.mirivo.touch.FileManagerActivity;

public class MusicItem extends LoadableThumbnail {

	public MusicItem(com.mirivo.touch.files.FileItem f) {
		super(f);
	}

	@Override
	protected Bitmap loadBitmap() {
        // The decoded icon is kept in bitmap, so decoding runs again only after recycle(0) clears
        // it.
        if(bitmap == null) {
        	bitmap = BitmapFactory.decodeResource(FileManagerActivity.instance.getResources(), R.drawable.music);
        }
        return bitmap;
	}

	@Override
	public void updateInfo() {
		if(view == null)
			view = FileManagerActivity.inflateLayout(R.layout.file_view);
		super.updateInfo();
	}
}
