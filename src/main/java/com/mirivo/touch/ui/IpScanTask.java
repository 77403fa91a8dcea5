/*
 * Fills an address field with the first three octets of the device's Wi-Fi IPv4 address, then
 * probes nearby hosts on the same /24 in the background for an open TCP port. The first host found
 * is written into the field. Any edit by the user cancels the scan, and the listener is removed
 * when the scan finishes or is cancelled.
 */
package com.mirivo.touch.ui;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.mirivo.touch.FileManagerActivity;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class IpScanTask extends AsyncTask implements TextWatcher {
	private EditText input;
	private String prefix;

	public IpScanTask(int port, EditText et) {
		input = et;
		WifiManager mgr = (WifiManager)FileManagerActivity.instance.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = mgr.getConnectionInfo();
		int ip = info.getIpAddress();
		// Zero means there is no Wi-Fi address; in that case no text is set and no scan starts.
		if (ip != 0) {
			prefix = ((ip & 0xFF)) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + ".";
			et.setText(prefix);
			// The listener is added after setText so that filling in the prefix does not cancel
			// the scan.
			input.addTextChangedListener(this);
			execute(new Integer[]{port, ((ip >> 24) & 0xFF)});
		}
	}

	private String probeHost(int last, int port) {
		if (last <= 0) {
			return null;
		}
		String host = prefix + Integer.toString(last);
		Socket sock = new Socket();
		try {
			// Each probe waits at most 200 ms. A timeout or a refused port just moves on, while any
			// other error is shown and ends this probe.
			sock.connect(new InetSocketAddress(host, port), 200);
			sock.close();
			return host;
		} catch (SocketTimeoutException | ConnectException ex) {
		} catch (Exception ex) {
			FileManagerActivity.showError(ex);
			return null;
		}
		return null;
	}
	
	protected String scanRange(Integer... args) {
		int port = args[0], lastOct = args[1], i = 1;
		// Probes alternate above and below the device's own octet at distances 1 to 39, skipping
		// values outside 1..254. Starting from 50 the order is 51, 49, 52, 48 and so on, for at
		// most 78 probes of 200 ms each.
		for (; i < 40; ++i) {
			String str;
			if (lastOct + i < 255) {
				str = probeHost(lastOct + i, port);
				if (str != null)
					return str;
			}
			if (lastOct - i > 0) {
				str = probeHost(lastOct - i, port);
				if (str != null)
					return str;
			}
		}
		return null;
	}
	
	public void stop() {
		cancel(true);
	}
	
	protected void applyHost(String str) {
		// The listener is removed before setText so that writing the result does not fire
		// beforeTextChanged and cancel the task.
		input.removeTextChangedListener(this);
		if (str != null) {
			input.setText(str);
		}
	}
	
	public void afterTextChanged(Editable s) {
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// Fires on any edit, so typing in the field stops the scan.
		cancel(true);
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return scanRange((Integer[])params);
	}

	@Override
	protected void onCancelled() {
		input.removeTextChangedListener(this);
	}

	@Override
	protected void onPostExecute(Object result) {
		applyHost((String) result);
	}
}
