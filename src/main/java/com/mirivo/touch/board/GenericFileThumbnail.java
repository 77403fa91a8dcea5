/*
 * Gives non-media files a fixed icon picked by extension, and lays out a file view that shows the
 * modification time.
 */
package com.mirivo.touch.board;

import com.mirivo.touch.R;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.TextView;

import com.mirivo.touch.FileManagerActivity;

import java.util.Date;

public class GenericFileThumbnail extends FileItem {

	public GenericFileThumbnail(com.mirivo.touch.files.FileItem file) {
		super(file);
	}
	
	@Override
	protected Bitmap loadBitmap() {
		if (bitmap == null) {
			int resId = 0;
			String extension = file.getExtension();
			// Matching is exact and case-sensitive on the string getExtension returns. Any other
			// extension leaves bitmap null, so the next call tries again and null is returned.
			if (extension.equals("html") || extension.equals("htm")) resId = R.drawable.html;
			else if (extension.equals("doc") || extension.equals("rtf") || extension.equals("pdf") || extension.equals("pps")) resId = R.drawable.doc;
			else if (extension.equals("zip") || extension.equals("rar") || extension.equals("gz")) resId = R.drawable.folder_tar;
			else if (extension.equals("txt")) resId = R.drawable.txt;
			else if (extension.equals("xls")) resId = R.drawable.sheet;
			else if (extension.equals("apk") || extension.equals("exe")) resId = R.drawable.gear;
			if (resId != 0) bitmap = BitmapFactory.decodeResource(FileManagerActivity.instance.getResources(), resId);
		}
		return bitmap;
	}
	
	@Override
	public void updateInfo() {
		// The view and its background are set up once. The time text is rewritten on every call.
		if (view == null) {
			view = FileManagerActivity.inflateLayout(R.layout.file_view);
			view.setBackgroundResource(R.drawable.file_background);
		}
		((TextView)view.findViewById(R.id.time)).setText(FileManagerActivity.dateFormat.format(new Date(file.getModified())));
		super.updateInfo();
	}
	
}
