/*
 * Wraps an input stream, forwarding each call and adding the bytes each read returns to a
 * TransferProgress. Every read first checks the progress's active flag; once it is off, the
 * wrapped stream is closed and end of stream is returned, so a stopped transfer ends at its next
 * read.
 */
package com.mirivo.touch.io;

import java.io.IOException;
import java.io.InputStream;

public class ProgressInputStream extends InputStream {
	private InputStream input;
	private TransferProgress progress;
	
	public ProgressInputStream(InputStream input, TransferProgress progress){
		this.input=input;
		this.progress=progress;
	}
	
	@Override
	public int available() throws IOException {
		return this.input.available();
	}
	
	@Override
	public void close() throws IOException {
		this.input.close();
	}
	
	@Override
	public void mark(int readlimit){
		this.input.mark(readlimit);
	}
	
	@Override
	public boolean markSupported(){
		return this.input.markSupported();
	}
	
	@Override
	public int read() throws IOException {
		int r;
		
		if(this.progress.active){
			// one byte per call that returns a byte
			r=this.input.read();
			if(r>=0)
				this.progress.addProgress(1L);
		}else{
			this.input.close();
			r=-1;
		}
		
		return r;
	}
	
	@Override
	public int read(byte[] b) throws IOException {
		int n;
		
		if(this.progress.active){
			n=this.input.read(b);
			// End of stream and empty reads add nothing.
			if(n>0)
				this.progress.addProgress(n);
		}else{
			this.input.close();
			n=-1;
		}
		
		return n;
	}
	
	@Override
	public int read(byte[] b, int start, int length) throws IOException {
		int n;
		
		if(this.progress.active){
			n=this.input.read(b,start,length);
			if(n>0)
				this.progress.addProgress(n);
		}else{
			this.input.close();
			n=-1;
		}
		
		return n;
	}
	
	@Override
	public synchronized void reset() throws IOException {
		this.input.reset();
	}
	
	@Override
	public long skip(long n) throws IOException {
		// Skipped bytes are not counted as progress.
		return this.input.skip(n);
	}
}
