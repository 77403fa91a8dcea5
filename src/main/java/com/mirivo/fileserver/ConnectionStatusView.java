/*
 * Manages the rows of status text shown in a layout and runs a background reachability check.
 * refresh lists each local address in gray. startConnectionCheck runs a low-priority thread that
 * asks a remote host whether the server's port is reachable, posts the answer as a green or red
 * entry, and, when the port is reachable, may update a dynamic DNS record. Status rows occupy the
 * container's children from index 3 onward, and entryCount tracks how many there are.
 */
package com.mirivo.fileserver;

import com.mirivo.touch.R;
import android.graphics.Color;
import android.util.Base64;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirivo.touch.AppSettings;
import com.mirivo.touch.WifiP2pReceiver;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;

import javax.net.SocketFactory;

public class ConnectionStatusView {
	public static class StatusEntry {
		String text;
		int color;

		StatusEntry(String text, int color) {
			this.text = text;
			this.color = color;
		}
	}

	/**
	 * statusColor is written by the check thread and read by addEntry; entryCount is capped at
	 * five rows.
	 */
	private int statusColor, entryCount;
	private LinearLayout container;
	private Thread pingThread;

	public ConnectionStatusView(LinearLayout container) {
		this.container = container;
	}

	/**
	 * Reads until length bytes arrive or the stream ends, and returns the count; for example,
	 * chunks of 10 and 6 toward 32 followed by end of stream return 16.
	 */
	static int readFully(InputStream stream, byte[] data, int length) throws IOException {
		int read = 0, offset = 0;
		while (read > -1 && length > 0) {
			read = stream.read(data, offset, length);
			if (read > 0) {
				offset += read;
				length -= read;
			}
		}
		return offset;
	}

	private static String readResponse(InputStream responseIn, int length) throws IOException {
		// This is only the initial capacity; a content length below 3, including -1 for unknown,
		// falls back to 128. Lines are joined without their terminators.
		final int BUFFER_SIZE = length < 3 ? 128 : length;

		// Read response
		StringBuffer tempBuffer = new StringBuffer(BUFFER_SIZE);
		BufferedReader reader = new BufferedReader(new InputStreamReader(responseIn));
		String currLine;
		while ((currLine = reader.readLine()) != null)
			tempBuffer.append(currLine);

		try {
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return tempBuffer.toString();
	}

	/* Clean the table of status messages */

	public void clear() {
		if (pingThread != null)
			pingThread.interrupt();

		// Removes rows from the highest index down: with three rows it removes children 5, 4 and
		// 3.
		while (entryCount > 0)
			container.removeViewAt(entryCount-- + 2);
	}

	public void addEntry(StatusEntry entry) {
		// Text already shown is not added again; the existing row takes the current statusColor
		// instead.
		for (int i = 1; i <= entryCount; i++) {
			TextView existingEntry = (TextView) container.getChildAt(i + 2);
			if (existingEntry.getText().equals(entry.text)) {
				existingEntry.setTextColor(statusColor);
				return;
			}
		}

		if (entryCount < 5) {
			TextView label = new TextView(container.getContext());
			label.setTextAppearance(label.getContext(), android.R.style.TextAppearance_Medium);
			label.setText(entry.text);
			label.setTextColor(entry.color);
			label.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

			container.addView(label, ++entryCount + 2);
		}
	}

	/**
	 * Returns false when there is no local address, leaving the list empty.
	 */
	public boolean refresh() throws SocketException {
		clear();
		boolean success;

		ArrayList<String> addrList = WifiP2pReceiver.getLocalAddresses();
		if (!addrList.isEmpty()) {
			for (String address : addrList)
				addEntry(new StatusEntry(address, Color.LTGRAY));
			success = true;
		} else
			success = false;

		return success;
	}

	public void startConnectionCheck() {
		pingThread = new Thread() {
			public void run() {
				try {
					// Check incoming connectivity

					Socket s = SocketFactory.getDefault().createSocket("connect.example",
					        5005);
					// A nine-second read timeout bounds the wait for the reply.
					s.setKeepAlive(false);
					s.setSoTimeout(9000);
					DataOutputStream out = new DataOutputStream(s.getOutputStream());
					out.writeByte(25);
					out.writeBytes(Integer.toString(AppSettings.instance.port));

					byte[] data = new byte[32];
					int length = readFully(s.getInputStream(), data, data.length);
					s.close();

					if (HttpServer.running) {
						if (length > 0) {
							// The first reply byte is the status and the rest is text: 12 bytes
							// read give an 11-character string, and a status of 0 means green.
							String url = new String(data, 1, --length);
							if (data[0] == 0)
								statusColor = Color.GREEN;
							else
								statusColor = Color.RED;
							FileServerDialog.postPanelEvent(new StatusEntry(url, statusColor));
							// A reachable server with warnings enabled and an empty password
							// triggers the password prompt.
							if (statusColor == Color.GREEN && AppSettings.instance.warn
							        && AppSettings.instance.password.length() == 0)
								FileServerDialog.postPasswordPrompt();
						}

						// Update DDNS status

						if (AppSettings.instance.dns && statusColor == Color.GREEN) {
							// Runs only after a green result with DNS updates enabled; credentials
							// go in a Basic Authorization header, with four-second connect and
							// read timeouts.
							URL url = new URL("https://www.dnsdynamic.org/api?hostname=" + AppSettings.instance.host);
							HttpURLConnection connection = (HttpURLConnection) url.openConnection();
							connection.setRequestMethod("GET");
							String userCredentials = AppSettings.instance.user + ":" + AppSettings.instance.authPassword;
							String basicAuth = "Basic "
							        + Base64.encodeToString(userCredentials.getBytes(), Base64.NO_WRAP);
							connection.setRequestProperty("Authorization", basicAuth);
							connection.setConnectTimeout(4000);
							connection.setReadTimeout(4000);
							connection.connect();

							if (HttpServer.running) {
								final int responseCode = connection.getResponseCode();
								if (responseCode == HttpURLConnection.HTTP_OK) {
									String response = readResponse(connection.getInputStream(),
									        connection.getContentLength());
									if (response != null) {
										// A reply starting with good or nochg shows the host as a
										// status row; any other body, or a 401 response, opens the
										// request URL instead.
										if (!(response.startsWith("good") || response.startsWith("nochg"))) {
											FileServerDialog.postOpenUrl(connection.getURL().toURI().toASCIIString());
										} else
											FileServerDialog.postPanelEvent(new StatusEntry(AppSettings.instance.host,
											        statusColor));
									}
								} else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED)
									FileServerDialog.postOpenUrl(connection.getURL().toURI().toASCIIString());
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		pingThread.setPriority(Thread.MIN_PRIORITY);
		pingThread.start();
	}
}
