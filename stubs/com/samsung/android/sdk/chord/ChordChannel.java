/*
 * Stand-in for the Chord SDK's joined channel (the SDK is not served anywhere): made by ChordNode
 * when it joins a channel. getJoinedNodes() lists the other nodes on the channel, getNodeIp(node)
 * gives a node's IP, and the NodeListener hears of nodes joining (onNodeJoined) and leaving
 * (onNodeLeft), with the node name first and the channel name second, on the main looper.
 */
package com.samsung.android.sdk.chord;

import android.os.Handler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ChordChannel {

	public interface NodeListener {
		void onNodeJoined(String node, String channel);

		void onNodeLeft(String node, String channel);
	}

	private final String name;
	private final NodeListener listener;
	private final Handler handler;
	/** Node name to IP, in joining order. */
	private final Map<String, String> nodes = new LinkedHashMap<String, String>();

	ChordChannel(String name, NodeListener listener, Handler handler) {
		this.name = name;
		this.listener = listener;
		this.handler = handler;
	}

	public List<String> getJoinedNodes() {
		synchronized (nodes) {
			return new ArrayList<String>(nodes.keySet());
		}
	}

	public String getNodeIp(String node) {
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
				listener.onNodeJoined(node, name);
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
				listener.onNodeLeft(node, name);
			}
		});
	}

	void leftAll() {
		for (String node : getJoinedNodes())
			left(node);
	}
}
