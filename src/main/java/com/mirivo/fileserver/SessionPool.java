/*
 * Keeps client sessions keyed by a random id, hands them out by cookie value and drops idle ones
 * on a ten-minute timer; all access to the list synchronizes on it.
 */
package com.mirivo.fileserver;

import java.security.SecureRandom;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class SessionPool {
	private final Vector<Session> sessions = new Vector<Session>(10);
	private final SecureRandom random = new SecureRandom();
	private Timer timer;
	private CleanupTask cleanupTask;

	public Session create() {
		Session s = new Session();
		synchronized (sessions) {
			do {
				// nextInt yields 0 to MAX_VALUE minus 251, so ids run from 250 to MAX_VALUE minus
				// 1, and an id is redrawn until it is unused.
				s.sessionId = random.nextInt(Integer.MAX_VALUE - 250) + 250;
			} while (containsId(s.sessionId));
			sessions.add(s);
		}
		return s;
	}

	/**
	 * The caller must hold the sessions lock, as create does.
	 */
	private boolean containsId(int sessionId) {
		for (int i = 0; i < sessions.size(); i++) {
			if (sessions.get(i).sessionId == sessionId)
				return true;
		}
		return false;
	}
	
	public Session findById(int sessionId) {
		Session s = null;
		synchronized (sessions) {
			for (int i = 0; i < sessions.size(); i++) {
				s = sessions.get(i);
				if (s.sessionId == sessionId) {
					s.inUse = true;
					return s;
				}
			}
		}
		return null;
	}

	/**
	 * A missing cookie yields null, while an unparseable or unknown id yields a fresh session.
	 */
	public Session findOrCreate(Cookie cookie) {
		Session s;
		if (cookie == null)
			return null;
		else
			try {
				int i = Integer.parseInt(cookie.getValue());
				s = findById(i);
				if (s == null)
					s = create();
			} catch (Exception e) {
				s = create();
			}
		return s;
	}
	
	void removeExpired() {
		long time = System.currentTimeMillis();
		synchronized (sessions) {
			// The index is stepped back after each removal so that the element shifted into that
			// slot is still checked.
			for (int i = 0; i < sessions.size(); i++) {
				Session s = sessions.get(i);
				
				// Check if this session has not made requests in long and is not currently in use
				
				if (!s.inUse && time - s.lastUsed > 600000L)
					sessions.remove(i--);
			}
		}
	}
	
	public void clear() {
		synchronized (sessions) {
			sessions.clear();
		}
	}

	/* Start the regular inspection interval for stale sessions */
	
	public void start() {
		timer = new Timer();
		cleanupTask = new CleanupTask();
		
		// The first run comes after ten minutes, then one every ten minutes.
		timer.schedule(cleanupTask, 600000L, 600000L);
	}
	
	public void stop() {
		if (timer != null) {
			cleanupTask.cancel();
			timer.cancel();
		}
	}
	
	class CleanupTask extends TimerTask {
		public void run() {
			removeExpired();
		}
	}
}
