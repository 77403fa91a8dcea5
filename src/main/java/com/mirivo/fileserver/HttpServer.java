/*
 * Accepts client connections on its own thread and hands each socket, with a 9-second read
 * timeout, to a ConnectionHandler in a shared thread group. AppSettings.ssl decides whether the
 * server socket is plain or built from a TLS factory. That factory uses a key store loaded once
 * from the app assets and cached in statics. start() keeps the existing socket when its mode
 * matches the setting and rebuilds it otherwise, then sets running and starts the accept thread,
 * the session pool and, if enabled, the chord channel. stop() undoes these and closes the socket
 * to unblock accept. The static running flag is also read by HttpConnection, which drops writes
 * once it is false.
 */
package com.mirivo.fileserver;

import android.os.Build;

import com.mirivo.touch.FileManagerActivity;
import com.mirivo.touch.chord.ChordStorage;
import com.mirivo.touch.AppSettings;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ServerSocketFactory;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class HttpServer implements Runnable {
	/**
	 * Cleared by stop(); the accept loop and HttpConnection writes both check it.
	 */
	public static boolean running = false;
    private Thread serverThread;
	static SessionPool sessionPool;
	static private KeyStore keyStore;
	/**
	 * Every handler thread joins this group, so stop() can interrupt all of them at once.
	 */
	private ThreadGroup threadGroup = new ThreadGroup("");
	private static SSLServerSocketFactory sslSocketFactory = null;
	private ServerSocket serverSocket;
	/**
	 * True below Honeycomb; on such devices start() refuses to switch a TLS socket back to plain.
	 */
	private static boolean legacyAndroid;
	
	/**
	 * Each construction replaces the static session pool that HttpRequest uses.
	 */
	HttpServer() {
		legacyAndroid = (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB);
		sessionPool = new SessionPool();
	}
		
	/**
	 * Requires a dot after the first character, so ".profile" and "readme" give null. Example:
	 * "Photo.JPG" becomes "jpg", which maps to image/jpeg.
	 */
	public static String getMimeTypeFromPath(String name) {
		String mime = null;
		int i = name.lastIndexOf('.');
		if (i >= 1) { 
			i++;        			 		
			mime = getMimeTypeFromExtension(name.substring(i).toLowerCase());
		}
		return mime;
	}
	
	/**
	 * The store is cached in a static, so later calls return the same instance without reading the
	 * asset again.
	 */
	public static KeyStore loadKeyStore() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
			if (keyStore == null) {
				keyStore = KeyStore.getInstance("");
				keyStore.load(FileManagerActivity.instance.getAssets().open(""), 
						"".toCharArray());
			}
		
		return keyStore;
	}
	
	/**
	 * Extensions must already be lowercase; an unknown extension gives null.
	 */
	public static String getMimeTypeFromExtension(String ext) {
		String mime = null;
		if (ext.equals("html")) {
			mime = "text/html; charset=UTF-8";        			 			
		} else if (ext.equals("jpg")) {
			mime = "image/jpeg";        			 			
		} else if (ext.equals("png")) {
			mime = "image/png";        			 			
		} else if(ext.equals("avi")) {
			mime = "video/x-msvideo";
		} else if(ext.equals("torrent")) { 
			mime = "application/x-bittorrent";
		} else if(ext.equals("pdf")) { 
			mime = "application/pdf";
		} else if(ext.equals("") || ext.equals("")) {
			mime = "video/mp4v-es, audio/mp4";
		} else if(ext.equals("")) {
			mime = "";
		} else if(ext.equals("")) {
			mime = "audio/3gpp, video/3gpp";
		} else if(ext.equals("")) {
			mime = "audio/mpeg3";
		} else if(ext.equals("")) {
			mime = "audio/mp4";
		} else if(ext.equals("")) {
			mime = "video/quicktime";
		} else if(ext.equals("doc")) {
			mime = "application/msword";			
		} else if(ext.equals("")) {
			mime = "application/vnd.ms-powerpoint";			
		} else if(ext.equals("")) {
			mime = "application/rtf";			
		} else if(ext.equals("")) {
			mime = "application/excel";			
		} else if(ext.equals("wav")) { 
			mime = "audio/wav";
		} else if(ext.equals("")) {  
			mime = "";
		} else if(ext.equals("zip")) { 
			mime = "application/zip";
		} else if(ext.equals("")) { 
			mime = "application/octet-stream";
		} 
		
		return mime;
	}
	
	/**
	 * The same key store supplies both the server key and the trusted certificates.
	 */
	private static void initSsl() throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
		KeyStore ks = loadKeyStore();
		
		SSLContext context = SSLContext.getInstance("TLS");			
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		
		kmf.init(ks, "".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		sslSocketFactory =  context.getServerSocketFactory();		
		//outgoing HttpsURLConnections use the same key store
		HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
	}

	private void createServerSocket() throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
		if (AppSettings.instance.ssl) {			
			// The TLS factory is built once and reused by later restarts.
			if (sslSocketFactory == null) initSsl();			
			serverSocket = sslSocketFactory.createServerSocket(AppSettings.instance.port);
		} else {
			serverSocket = ServerSocketFactory.getDefault().createServerSocket(AppSettings.instance.port);
		}
	}
	
    /**
     * There are four cases: no socket or a closed one, so it is created; a TLS socket with ssl now
     * off, so it is rebuilt, or the call is refused on legacy devices; a plain socket with ssl now
     * on, so it is rebuilt; or the mode already matches, so the socket is kept.
     */
    void start( ) throws Exception {
    	if (serverSocket == null || serverSocket.isClosed()) {
    		createServerSocket();
    	} else {
    		if (serverSocket instanceof SSLServerSocket) {
    			if (!AppSettings.instance.ssl) {
    				if (legacyAndroid) {
    					running = false;
    					throw new Exception("Unable to set configuration due to Android SSL bug.\nPress Exit and Start again.");
    				}    				
    				serverSocket.close();
    				createServerSocket();
    			}
    		} else {
    			if (AppSettings.instance.ssl) {
    				serverSocket.close();
        			createServerSocket();	
    			}
    		}    		
    	}
    	
    	serverSocket.setReuseAddress(true);
    	
    	// Runs in server mode and does not ask clients for certificates.
    	if (AppSettings.instance.ssl) {
			SSLServerSocket sslSocket = (SSLServerSocket) serverSocket; 
			sslSocket.setEnableSessionCreation(true);
			sslSocket.setUseClientMode(false);
			sslSocket.setWantClientAuth(false);
		}
    			
		serverThread = new Thread(this);
		// Set before the thread starts so the accept loop does not see false and exit at once.
		running = true;
		serverThread.start();		
		sessionPool.start();				
		if (AppSettings.instance.chord) {
			ChordStorage.getManager(true).initialize(AppSettings.instance.channel, null);
		}
	}
	
	/**
	 * Does nothing when the server is not running.
	 */
	void stop( ) { 		
		if (running) {			
			sessionPool.stop();
			
			ChordManager manager = ChordStorage.getManager(false);
			
			if (manager != null) {
				try {
					// Failures while leaving the chord channel are ignored so shutdown continues.
					manager.initialize(null, null).leaveChannel(AppSettings.instance.channel);
				} catch (Exception e) { }
			}         
					
			running = false;											  
			serverThread.interrupt();
			threadGroup.interrupt();

			try {
				// Closing the socket makes a blocked accept() throw SocketException; run() catches
				// it and then sees running false.
				serverSocket.close();
			} catch (IOException e) {				
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void run() {
		// A wake-lock holder is registered for as long as the accept loop runs.
		FileManagerActivity.wakeLocks.addHolder(this);

		Socket socket = null;

		while(running) {
			try {
				socket = serverSocket.accept();
				
				// A read that blocks for more than 9000 ms on this client throws
				// SocketTimeoutException in its handler.
				socket.setSoTimeout(9000); 
				(new ConnectionHandler(threadGroup, socket)).start();
			} catch(SocketException se) {
				//server socket closed
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		FileManagerActivity.wakeLocks.removeHolder(this);
	}
}
