package com.mirivo.touch.board;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.TextView;

import com.mirivo.touch.FileManagerActivity;
import com.mirivo.touch.res.BackgroundIds;
import com.mirivo.touch.DrawableIds;
import com.mirivo.touch.LayoutIds;
import com.mirivo.touch.ViewIds;

import java.util.Date;

/**
 * Shows a fixed icon picked by file extension; there is no per-file preview.
 */
public class GenericFileThumbnail extends FileEntry {

	public GenericFileThumbnail(com.mirivo.touch.files.FileItem file) {
		super(file);
	}
	
	@Override
	protected Bitmap loadBitmap() {
		if (bitmap == null) {
			int resId = 0;
			String extension = file.getExtension();
			// Matching is exact and case-sensitive. An unknown extension leaves resId 0, so bitmap
			// stays null and the lookup reruns on every call.
			if (extension.equals("html") || extension.equals("htm")) resId = DrawableIds.html;
			else if (extension.equals("doc") || extension.equals("rtf") || extension.equals("pdf") || extension.equals("pps")) resId = DrawableIds.doc;
			else if (extension.equals("zip") || extension.equals("rar") || extension.equals("gz")) resId = DrawableIds.folder_tar;
			else if (extension.equals("txt")) resId = DrawableIds.txt;
			else if (extension.equals("xls")) resId = DrawableIds.sheet;
			else if (extension.equals("apk") || extension.equals("exe")) resId = DrawableIds.gear;
			if (resId != 0) bitmap = BitmapFactory.decodeResource(FileManagerActivity.instance.getResources(), resId);
		}
		return bitmap;
	}
	
	@Override
	public void updateInfo() {
		if (view == null) {
			// The view is inflated once and reused, while the date text is refreshed on every
			// call.
			view = FileManagerActivity.inflateLayout(LayoutIds.file_view);
			view.setBackgroundResource(BackgroundIds.file_background);
		}
		((TextView)view.findViewById(ViewIds.time)).setText(FileManagerActivity.dateFormat.format(new Date(file.getModified())));
		super.updateInfo();
	}
	
}
