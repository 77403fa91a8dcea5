/*
 * Reads CR LF terminated lines from a client socket through a 4096-byte buffer and writes
 * responses through a ByteLimitOutputStream, so both directions count toward the transfer limit.
 * readPos and bufferEnd mark unread bytes; lines are not compacted, so the buffer fills across a
 * request until prepareNextRequest or copyStream resets both to zero. copyStream reuses the same
 * buffer as its copy buffer. Writes are dropped once HttpServer.running is false.
 */
package com.mirivo.fileserver;

import com.mirivo.touch.AppSettings;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.SocketException;

public class HttpConnection {
	Socket socket;	
	private ByteLimitInputStream input;
	private ByteLimitOutputStream output;
	private byte buffer[] = new byte[4096];
	private int readPos = 0, bufferEnd = 0;
	
	public HttpConnection(Socket socket, ByteLimitInputStream input) throws IOException {
		this.socket = socket;
		this.input = input;
		this.output = new ByteLimitOutputStream(socket.getOutputStream());
	}

	/**
	 * Returns null at end of stream and also for an empty line, which is how callers detect the
	 * end of the headers. Once bufferEnd reaches the buffer size, a zero-length read returns 0 and
	 * this also yields null.
	 */
	public String readLine() throws IOException {
		int end, length = buffer.length;
		
		if (readPos == bufferEnd) {		
			int bytesRead = input.read(buffer, readPos, length - bufferEnd); 
			if (bytesRead < 1) return null;
			bufferEnd += bytesRead;			
		}
		
		end = readPos;
		
		//find CR; a line whose CR LF has not arrived yet reads on
		while (end + 1 >= bufferEnd || buffer[end] != '\r') {
			if (end + 1 < bufferEnd) {
				end++;
				continue;
			}
			int bytesRead = input.read(buffer, bufferEnd, length - bufferEnd);
			if (bytesRead < 1) return null;
			bufferEnd += bytesRead;
		}
		
		if (end != bufferEnd) { //found
			int start = readPos;
			// Skips both the CR and the LF that follows it.
			readPos = end + 2;
						
			if (end == start) {
				return null;
			}
			
			try {							
				return new String(buffer, start, end - start, "UTF-8");
			} catch(UnsupportedEncodingException e) { }			
		} 
		
		return null;
	}
	
	/**
	 * A length of 0 copies to end of stream. Example: length 10000 with 4096-byte reads sends
	 * 4096, then 4096, then only 1808 before stopping. Any unread request bytes in the buffer are
	 * discarded by the reset below.
	 */
	public void copyStream(InputStream in, int start, int length) throws IOException {
		int bytesRead, totalRead = 0;
		bufferEnd = 0;
		readPos = 0;
		
		if (start > 0) {
			in.skip(start);
		}
		
		while ((bytesRead = in.read(buffer)) > -1) {						
			if (bytesRead > 0) {
				if (length > 0) {
					if ((totalRead + bytesRead) > length) {
						writeBytes(buffer, length - totalRead);
						break;
					} else {
						totalRead += bytesRead;
					}
				}
				
				writeBytes(buffer, bytesRead);		
			}
		}
		
		in.close();						
		output.flush();
	}

	public void writeText(StringBuilder s) throws IOException {
		if (HttpServer.running) {
			byte[] b = s.toString().getBytes("UTF-8");
			output.write(b);
			output.flush();
		}
	}

	/**
	 * Keep-alive is left unchanged on TLS sockets.
	 */
	public void setKeepAlive(boolean keepAlive) throws SocketException {
		if (!AppSettings.instance.ssl) {
			socket.setKeepAlive(keepAlive);
		}
	}

	public void writeBytes(byte[] bytes, int length) throws IOException {
		if (HttpServer.running)
			output.write(bytes, 0, length);
	}
		
	/**
	 * Returns true when the caller should stop serving this socket. If keep-alive is off, the
	 * connection is closed first. Otherwise the buffer is reset and pending output is flushed,
	 * ready for the next request line.
	 */
	public boolean prepareNextRequest() throws SocketException {
		boolean close = true;
		
		if (!socket.isClosed()) {
			if (socket.getKeepAlive()) {				
				bufferEnd = 0;
				readPos = 0;
				
				try {
					output.flush();
				} catch (IOException e) {					
					e.printStackTrace();
				}
				
				close = false;				
			} else {
				close();
			}
		}
		
		return close;
	}

	public void close() {
		try {
			input.close();			
			output.close();
			socket.close();
		} catch (IOException e) {			
			e.printStackTrace();
		}
	}

	public boolean isKeepAlive() throws SocketException {
		return socket.getKeepAlive();
	}
}
