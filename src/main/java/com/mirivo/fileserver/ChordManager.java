/*
 * Owns a single process-wide Chord node. initialize creates and starts it on first use and joins
 * the named channel with the shared listener; later calls only join the channel if it is not
 * already joined; shutdown stops it. The node field is static, so every ChordManager instance
 * shares it, and a stopped node clears it so that the next initialize builds a new one.
 */
package com.mirivo.fileserver;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.mirivo.touch.FileManagerActivity;
import com.mirivo.touch.R;
import com.mirivo.touch.chord.ChordStorage;

import java.util.List;

public class ChordManager {
	private static com.samsung.android.sdk.chord.ChordNode chord;
	public static final ChordListener LISTENER = new ChordListener();

	public static void shutdown() {
		if (chord != null) {
			chord.stop();
			chord = null;
		}
	}

	private void advertise(String serverName) {
		if (chord.getJoinedChannel(serverName) == null)
			chord.joinChannel(serverName, LISTENER);
	}

	/**
	 * Any exception from SDK initialization yields false.
	 */
	public static boolean isSupported(Context context) {
		boolean result;
		try {
			new com.samsung.android.sdk.chord.ChordInitializer().initialize(context);
			result = true;
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	public com.samsung.android.sdk.chord.ChordNode initialize(final String name, final ChordStorage storage)
	        throws Exception {
		if (chord == null) {
			// Create library interface 

			chord = new com.samsung.android.sdk.chord.ChordNode(FileManagerActivity.instance);
			chord.setTempDirectory(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.chord");

			List<Integer> nets = chord.getAvailableInterfaces();
			// Without a usable interface, the Wi-Fi network picker is opened and the call fails
			// with the no-network message.
			if (nets.isEmpty()) {
				Intent chordSettings = new Intent("android.net.wifi.PICK_WIFI_NETWORK");
				FileManagerActivity.instance.startActivity(chordSettings);
				throw new Exception(FileManagerActivity.instance.getString(R.string.noNetwork));
			}

			// Pick the interface type: 1, then 0, then 2, else the first available

			int preferredNetwork;
			if (nets.contains(1))
				preferredNetwork = 1;
			else if (nets.contains(0))
				preferredNetwork = 0;
			else if (nets.contains(2))
				preferredNetwork = 2;
			else
				preferredNetwork = nets.get(0);

			chord.start(preferredNetwork, new com.samsung.android.sdk.chord.ChordNode.StatusListener() {
				public void onStopped(int status) {
					shutdown();
				}

				public void onStarted(String nodeName, int reason) {
					if (name != null) {
						try {
							chord.joinChannel(name, LISTENER);
						} catch (Exception e) {
							FileManagerActivity.showError(e);
						}
					}

					if (storage != null) {
						synchronized (storage) {
							storage.notify();
						}
					}
				}
			});

			// Blocks up to three seconds until onStarted notifies the storage monitor, so a caller
			// passing storage gets the node once it has started, or after three seconds at most.
			if (storage != null) {
				synchronized (storage) {
					try {
						storage.wait(3000L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		} else if (name != null)
			advertise(name);

		return chord;
	}
}
