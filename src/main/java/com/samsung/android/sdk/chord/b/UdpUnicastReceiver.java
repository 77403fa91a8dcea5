/*
 * Relays UDP datagrams: the thread blocks on a socket bound to port 7200 and resends each packet
 * to broadcastAddress at port 9006 through a broadcast-enabled socket. The constructor opens both
 * sockets, run holds a full wake lock while it loops, and the loop ends only on an exception.
 * stopThread and run's cleanup share the socket fields, each closing and nulling whichever is
 * still set.
 */
package com.samsung.android.sdk.chord.b;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.Arrays;

public class UdpUnicastReceiver extends Thread {

	/** Context */
	private Context context = null;

	/** WakeLock */
	private PowerManager.WakeLock wakeLock = null;

	private String broadcastAddress = "10.0.2.255";

	public UdpUnicastReceiver(Context context) {
		this.context = context;

		// The receive socket starts unbound so address reuse is set before bind. On a failure both
		// sockets are closed and left null, so run ends at its first receive and releases its lock.
		try {
			this.receiveSocket = new DatagramSocket(null);
			this.receiveSocket.setReuseAddress(true);
			this.receiveSocket.bind(new InetSocketAddress(7200));
			// broadcast send socket
			this.sendSocket = new DatagramSocket();
			this.sendSocket.setReuseAddress(true);
			this.sendSocket.setBroadcast(true);

		} catch (SocketException e) {
			System.out.println("Exception in UDPUnicastReceiver():"
					+ e.getMessage());
			stopThread();
		}

	}

	/**
	 * Builds the lock lazily; a held lock is released before acquiring because wake locks count
	 * references by default, leaving one hold for releaseWakeLock to drop.
	 */
	private void acquireWakeLock() {
		if (wakeLock == null) {
			PowerManager powerManager = (PowerManager) context
					.getSystemService(Context.POWER_SERVICE);
			int flag = PowerManager.FULL_WAKE_LOCK;

			wakeLock = powerManager.newWakeLock(flag, "Chord Wake Lock");

			Log.d(TAG, "acqureWakeLock : new");
		}

		if (wakeLock.isHeld()) {
			Log.w(TAG, "acqureWakeLock : already acquire");
			wakeLock.release();
		}

		Log.d(TAG, "acqureWakeLock : acquire");
		wakeLock.acquire();
	}

	private void releaseWakeLock() {
		// Checks isHeld, so a call with no lock or an already released one does nothing.
		if (wakeLock != null && wakeLock.isHeld()) {
			Log.d(TAG, "releaseWakeLock");
			wakeLock.release();
		}
	}

	/**
	 * Stop receiver.
	 */
	public void stopThread() {
		Log.d(TAG, "stopThread for UnicastReceiver");

		// Closing a socket that run is blocked on makes its receive throw, ending the loop and
		// running its cleanup; failures here are only logged.
		try {

			if (this.sendSocket != null) {
				this.sendSocket.close();
				this.sendSocket = null;
			}
			if (this.receiveSocket != null) {
				this.receiveSocket.close();
				this.receiveSocket = null;
			}

			Log.d(TAG,
					"UDPUnicastReceiver ::mServerSocket and Client Socket  closed");

		} catch (Exception e) {
			Log.d(TAG,
					"Exception while closing UDP mServerSocket and Client Socket ");

		}

	}

	private static final String TAG = "UDPUnicastReceiver";
	/**
	 * Socket for read from HOST_RELAY_SERVER
	 */
	private DatagramSocket receiveSocket = null;

	/**
	 * Socket for write to the AVD network at port 9006
	 */
	private DatagramSocket sendSocket = null;

	public void run() {
		acquireWakeLock();

		// A datagram longer than 1500 bytes is cut to the buffer size, since receive drops the
		// excess.
		byte[] buffer = new byte[1500];
		DatagramPacket recvPacket = new DatagramPacket(buffer, buffer.length);
		try {
			InetAddress serverName = InetAddress.getByName(this.broadcastAddress);
			Log.i(TAG,
					"started UDP server to listen discovery packets from HOST_RELAY_SERVER");
			while (true) {
				/**
				 * Read packet from HOST_RELAY_SERVER
				 */
				this.receiveSocket.receive(recvPacket);
				/**
				 * Send packet to the AVD network broadcast address at port 9006
				 */
				recvPacket.setAddress(serverName);
				recvPacket.setPort(9006);
				Log.i(TAG,
						"Broadcast discovery packet inside AVD network at port: 9006");
				// The packet keeps the payload and length just received, so the same bytes go out
				// re-addressed.
				this.sendSocket.send(recvPacket);
				Arrays.fill(buffer, (byte) 0);
				Arrays.fill(recvPacket.getData(), (byte) 0);

			}

		} catch (Exception e) {
			Log.e("-----------------EXCEPTION--------------",
					"Exception" + e.getMessage());

		} finally {

			Log.d(TAG,
					"UDPUnicastREceiver::socket closer & clenaup for UDP Server and Client port");
			// Closes only sockets not already nulled by stopThread, then drops the lock so a later
			// acquireWakeLock would build a new one.
			try {
				if (this.sendSocket != null) {
					this.sendSocket.close();
					this.sendSocket = null;
				}
				if (this.receiveSocket != null) {
					this.receiveSocket.close();
					this.receiveSocket = null;
				}

				releaseWakeLock();
				wakeLock = null;

			}

			catch (Exception e) {
				Log.d(TAG,
						"UDPUnicastREceiver::Exception while closing socket for or UDP Server and Client port"
								+ e.getMessage());

			}

		}
	}
}
