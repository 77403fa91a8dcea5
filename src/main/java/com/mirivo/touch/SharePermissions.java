package com.mirivo.touch;

import com.mirivo.touch.files.FileItem;
import com.mirivo.touch.files.LocalFile;
import com.mirivo.touch.storage.SafFile;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class SharePermissions implements Serializable
{
	public ArrayList<FileItem> files = new ArrayList<FileItem>();
	private HashMap<String, Boolean> readOnly = new HashMap<String, Boolean>();

	SharePermissions() {
	}

	/**
	 * File system path of a shared item, the form the file server checks.
	 */
	public static String fullPath(FileItem file) {
		return file instanceof SafFile ? ((SafFile) file).getLocalPath() : ((LocalFile) file).getFile().getAbsolutePath();
	}

	public void removeFile(FileItem file) {
		readOnly.remove(fullPath(file));
		files.remove(file);
	}

	public void setReadOnly(FileItem file, boolean isChecked) {
		readOnly.put(fullPath(file), isChecked);
	}

	// Answers true where clients may NOT write: read-only shares (the default) and paths outside every share.
	public boolean isReadOnly(String fullPath) {
		for (FileItem f : files)
			if (fullPath(f).equals(fullPath)) {
				Boolean ro = readOnly.get(fullPath);
				return ro == null || ro.booleanValue();
			}
		for (FileItem f : files)
			if (fullPath.startsWith(fullPath(f) + "/")) {
				Boolean ro = readOnly.get(fullPath(f));
				return ro == null || ro.booleanValue();
			}
		return true;
	}
}
