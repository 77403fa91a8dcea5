/*
 * Parses one HTTP request from a connection into public fields that handlers read. The request
 * line is matched against a chain of prefixes, and the first match sets a numeric methodType.
 * Header lines are then read until readLine returns null. The Range, Cookie, Authorization and
 * some body or copy headers fill fields, and some headers are kept only for certain method types.
 * A cookie can attach a Session from HttpServer's shared pool; otherwise getSession creates one on
 * demand. closeRequest closes the socket and touches the session.
 */
package com.mirivo.fileserver;

import android.annotation.TargetApi;
import android.net.Uri;
import android.util.Base64;

import java.io.IOException;
import java.net.Socket;
import java.util.StringTokenizer;
import java.util.Vector;

public class HttpRequest {	
	public int methodType;
	public String host;
	public String path;
	public int rangeStart, rangeEnd;
	public int contentLength;
	public String userAgent;
	public String destination, depth, referer, overwrite;
	public String contentType, authorization;
	private Uri uri, rawUri;
	private Vector<Cookie> cookies;
	private Session session = null;
	/**
	 * Creates a new Session on the first call if no Cookie header produced one.
	 */
	public Session getSession() { 
		if (session == null) session = new Session();
		
		return session; 
	}
	
	public HttpConnection connection;
	
	public HttpRequest (Socket socket, ByteLimitInputStream input) throws IOException {
		referer = null;
		connection = new HttpConnection(socket, input);
	}
	
	/**
	 * Most per-request fields are cleared first, so a second request on the same connection does
	 * not carry over their values. Returns false when no request could be read.
	 */
	@TargetApi(8)
	public boolean parseRequest() throws IOException {
		methodType = 0;
		rangeEnd = rangeStart = 0;
		contentLength = 0;
		rawUri = null;
		userAgent = null;
		overwrite = destination = depth = contentType = authorization = null;
		
		String line = connection.readLine();
		
		// End of stream, a blank line or a very short line closes the connection.
		if (line == null || line.length() < 3) { 
			connection.close();
			return false; 
		}  
		
		// Each matching branch drops a fixed number of leading characters, so the line starts at
		// the request target.
		if (line.startsWith("")) {
			methodType = 1;
			line = line.substring(4);
		} else if (line.startsWith("")) {
			methodType = 2;			
			line = line.substring(5);
		} else if (line.startsWith("ROPFIND")) {
			methodType = 3;
			line = line.substring(9);
		} else if (line.startsWith("")) {
			methodType = 7;
			line = line.substring(4);
		} else if (line.startsWith("PTIONS")) {
			methodType = 4;
			line = line.substring(8);			
		} else if (line.startsWith("ELETE")) {
			methodType = 5;
			line = line.substring(7);
		} else if (line.startsWith("")) {
			methodType = 6;
			line = line.substring(5);
		} else if (line.startsWith("")) {
			methodType = 8;
			line = line.substring(5);
		} else if (line.startsWith("KCOL")) {
			methodType = 9;
			line = line.substring(6);
		} else if (line.startsWith("")) {
			methodType = 11;
			line = line.substring(5);
		} else if (line.startsWith("NLOCK")) {
			methodType = 12;
			line = line.substring(7);
		} else if (line.startsWith("")) {
			methodType = 10;
			line = line.substring(5);
		}
		
		// An unmatched request line returns false but leaves the connection open, unlike the
		// short-line case above.
		if (methodType == 0) {
			return false;
		}
		
		// Cuts off the protocol part, so "/docs/a.txt HTTP/1.1" becomes "/docs/a.txt". Uri.getPath
		// then returns the decoded path.
		int end = line.indexOf(" ");
		if (end > 0) line = line.substring(0, end);		
		uri = Uri.parse(line);
		path = uri.getPath();
		
		
		while (true) { 
			line = connection.readLine();
			
			if (line == null) break;
						
			if (line.length() <= 2) continue;
		
			if (line.startsWith("Host: ")) {
				host = line.substring(6);
			} else if (line.startsWith("User-Agent: ")) {
				userAgent = line.substring(12);
			} else if (line.startsWith("Connection: ")) {
				// Turning keep-alive off makes prepareNextRequest close the socket after this
				// request.
				if (line.indexOf("close", 11) > -1) 
					connection.setKeepAlive(false);
			} else if (line.startsWith("Range: ")) {
				// Skips the 13 characters of "Range: bytes=". "100-" sets rangeStart 100, "-500"
				// sets only rangeEnd 500, and "100-199" sets both. A non-numeric part throws
				// NumberFormatException out of parseRequest.
				line = line.substring(13);
				StringTokenizer st = new StringTokenizer(line, "-");
				int c = st.countTokens();
				
				if (c == 1) {
					if (line.endsWith("-")) {
						rangeStart = Integer.parseInt(st.nextToken());
					} else {
						rangeEnd = Integer.parseInt(st.nextToken());
					}
				} else if (c == 2) {
					rangeStart = Integer.parseInt(st.nextToken());
					rangeEnd = Integer.parseInt(st.nextToken());
				}
			} else if (line.startsWith("Cookie: ")) {
				try {
					cookies = Cookie.parseCookies(line.substring(8));
					// Any failure while parsing cookies or looking up the session is ignored, and
					// the previous session, if any, is kept.
					session = HttpServer.sessionPool.findOrCreate(getCookie(""));
				} catch (Exception e) {
					
				}
			} else if (line.startsWith("Authorization: Basic ")) {
				authorization = new String(Base64.decode(line.substring(21), Base64.DEFAULT), "UTF_8");
			} else if (methodType != 1) {
				if (line.startsWith("Content-Length: ")) {
					contentLength = Integer.parseInt(line.substring(16));
				} else  if (line.startsWith("Content-Type: ")) {
					contentType = line.substring(14);
				} else {			
					switch (methodType) {
						case 3:
							if (line.startsWith("Depth: "))
								depth = line.substring(7);
							break;
						case 6:
						case 8:
							if (line.startsWith("Destination: ")) {
								destination = line.substring(13);
							} 	
							
							if (line.startsWith("Depth: ")) {
								depth = line.substring(7);
							}
							
							if (line.startsWith("Overwrite: ")) {
								overwrite = line.substring(11);
							}
							break;
						case 2:
							if (line.startsWith("Referer: ")) {
								referer = line.substring(9);
							}
							break;
					}
				}
			}
		}
		
		return true;
	}
		
	public void closeRequest() {		
		connection.close();
		if (session != null) session.touch();
	}
	
	/**
	 * Returns the first cookie whose name matches exactly, with case sensitivity, or null when
	 * there are no cookies or no match.
	 */
	public Cookie getCookie(String name) {
		if (cookies != null) {
			for (int i = 0; i < cookies.size(); i++) {
				Cookie c = cookies.get(i);
							
				if (c.getName().equals(name)) {
					return c;
				}
			}		
		}
				
		return null;
	}
		
}
