package com.mirivo.touch;

import com.mirivo.touch.files.FileEntry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class SharePermissions implements Serializable
{
	public ArrayList<FileEntry> files = new ArrayList<FileEntry>();
	private HashMap<String, Boolean> readOnly = new HashMap<String, Boolean>();

	SharePermissions() {
	}

	public void removeFile(FileEntry file) {
		readOnly.remove(file.getFullPath());
		files.remove(file);
	}

	public void setReadOnly(FileEntry file, boolean isChecked) {
		readOnly.put(file.getFullPath(), isChecked);
	}

	public boolean canWrite(String fullPath) {
		for (FileEntry f : files)
			if (f.getFullPath().equals(fullPath)) {
				Boolean ro = readOnly.get(fullPath);
				return ro == null || ro.booleanValue();
			}
		for (FileEntry f : files)
			if (fullPath.startsWith(f.getFullPath())) {
				Boolean ro = readOnly.get(f.getFullPath());
				return ro == null || ro.booleanValue();
			}
		return true;
	}
}
