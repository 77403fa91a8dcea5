/*
 * Holds one row of the server list: the FileItem, whether the row is enabled (true when created)
 * and the TextView showing its name. The TextView is transient and is set by the adapter.
 */
package com.mirivo.touch.ui;

import com.mirivo.touch.R;
import android.os.Environment;
import android.widget.TextView;

import com.mirivo.touch.StorageReceiver;
import com.mirivo.touch.files.FileItem;

import java.io.Serializable;

public class ServerEntry implements Serializable {

	public FileItem file;
	public transient TextView label;
	public boolean checked;

	public ServerEntry(FileItem loc) {
		file = loc;
		checked = true;
	}

	/**
	 * Type codes not listed fall to the default, where a type below the number of storage roots
	 * gets the SD icon and any other type keeps the plain folder icon. A folder named DCIM gets
	 * the image icon whatever its type.
	 */
	public static int iconFor(FileItem file) {
		int res = R.drawable.folder;
		switch (file.getType()) {
			case 8:
				res = R.drawable.folder_sd;
				break;
			case 9:
				res = R.drawable.folder_ph;
				break;
			case 21:
			case 24:
			case 25:
			case 28:
			case 29:
				res = R.drawable.folder_net;
				break;
			case 23:
				res = R.drawable.folder_dropbox;
				break;
			case 26:
				res = R.drawable.folder_face;
				break;
			case 27:
				res = R.drawable.folder_drive;
				break;
			default:
				if (file.getType() < StorageReceiver.roots.size())
					res = R.drawable.folder_sd;
		}
		if (file.getName().equals(Environment.DIRECTORY_DCIM)) {
			return R.drawable.folder_img;
		}
		return res;
	}

	public boolean equals(Object o) {
		// Two entries are equal when their files' locations are equal.
		return file.getLocation().equals(((ServerEntry)o).file.getLocation());
	}
}
