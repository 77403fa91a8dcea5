/*
 * Base for tiles whose image is fetched from the file itself through its location's thumbnail
 * queue. The volatile loaded flag is shared between the queue worker that runs loadThumbnail and
 * the code that reads the tile.
 */
package com.mirivo.touch.board;

import com.mirivo.touch.R;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import com.dropbox.core.v2.files.ThumbnailErrorException;
import com.mirivo.touch.FileManagerActivity;
import com.mirivo.touch.files.Location;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Date;

public abstract class LoadableThumbnail extends FileItem {
	
	protected volatile boolean loaded;
	
	public LoadableThumbnail(com.mirivo.touch.files.FileItem file) {
		super(file);
		loaded = false;
	}
	
	@Override
	public void recycle(int loadType) {
		super.recycle(loadType);
		// Type 0 forgets the loaded image and queues the tile again, whether or not the location
		// is visible.
		if (loadType == 0) {
			loaded = false;
			Location location = file.getLocation();
			location.getThumbnailQueue().enqueue(this);
		}
	}
	
	@Override
	public void setParent(FolderThumbnail parent) {
		this.parent = parent;
		// An image that is already loaded is reported at once. Otherwise loadThumbnail reports it
		// later through parent.
		if (loaded) parent.onChildLoaded(this);
		else requestLoad();
	}
	
	@Override
	public void updateInfo() {
		view.setBackgroundResource(R.drawable.file_background);
		View timeView = view.findViewById(R.id.time);
		if (timeView != null) ((TextView)timeView).setText(FileManagerActivity.dateFormat.format(new Date(file.getModified())));
		super.updateInfo();
	}
	
	public final void loadThumbnail() throws ThumbnailErrorException, IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
		if (!loaded) {
			Bitmap thumbnail = file.getThumbnail();
			// This is set even when getThumbnail returns null, so a missing thumbnail is not
			// fetched again until recycle(0). An exception thrown by getThumbnail leaves loaded
			// false.
			loaded = true;
			if (thumbnail != null) {
				bitmap = thumbnail;
				if (view != null) handler.sendUpdate(this);
				if (parent != null) parent.onChildLoaded(this); 
				// NOTE else defer to setParent( <- requestLoad())
			}
		}
	}
	
	protected final void requestLoad() {
		if (file.getLocation().visible && !loaded) file.getLocation().getThumbnailQueue().enqueue(this);
	}
	
}
