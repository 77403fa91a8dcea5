/*
 * Shares one partial wake lock among any number of holder objects, keeping the CPU awake while at
 * least one is registered.
 */
package com.mirivo.touch;

import android.content.Context;
import android.os.PowerManager;

import java.util.Vector;

public class WakeLockHelper
{
	private Vector<Object> holders = new Vector<Object>();
	private PowerManager.WakeLock wakeLock;

	WakeLockHelper(Context context) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TFM");
	}

	public synchronized void addHolder(Object obj) {
		if (!holders.contains(obj))
			holders.add(obj);
		// Acquiring only when the lock is not held keeps its reference count at one, so a single
		// release frees it. A holder added twice is stored once.
		if (!wakeLock.isHeld())
			wakeLock.acquire();
	}
	
	public synchronized void removeHolder(Object obj) {
		holders.remove(obj);
		if (holders.isEmpty() && wakeLock.isHeld())
			wakeLock.release();
	}
}
