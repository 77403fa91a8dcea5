/*
 * Tracks Wi-Fi Direct and general connectivity, and exchanges IPv4 addresses between peers over
 * TCP port 8976. A connection change asks the system for peers. PeerListener then starts the
 * listening thread and connects to each peer. On a device that is not group owner, it records the
 * owner's address and sends the owner this device's addresses. The listening thread adds each
 * address it receives to peerAddresses. connected and peerAddresses are reset when Wi-Fi Direct
 * leaves the enabled state.
 */
package com.mirivo.touch;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import com.mirivo.fileserver.ChordManager;
import com.mirivo.fileserver.FileServerDialog;
import com.mirivo.fileserver.HttpServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;

@SuppressLint("NewApi")
public class WifiP2pReceiver extends BroadcastReceiver {
	/**
	 * A copy-on-write list, so readers can iterate it while the network threads add to it.
	 * addIfAbsent keeps each address once.
	 */
	public static final CopyOnWriteArrayList<String> peerAddresses = new CopyOnWriteArrayList<String>();
	private static final ArrayList<String> localAddresses = new ArrayList<String>(3);
	private static boolean connected = false;
	public static FileServerDialog netListener;

	private WifiP2pManager p2pManager;
	private WifiP2pManager.Channel p2pChannel;
	private PeerListener peerListener;
	private ServerSocket serverSocket;
	private Thread serverThread;

	public static ArrayList<String> getLocalAddresses() throws SocketException
	{
		// Filled lazily from every interface's non-loopback IPv4 addresses and reused until a
		// connectivity or connection-change broadcast clears it. An empty result is recomputed on
		// the next call.
		if (localAddresses.isEmpty()) {
			for (Enumeration<NetworkInterface> netIns = NetworkInterface.getNetworkInterfaces(); netIns.hasMoreElements();) {
				NetworkInterface netIn = netIns.nextElement();
				for (Enumeration<InetAddress> en = netIn.getInetAddresses(); en.hasMoreElements();) {
					InetAddress address = en.nextElement();
					if (!address.isLoopbackAddress()) {
						if (address instanceof Inet4Address)
							localAddresses.add(address.getHostAddress());
					}
				}
			}
		}
		return localAddresses;
	}

	private void sendLocalAddresses(final String host) {
		Thread sender = new Thread() {
			public void run() {
				try {
					ArrayList<String> addresses = getLocalAddresses();
					Socket peerSocket = SocketFactory.getDefault().createSocket(host, 8976);
					peerSocket.setSoTimeout(2000);
					DataOutputStream stream = new DataOutputStream(peerSocket.getOutputStream());
					// The message is a short holding the count, then one writeUTF string per
					// address, matching what the server thread reads. The 2-second timeout applies
					// to reads, not to connecting.
					stream.writeShort(addresses.size());
					for (String addr : addresses)
						stream.writeUTF(addr);
					stream.close();
					peerSocket.close();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		sender.setPriority(Thread.MAX_PRIORITY);
		sender.start();
	}

	public static boolean isConnected() {
		return connected;
	}

	/**
	 * @return 0: no network, 1: Mobile, 2: WiFi, 3: WiFi peer-to-peer
	 */
	public static int getNetworkType() {
		ConnectivityManager manager = (ConnectivityManager) FileManagerActivity.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Later checks win: with mobile and Wi-Fi both up the result is 2, and an active Wi-Fi
		// Direct connection turns either into 3.
		int current = 0;
		NetworkInfo networkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (networkInfo != null && networkInfo.isConnectedOrConnecting())
			current = 1;
		networkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (networkInfo != null && networkInfo.isConnectedOrConnecting())
			current = 2;
		if (connected)
			current = 3;
		return current;
	}

	private void startServer() throws IOException {
		// A call while the thread is alive does nothing, so the port is bound once per running
		// thread.
		if (serverThread == null || !serverThread.isAlive()) {
			serverSocket = ServerSocketFactory.getDefault().createServerSocket(8976);
			serverThread = new Thread() {
				public void run() {
					// The loop ends once onReceive sets serverThread to null. Closing serverSocket
					// there makes the blocked accept throw; the catch absorbs it so the loop can
					// test the field again.
					while (serverThread != null) {
						try (Socket peerSocket = serverSocket.accept()) {
							peerSocket.setSoTimeout(2000);
							DataInputStream stream = new DataInputStream(peerSocket.getInputStream());
							// Each message is a short count followed by that many UTF strings. A
							// failure partway through keeps the addresses already added.
							int count = stream.readShort();
							for (int i = 0; i < count; i++) {
								String address = stream.readUTF();
								peerAddresses.addIfAbsent(address);
							}
							stream.close();
							peerSocket.close();
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			};
			serverThread.setPriority(Thread.MAX_PRIORITY);
			serverThread.start();
		}
	}

	WifiP2pReceiver(Context context) {
		p2pManager = (WifiP2pManager)context.getSystemService(Context.WIFI_P2P_SERVICE);
		p2pChannel = p2pManager.initialize(context, context.getMainLooper(), null);
		peerListener = new PeerListener();
	}

	void register(ContextWrapper context) {
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
		filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
		filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
		filter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
		context.registerReceiver(this, filter);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			// Interfaces may have changed, so the cached local addresses are dropped. If the HTTP
			// server is running over ordinary networking and no network is active or connecting,
			// the user is told and the server is stopped.
			localAddresses.clear();
			if (HttpServer.running && !connected && netListener != null) {
				ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = manager.getActiveNetworkInfo();
				if (networkInfo == null || !networkInfo.isConnectedOrConnecting()) {
					FileManagerActivity.showStringResource(R.string.noNetwork);
					netListener.stopIfRunning();
				}
			}
        }
        else if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
        	ChordManager.shutdown();
            // ChordManager.shutdown runs on every state change. A missing extra reads as -1 and is
            // handled like disabled: the flag is cleared, the server socket closed, its thread
            // stopped and the known peers forgotten.
            int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
            if (state != WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
				connected = false;
				if (serverThread != null) {
					try {
						serverSocket.close();
					} catch (IOException e) {}
					if (serverThread.isAlive())
						serverThread.interrupt();
					serverThread = null;
				}
        		peerAddresses.clear();
            }
        }
        else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
        }
        else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
			localAddresses.clear();
        	if (p2pManager != null) {
                p2pManager.requestPeers(p2pChannel, peerListener);
            }
        }
        else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
        }
	}

	private class PeerListener implements WifiP2pManager.PeerListListener
	{
		@Override
		public void onPeersAvailable(WifiP2pDeviceList peerList) {
			try {
				// A failure to start the server is only printed; the peers are still processed.
				startServer();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			Collection<WifiP2pDevice> peers = peerList.getDeviceList();
			// connected follows whether any peer is listed, even before a connect succeeds.
			connected = !peers.isEmpty();
			WifiP2pConfig config = new WifiP2pConfig();
			for (WifiP2pDevice device : peers) {
				config.deviceAddress = device.deviceAddress;
				p2pManager.connect(p2pChannel, config, new WifiP2pManager.ActionListener() {
	
					@Override
					public void onSuccess() {
						p2pManager.requestConnectionInfo(p2pChannel, new WifiP2pManager.ConnectionInfoListener() {
							public void onConnectionInfoAvailable(WifiP2pInfo info) {
								// Only a non-owner sends its addresses; the group owner learns its
								// clients through its server thread.
								if (!info.isGroupOwner) {
									final String groupOwner = info.groupOwnerAddress.getHostAddress();
									peerAddresses.addIfAbsent(groupOwner);
									sendLocalAddresses(groupOwner);
								}
							}
						});
					}
	
					@Override
					public void onFailure(int reason) {
					}
				});
			}
		}
	}
}
