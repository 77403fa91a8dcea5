package com.mirivo.touch;

import com.mirivo.touch.files.FileItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class SharePermissions implements Serializable
{
	public ArrayList<FileItem> files = new ArrayList<FileItem>();
	private HashMap<String, Boolean> readOnly = new HashMap<String, Boolean>();

	SharePermissions() {
	}

	public void removeFile(FileItem file) {
		readOnly.remove(file.getPath());
		files.remove(file);
	}

	public void setReadOnly(FileItem file, boolean isChecked) {
		readOnly.put(file.getPath(), isChecked);
	}

	public boolean canWrite(String fullPath) {
		for (FileItem f : files)
			if (f.getPath().equals(fullPath)) {
				Boolean ro = readOnly.get(fullPath);
				return ro == null || !ro.booleanValue();
			}
		for (FileItem f : files)
			if (fullPath.startsWith(f.getPath())) {
				Boolean ro = readOnly.get(f.getPath());
				return ro == null || !ro.booleanValue();
			}
		return true;
	}
}
