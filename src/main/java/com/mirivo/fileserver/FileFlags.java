/*
 * Reads two flag bytes, hidden-files first and then all-files; each flag is true only when its
 * byte is exactly 1, so end of stream gives false.
 */
package com.mirivo.fileserver;

import java.io.IOException;
import java.io.InputStream;

public class FileFlags {
	public boolean allFiles = false;
	public boolean hiddenFiles = false;

	public FileFlags(InputStream reader) throws IOException {
		hiddenFiles = reader.read() == 1;
		allFiles = reader.read() == 1;
	}
	
	@Override
	public String toString() {
		return new StringBuilder(500)
			.append("AllFiles=").append(allFiles).append(" HiddenFiles=")
			.append(hiddenFiles)
			.toString();
	}
}
