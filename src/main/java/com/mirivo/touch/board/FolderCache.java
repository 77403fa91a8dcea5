/*
 * Thumbnail cache holding up to 100 tiles, where each tile it creates is a FolderThumbnail.
 */
package com.mirivo.touch.board;

public class FolderCache extends ThumbnailCache {
	
	public FolderCache() {
		super(100);
	}
	
	@Override
	public FileItem create(com.mirivo.touch.files.FileItem file) {
		return new FolderThumbnail(file);
	}
	
}
