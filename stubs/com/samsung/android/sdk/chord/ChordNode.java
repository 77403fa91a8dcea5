/*
 * Stand-in for the Chord SDK's node manager (the SDK is not served anywhere). A node starts on a
 * network interface (getAvailableInterfaces() lists the interfaces whose network is connected:
 * 0 Wi-Fi, 1 Wi-Fi Direct), joins and leaves named channels (ChordChannel) and hears of the other
 * nodes on them with their
 * IP. Nodes on this machine meet through a small registry on a loopback TCP port (system property
 * chord.registry.port, default 7210): the first node that finds no registry hosts one in its
 * process, later nodes of this or other processes connect to it, and each node's IP is the address
 * its connection comes from. Callbacks arrive on the context's main looper.
 * StatusListener.onStopped(int) reports a node stopped by an error (no registry, or the registry
 * lost); stop() stops a node silently.
 */
package com.samsung.android.sdk.chord;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class ChordNode {

	public interface StatusListener {
		/** The node stopped because of an error. */
		void onStopped(int reason);

		/** The node started under the given name. */
		void onStarted(String nodeName, int reason);
	}

	static final int INTERFACE_WIFI = 0, INTERFACE_WIFI_P2P = 1;
	static final int STARTED = 0, ERROR_NO_REGISTRY = 1, ERROR_REGISTRY_LOST = 2;

	private final Context context;
	private final Handler handler;
	private final Map<String, ChordChannel> channels = new LinkedHashMap<String, ChordChannel>();
	private String tempDir;
	private Socket socket;
	private DataOutputStream out;

	public ChordNode(Context context) {
		this.context = context;
		handler = new Handler(context.getMainLooper());
	}

	/** Sets the folder for received files (this stand-in carries no files). */
	public void setTempDirectory(String tempDir) {
		this.tempDir = tempDir;
	}

	public List<Integer> getAvailableInterfaces() {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		List<Integer> result = new ArrayList<Integer>();
		NetworkInfo info = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (info != null && info.isConnected())
			result.add(INTERFACE_WIFI);
		info = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI_P2P);
		if (info != null && info.isConnected())
			result.add(INTERFACE_WIFI_P2P);
		return result;
	}

	/** Starts the node; the listener hears of the start, or of the error, on the main looper. */
	public synchronized void start(int interfaceType, final StatusListener listener) {
		final String name = String.format("Node%08x", new Random().nextInt());
		final Socket s;
		final DataInputStream in;
		try {
			s = Registry.connect();
			in = new DataInputStream(s.getInputStream());
			out = new DataOutputStream(s.getOutputStream());
			out.writeUTF(name);
			out.flush();
		} catch (IOException e) {
			handler.post(new Runnable() {
				public void run() {
					listener.onStopped(ERROR_NO_REGISTRY);
				}
			});
			return;
		}
		socket = s;
		Thread reader = new Thread("chord-node-" + name) {
			public void run() {
				read(s, in, listener);
			}
		};
		reader.setDaemon(true);
		reader.start();
		handler.post(new Runnable() {
			public void run() {
				listener.onStarted(name, STARTED);
			}
		});
	}

	private void read(Socket s, DataInputStream in, final StatusListener listener) {
		try {
			while (true) {
				String event = in.readUTF(), channel = in.readUTF(), node = in.readUTF(), ip = in.readUTF();
				ChordChannel joined;
				synchronized (this) {
					joined = channels.get(channel);
				}
				if (joined == null)
					continue;
				if (event.equals("JOINED"))
					joined.joined(node, ip);
				else
					joined.left(node);
			}
		} catch (IOException e) {
			synchronized (this) {
				// stop() closed it on purpose
				if (socket != s)
					return;
				socket = null;
				out = null;
				for (ChordChannel channel : channels.values())
					channel.leftAll();
				channels.clear();
			}
			handler.post(new Runnable() {
				public void run() {
					listener.onStopped(ERROR_REGISTRY_LOST);
				}
			});
		}
	}

	private void send(String command, String channel) {
		try {
			out.writeUTF(command);
			out.writeUTF(channel);
			out.flush();
		} catch (IOException e) {
			// the reader sees the broken connection and reports it
		}
	}

	/** Stops the node: leaves every channel, and no callback follows. */
	public synchronized void stop() {
		Socket s = socket;
		socket = null;
		out = null;
		channels.clear();
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	/** The joined channel of that name, or null. */
	public synchronized ChordChannel getJoinedChannel(String channel) {
		return channels.get(channel);
	}

	/** Joins the channel (or gives it if joined already); null when the node is not running. */
	public synchronized ChordChannel joinChannel(String channel, ChordChannel.NodeListener listener) {
		if (out == null)
			return null;
		ChordChannel joined = channels.get(channel);
		if (joined == null) {
			joined = new ChordChannel(channel, listener, handler);
			channels.put(channel, joined);
			send("JOIN", channel);
		}
		return joined;
	}

	/** Leaves the channel. */
	public synchronized void leaveChannel(String channel) {
		if (channels.remove(channel) != null && out != null)
			send("LEAVE", channel);
	}

	/**
	 * The registry: each node sends its name, then JOIN/LEAVE with a channel name; the registry
	 * tells the other nodes of that channel JOINED/LEFT with the channel, node name and IP, and tells
	 * a joining node of those already there. A closed connection leaves all its channels.
	 */
	private static final class Registry {
		private static final class Member {
			String name, ip;
			DataOutputStream out;
			final Set<String> channels = new HashSet<String>();
		}

		private static final List<Member> members = new ArrayList<Member>();

		static Socket connect() throws IOException {
			InetAddress loopback = InetAddress.getLoopbackAddress();
			int port = Integer.getInteger("chord.registry.port", 7210);
			try {
				return new Socket(loopback, port);
			} catch (ConnectException e) {
				host(loopback, port);
				return new Socket(loopback, port);
			}
		}

		private static void host(InetAddress address, int port) {
			final ServerSocket server;
			try {
				server = new ServerSocket(port, 50, address);
			} catch (IOException e) {
				// another process started one meanwhile
				return;
			}
			Thread acceptor = new Thread("chord-registry") {
				public void run() {
					while (true) {
						try {
							final Socket s = server.accept();
							Thread member = new Thread("chord-registry-member") {
								public void run() {
									serve(s);
								}
							};
							member.setDaemon(true);
							member.start();
						} catch (IOException e) {
							return;
						}
					}
				}
			};
			acceptor.setDaemon(true);
			acceptor.start();
		}

		private static void tell(Member to, String event, String channel, Member about) {
			try {
				synchronized (to.out) {
					to.out.writeUTF(event);
					to.out.writeUTF(channel);
					to.out.writeUTF(about.name);
					to.out.writeUTF(about.ip);
					to.out.flush();
				}
			} catch (IOException e) {
				// that member's own thread sees the broken connection
			}
		}

		private static void leave(Member m, String channel) {
			for (Member other : members)
				if (other != m && other.channels.contains(channel))
					tell(other, "LEFT", channel, m);
		}

		private static void serve(Socket s) {
			Member m = new Member();
			try {
				DataInputStream in = new DataInputStream(s.getInputStream());
				m.out = new DataOutputStream(s.getOutputStream());
				m.name = in.readUTF();
				m.ip = s.getInetAddress().getHostAddress();
				synchronized (members) {
					members.add(m);
				}
				while (true) {
					String command = in.readUTF(), channel = in.readUTF();
					synchronized (members) {
						if (command.equals("JOIN")) {
							if (m.channels.add(channel))
								for (Member other : members)
									if (other != m && other.channels.contains(channel)) {
										tell(other, "JOINED", channel, m);
										tell(m, "JOINED", channel, other);
									}
						} else if (m.channels.remove(channel))
							leave(m, channel);
					}
				}
			} catch (IOException e) {
				synchronized (members) {
					if (members.remove(m))
						for (String channel : m.channels)
							leave(m, channel);
				}
				try {
					s.close();
				} catch (IOException e2) {
				}
			}
		}
	}
}
