/*
 * Mirror of ByteLimitInputStream for output: it wraps a DataOutputStream and adds each write to a
 * static bytesWritten total. It checks the sum with the shared read total against
 * AppSettings.limit, and on the first crossing it sets FileTransfer.limitReached, closes the
 * stream and posts the limit notice.
 */
package com.mirivo.fileserver;

import com.mirivo.touch.AppSettings;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class ByteLimitOutputStream extends OutputStream {
	private DataOutputStream out;	
	static long bytesWritten = 0;
		
	ByteLimitOutputStream(OutputStream os) {
		out = new DataOutputStream(os);
	}

	private void countBytes(int n) {
		bytesWritten += n;

		if (!FileTransfer.limitReached && AppSettings.instance.limit > 0 && (ByteLimitInputStream.bytesRead + bytesWritten) >= AppSettings.instance.limit) {
			FileTransfer.limitReached = true;			
			
			try {
				out.close();
			} catch (IOException e) {	}
			
			FileServerDialog.postTransferLimit();
		}
	}
	
	public void writeInt(int i) throws IOException {
		// The count is added after the write, so the write that crosses the limit has already gone
		// out.
		out.writeInt(i);
		countBytes(4);
	}

	public void writeLong(long l) throws IOException {
		out.writeLong(l);
		countBytes(8);
	}

	public void writeString(String s) throws IOException {
		out.writeUTF(s);
		// writeUTF writes a two-byte length before the encoded text. For example, "héllo" encodes
		// to 6 bytes, so 8 are counted.
		countBytes(2 + s.getBytes("UTF-8").length);
	}

	@Override
	public void close() throws IOException {
		out.close();
	}

	@Override
	public void flush() throws IOException {
		out.flush();
	}
	
	@Override
	public void write(int oneByte) throws IOException {
		out.write(oneByte);
		countBytes(1);
	}

	@Override
	public void write(byte[] buffer) throws IOException {
		out.write(buffer);
		countBytes(buffer.length);
	}

	@Override
	public void write(byte[] buffer, int offset, int count) throws IOException {		
		out.write(buffer, offset, count);
		countBytes(count);
	}	
}
