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

/**
 * Thread that relays each datagram received on port 7200 to one fixed address at port 9006,
 * holding a wake lock while it runs.
 */
public class a_2 extends Thread {

	/** Context */
	private Context b = null;

	/** WakeLock */
	private PowerManager.WakeLock c = null;

	private String a = "10.0.2.255";

	public a_2(Context context) {
		this.b = context;

		// The receive socket starts unbound so address reuse is set before bind. On a failure both
		// sockets are closed and left null, so run ends at its first receive and releases its lock.
		try {
			this.e = new DatagramSocket(null);
			this.e.setReuseAddress(true);
			this.e.bind(new InetSocketAddress(7200));
			// broadcast send socket
			this.d = new DatagramSocket();
			this.d.setReuseAddress(true);
			this.d.setBroadcast(true);

		} catch (SocketException e) {
			System.out.println("Exception in UDPUnicastReceiver():"
					+ e.getMessage());
			a();
		}

	}

	private void b() {
		if (c == null) {
			PowerManager powerManager = (PowerManager) b
					.getSystemService(Context.POWER_SERVICE);
			int flag = PowerManager.FULL_WAKE_LOCK;

			c = powerManager.newWakeLock(flag, "Chord Wake Lock");

			Log.d(TAG, "acqureWakeLock : new");
		}

		// A held lock is released first, so repeated calls leave one acquisition, not a growing
		// count.
		if (c.isHeld()) {
			Log.w(TAG, "acqureWakeLock : already acquire");
			c.release();
		}

		Log.d(TAG, "acqureWakeLock : acquire");
		c.acquire();
	}

	private void c() {
		if (c != null && c.isHeld()) {
			Log.d(TAG, "releaseWakeLock");
			c.release();
		}
	}

	/**
	 * Stop receiver.
	 */
	public void a() {
		// Closing the receive socket makes a blocked receive throw, which ends run and its
		// cleanup.
		Log.d(TAG, "stopThread for UnicastReceiver");

		try {

			if (this.d != null) {
				this.d.close();
				this.d = null;
			}
			if (this.e != null) {
				this.e.close();
				this.e = null;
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
	private DatagramSocket e = null;

	/**
	 * Socket for write to the AVD network at port 9006
	 */
	private DatagramSocket d = null;

	public void run() {
		b();

		// Datagrams longer than this buffer are cut to its size.
		byte[] buffer = new byte[1500];
		DatagramPacket recvPacket = new DatagramPacket(buffer, buffer.length);
		try {
			InetAddress serverName = InetAddress.getByName(this.a);
			Log.i(TAG,
					"started UDP server to listen discovery packets from HOST_RELAY_SERVER");
			while (true) {
				/**
				 * Read packet from HOST_RELAY_SERVER
				 */
				this.e.receive(recvPacket);
				/**
				 * Send packet to the AVD network broadcast address at port 9006
				 */
				recvPacket.setAddress(serverName);
				recvPacket.setPort(9006);
				Log.i(TAG,
						"Broadcast discovery packet inside AVD network at port: 9006");
				this.d.send(recvPacket);
				// The buffer is the packet's array; it is zeroed so no bytes carry into the next
				// datagram.
				Arrays.fill(buffer, (byte) 0);
				Arrays.fill(recvPacket.getData(), (byte) 0);

			}

		} catch (Exception e) {
			Log.e("-----------------EXCEPTION--------------",
					"Exception" + e.getMessage());

		} finally {

			Log.d(TAG,
					"UDPUnicastREceiver::socket closer & clenaup for UDP Server and Client port");
			try {
				if (this.d != null) {
					this.d.close();
					this.d = null;
				}
				if (this.e != null) {
					this.e.close();
					this.e = null;
				}

				// Release before dropping the reference, or a held lock would outlive the thread.
				c();
				c = null;

			}

			catch (Exception e) {
				Log.d(TAG,
						"UDPUnicastREceiver::Exception while closing socket for or UDP Server and Client port"
								+ e.getMessage());

			}

		}
	}
}
