/*
 * Wraps an input stream in a DataInputStream and adds every counted read to a static total shared
 * by all instances. The sum of this total and the static write total of ByteLimitOutputStream is
 * checked against AppSettings.limit. When that sum first reaches a positive limit, the shared
 * FileTransfer.limitReached flag is set, the wrapped stream is closed and FileServerDialog is told
 * to post the limit notice.
 */
package com.mirivo.fileserver;

import com.mirivo.touch.AppSettings;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

class ByteLimitInputStream extends InputStream {
	/**
	 * Static, so it sums reads over every connection; this class never resets it.
	 */
	static long bytesRead = 0;
	private DataInputStream input;	
	
	ByteLimitInputStream(InputStream s) {
		input = new DataInputStream(s); 
	}

	/**
	 * A limit of 0 or less turns the check off. Example: limit 1000, bytesRead 990, bytesWritten
	 * 6; readInt adds 4, the sum reaches 1000 and the limit fires. While limitReached stays set,
	 * later calls only add to the count.
	 */
	private void countBytes(int n) {
		bytesRead += n;

		if (!FileTransfer.limitReached && AppSettings.instance.limit > 0 && (bytesRead + ByteLimitOutputStream.bytesWritten) >= AppSettings.instance.limit) {
			FileTransfer.limitReached = true;
			
			try {
				input.close();
			} catch (IOException e) {	}
			
			FileServerDialog.postTransferLimit();
		}
	}

	public int readInt() throws IOException {
		countBytes(4);
		return input.readInt();
	}

	@Override
	public int available() throws IOException {
		return input.available();
	}

	public long readLong() throws IOException {
	  	countBytes(8);
		return input.readLong();
	}

	@Override
	public void close() throws IOException {
		input.close();
	}

	@Override
	public void mark(int readLimit) {
		input.mark(readLimit);
	}

	@Override
	public boolean markSupported() {
		return input.markSupported();
	}

	@Override
	public int read() throws IOException {
		countBytes(1);		
		return input.read();
	}

	@Override
	public int read(byte[] b) throws IOException {
		int n = input.read(b);
	  	// A result of -1 at end of stream, or 0, adds nothing to the count.
	  	if (n > 0) countBytes(n);
		return n;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {		
		int n = input.read(b, off, len);
	  	if (n > 0) countBytes(n);		
		return n;
	}

	@Override
	public synchronized void reset() throws IOException {
		input.reset();
	}

	@Override
	public long skip(long n) throws IOException {
		return input.skip(n);
	}	
}
