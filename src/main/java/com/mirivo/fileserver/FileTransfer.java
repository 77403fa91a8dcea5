/*
 * Sends local file headers, file contents, directory listings and thumbnails to a remote Session
 * over a ByteLimitOutputStream, and applies incoming saves, copies and deletes to local storage.
 * Listing methods wrap a path in LocalFile or LocalDirectory nodes, record the list on the session
 * with setItems, then write an int count followed by one header per entry. Copy and delete first
 * copy the session's FileFlags into each node's Location (writable, hidden) and then act on the
 * node. One static CopyTask is reused by every copy call.
 */
package com.mirivo.fileserver;

import android.graphics.Bitmap;

import com.mirivo.touch.AppSettings;
import com.mirivo.touch.FileManagerActivity;
import com.mirivo.touch.files.FileItem;
import com.mirivo.touch.files.Location;
import com.mirivo.touch.files.LocalDirectory;
import com.mirivo.touch.files.LocalFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public final class FileTransfer {
	/**
	 * Shared by every call to copy, which sets its mode to 1 before each transfer.
	 */
	static CopyTask copyTask = new CopyTask();
	
	public static boolean limitReached;
	
	public static void resetLimit() {
		limitReached = false;
	}
	
	private static void writeNode(FileItem node, ByteLimitOutputStream out) throws IOException {
		// Every item passed here must be a LocalFile or a subclass such as LocalDirectory,
		// otherwise the cast throws ClassCastException.
		writeFileHeader(((LocalFile)node).getFile(), out);
	}
		
	// path terminated by a newline ('/' marks directories), then size and modification time
	public static void writeFileHeader(File file, ByteLimitOutputStream out) throws IOException {
		out.write(file.getPath().getBytes("UTF-8"));
		if (file.isDirectory())
			out.write('/');
		out.write('\n');
		// Both values go out as 8-byte longs; lastModified is milliseconds since the epoch and is
		// 0 when the file does not exist.
		out.writeLong(file.length());
		out.writeLong(file.lastModified());
	}
	
	public static void writeFileContent(File file, ByteLimitOutputStream out, long offset) throws IOException {
		// The full length is sent even when offset is positive, so a 1000-byte file with offset
		// 400 sends 1000 followed by the last 600 bytes.
		out.writeLong(file.length());
		FileInputStream in = new FileInputStream(file);
		if (offset>0)
			in.skip(offset);
		byte[] data = new byte[90000];
		int c;
		// Copies in chunks of up to 90000 bytes until read returns -1 at end of file.
		while((c = in.read(data))>-1) {
			out.write(data, 0, c);
		}
		in.close();
	}

	public static void copy(File source, String targetPath, FileFlags flags) throws Exception {
		File toFile = new File(targetPath);
		FileItem sourceNode, targetNode;
		// A source directory always maps to a directory target; a source file copied onto an
		// existing directory targets that directory, otherwise targetPath is the destination file
		// itself.
		if (source.isDirectory()) {
			sourceNode = new LocalDirectory(source.getAbsolutePath(), (LocalDirectory) null);
			targetNode = new LocalDirectory(targetPath, (LocalDirectory) null);
		} else {
			sourceNode = new LocalFile(source.getAbsolutePath(), null);
			if (toFile.isDirectory())
				targetNode = new LocalDirectory(targetPath, (LocalDirectory) null);
			else
				targetNode = new LocalFile(targetPath, null);				
		}
		
		Location location = sourceNode.getLocation();
		location.writable = flags.allFiles;
		location.hidden = flags.hiddenFiles;
		
		location = targetNode.getLocation();
		location.writable = flags.allFiles;
		location.hidden = flags.hiddenFiles;
		copyTask.setMode(1);
		copyTask.transferItem(sourceNode, targetNode);
	}
	
	public static void writePreviewItems(String path, ByteLimitOutputStream out) throws IOException {		
		LocalDirectory dir = new LocalDirectory(path, (LocalDirectory) null);
		ArrayList<FileItem> list = dir.samplePreviewItems();
		
		int count = list.size();
		out.write(count);
		for (int i=0; i<count; i++)
			writeNode(list.get(i), out);
	}
	
	public static void writePath(String path, ByteLimitOutputStream out, Session session) throws IOException {
		// A one-character path means the share root, so the shared items from SharePermissions are
		// listed instead of a directory's children.
		if (path.length()==1) {
			ArrayList<FileItem> list = AppSettings.instance.transfer.files; 
			session.setItems(list);
			int count = list.size();
			out.writeInt(count);
			for (int i=0; i<count; i++)
				writeNode(list.get(i), out);
		} else
			writeChildren(path, out, session);
	}
	
	public static void saveStream(String path, InputStream in, long length, boolean append) throws IOException {
		File f = new File(path);
		// Missing parent directories are created before the file is opened; with append true, new
		// bytes go after the existing content.
		f.getParentFile().mkdirs();
		FileOutputStream fout = new FileOutputStream(f, append);
		long total = 0;
		int count;
		byte data[] = new byte[90000];		
		// Stops once length bytes have been counted or the stream ends; a read of 0 bytes loops
		// again.
		while (total<length) {
			count = in.read(data);
			if (count>0) {
				total += count;
				fout.write(data, 0, count);
			} else if (count<0)
				break;
		}
		fout.close();
	}
	
	/**
	 * Returns false for read-only share paths and on any exception, true for a path that no longer
	 * exists; whole removes the item itself, otherwise only its contents.
	 */
	public static boolean delete(String path, Session session, boolean whole) {
		if (AppSettings.instance.transfer.isReadOnly(path))
			return false;
		File f = new File(path);
		if (!f.exists())
			return true;		
		LocalFile node;
		if (f.isDirectory()) {
			node = new LocalDirectory(path, (LocalDirectory) null);
			node.getLocation().writable = session.flags.allFiles;
			node.getLocation().hidden = session.flags.hiddenFiles;
		} else
			node = new LocalFile(path, null);
		try {
			if (whole)
				return node.delete();
			else
				return node.deleteContents();
		} catch (Exception e) {
		}
		return false;		
	}
	
	public static void writeThumbnail(String path, ByteLimitOutputStream out) {
		LocalFile file = new LocalFile(path, null);
		// Prefers the bitmap already in the list adapter's cache and generates one only on a miss;
		// when neither exists nothing is written.
		Bitmap bmp = FileManagerActivity.listAdapter.imageCache.getBitmap(file);
		if (bmp==null)
			bmp = file.getThumbnail();
		if (bmp!=null)
			bmp.compress(Bitmap.CompressFormat.PNG, 80, out);		
	}

	private static void writeChildren(String dir, ByteLimitOutputStream out, Session session) throws IOException {		
		LocalDirectory d = new LocalDirectory(dir, (LocalDirectory) null);
		d.getLocation().writable = session.flags.allFiles;
		ArrayList<FileItem> list = d.listChildren();
		int count = list.size();
		
		session.setItems(list);
		out.writeInt(count);
		for (int i=0; i<count; i++)
			writeNode(list.get(i), out);		
	}

}
