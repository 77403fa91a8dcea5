/*
 * Stand-in for the Chord SDK's joined channel (the SDK is not served anywhere): made by d when it
 * joins a channel. b() lists the other nodes on the channel, a(node) gives a node's IP, and the
 * a_2 listener hears of nodes joining (a) and leaving (b), with the node name first and the
 * channel name second, on the main looper.
 */
package com.samsung.android.sdk.chord;

import android.os.Handler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class c_2 {

	public interface a_2 {
		void a(String node, String channel);

		void b(String node, String channel);
	}

	private final String name;
	private final a_2 listener;
	private final Handler handler;
	/** Node name to IP, in joining order. */
	private final Map<String, String> nodes = new LinkedHashMap<String, String>();

	c_2(String name, a_2 listener, Handler handler) {
		this.name = name;
		this.listener = listener;
		this.handler = handler;
	}

	public List<String> b() {
		synchronized (nodes) {
			return new ArrayList<String>(nodes.keySet());
		}
	}

	public String a(String node) {
		synchronized (nodes) {
			return nodes.get(node);
		}
	}

	void joined(final String node, String ip) {
		synchronized (nodes) {
			nodes.put(node, ip);
		}
		handler.post(new Runnable() {
			public void run() {
				listener.a(node, name);
			}
		});
	}

	void left(final String node) {
		synchronized (nodes) {
			if (nodes.remove(node) == null)
				return;
		}
		handler.post(new Runnable() {
			public void run() {
				listener.b(node, name);
			}
		});
	}

	void leftAll() {
		for (String node : b())
			left(node);
	}
}
