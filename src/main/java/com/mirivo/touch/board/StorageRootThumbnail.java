/*
 * Storage-root tile that shows the name, the icon, and a free-space bar for mounted local roots.
 */
package com.mirivo.touch.board;

import com.mirivo.touch.R;
import android.os.StatFs;
import android.text.format.Formatter;
import android.view.View;

import com.mirivo.touch.FileManagerActivity;
import com.mirivo.touch.StorageReceiver;
import com.mirivo.touch.files.LocalFile;
import com.mirivo.touch.io.TextProgressBar;

public class StorageRootThumbnail extends FolderThumbnail {

	public StorageRootThumbnail(com.mirivo.touch.files.FileItem file) {
		super(file);
	}

	@Override
	public void updateInfo() {
		// A fresh view is inflated on each call, and super.updateInfo is not called.
		view = FileManagerActivity.inflateLayout(R.layout.root_view);
		setName(file.getName());
		updateIcon();
		if (file.getType() < StorageReceiver.roots.size()) {
			if (StorageReceiver.roots.contains(file.getLocation())) {
				StatFs statFs = new StatFs(((LocalFile)file).path);
				TextProgressBar progressBar = (TextProgressBar) view.findViewById(R.id.sizeBar);
				// The cast makes the multiplication run in long, so large volumes do not overflow
				// int. With 1000 blocks and 250 available, the bar shows 750 of 1000.
				progressBar.setText(Formatter.formatFileSize(FileManagerActivity.instance, statFs.getBlockSize() * (long)statFs.getAvailableBlocks())+" free");
				progressBar.setMax(statFs.getBlockCount());
				progressBar.setProgress(statFs.getBlockCount() - statFs.getAvailableBlocks());
				progressBar.setVisibility(View.VISIBLE);
			}
		}
	}
	
}
