/*
 * Holds app-wide settings as one static instance that init builds from a private SharedPreferences
 * file plus four Java-serialized files, and that save writes back. Scalar settings use short keys
 * in the preferences file; slots, transfer permissions, history and paths each live in their own
 * object file. Any failure reading one object file leaves an empty default in its place, so a
 * first launch or corrupt data never stops start-up. init must run before other classes read
 * instance, and save relies on FileManagerActivity.instance.
 */
package com.mirivo.touch;

import android.content.Context;
import android.content.SharedPreferences;

import com.mirivo.fileserver.ChordManager;
import com.mirivo.touch.chord2.WifiDirectRoot;
import com.mirivo.touch.files.FileItem;
import com.mirivo.touch.files.Location;
import com.mirivo.touch.files.RootDirectory;
import com.mirivo.touch.files.StorageLocation;
import com.mirivo.touch.ui.ServerEntry;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class AppSettings {
	public boolean chinaMode, useDefaults, dns, warn, ssl;
	public int mode, sensitivity, columnWidth, bitmapSize, port;
	public long license, limit;
	public String password, name, channel, authPassword, host, user;
	public boolean chord;
	public SharePermissions transfer;
	public RecentHistory history;
	public ArrayList<ServerEntry> slots;
	public ArrayList<String> paths;
	
	public static AppSettings instance;
	
	private AppSettings() {}
	
	private AppSettings(FileManagerActivity app) {
		SharedPreferences p = app.getSharedPreferences("c.p", Context.MODE_PRIVATE);
		mode = p.getInt("mode", 0);
		// When nothing is stored, the default comes from the activity.
		chinaMode = p.getBoolean("china", app.isChinaModeDefault());
		useDefaults = p.getBoolean("def", true);
		license = p.getLong("lic", 0);
		// These defaults are resource dimensions converted to pixels for the current display
		// density.
		columnWidth = p.getInt("col", app.getResources().getDimensionPixelSize(R.dimen.columnWidth));
		sensitivity = p.getInt("sens", app.getResources().getDimensionPixelSize(R.dimen.sens));
		bitmapSize = p.getInt("size", app.getResources().getDimensionPixelSize(R.dimen.bitmapSize));
		port = p.getInt("port", 4444);
		password = p.getString("pass", "");
		channel = p.getString("channel", "Chord");
		name = p.getString("name", app.getString(R.string.defName));		
		authPassword = p.getString("pas", null);
		host = p.getString("host", null);
		user = p.getString("user", null);
		dns = p.getBoolean("dns", false);
		warn = p.getBoolean("warn", true);
		ssl = p.getBoolean("ssl", false);
		limit = p.getLong("limit", 0);
		
		// A missing file, corrupt data, an unknown class or a failed cast all end here; the cast
		// checks only the ArrayList type, not its elements.
		try	{
			slots = (ArrayList<ServerEntry>)readObject(app, "c.r");
		} catch (Exception e) {
			slots = new ArrayList<ServerEntry>();
		}
		
		try	{
			transfer = (SharePermissions)readObject(app, "c.s");
		} catch (Exception e) {
			transfer = new SharePermissions();
		}
		
		try	{
			history = (RecentHistory)readObject(app, "c.h");
		} catch (Exception e) {
			history = new RecentHistory();
		}
		
		try	{
			paths = (ArrayList<String>)readObject(app, "c.u");
		} catch (Exception e) {
			paths = new ArrayList<String>();
		}
		
		// The saved chord value is never read back; it is recomputed from device support on every
		// launch.
		chord = ChordManager.isSupported(app.getApplicationContext());
	}
	
	static Object readObject(Context app, String name) throws IOException, ClassNotFoundException {
		// try-with-resources closes the stream even when readObject throws.
		try (ObjectInputStream in = new ObjectInputStream(app.openFileInput(name))) {
			return in.readObject();
		}
	}
	
	static void init(FileManagerActivity app) {
		instance = new AppSettings(app);
	}
	
	static void writeObject(Serializable o, Context app, String name) {
		// Errors are printed and swallowed, so a failure writing one object file does not stop
		// save from writing the rest.
		try	(ObjectOutputStream out = new ObjectOutputStream(app.openFileOutput(name, Context.MODE_PRIVATE))) {
			out.writeObject(o);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Linear search that returns the first slot whose file has an equal Location, or null.
	 */
	public ServerEntry findSlot(Location loc) {
		for (ServerEntry s: slots)
			if (loc.equals(s.file.getLocation()))
				return s;
		return null;
	}
	
	public void save() {
		Context app = FileManagerActivity.instance;		
		
		SharedPreferences.Editor p = app.getSharedPreferences("c.p", Context.MODE_PRIVATE).edit();
		p.putInt("mode", mode);
		p.putBoolean("china", chinaMode);
		p.putBoolean("chord", chord);
		p.putBoolean("def", useDefaults);
		p.putLong("lic", license);
		p.putInt("col", columnWidth);
		p.putInt("sens", sensitivity);
		p.putInt("size", bitmapSize);
		p.putInt("port", port);
		p.putString("pass", password);
		p.putString("channel", channel);
		p.putString("name", name);		
		p.putString("pas", authPassword);
		p.putString("host", host);
		p.putString("user", user);
		p.putBoolean("dns", dns);
		p.putBoolean("warn", warn);
		p.putBoolean("ssl", ssl);
		p.putLong("limit", limit);
		// commit writes the preferences synchronously before the object files are written.
		p.commit();
		
		writeObject(slots, app, "c.r");
		writeObject(transfer, app, "c.s");
		writeObject(history, app, "c.h");
		writeObject(paths, app, "c.u");
	}
	
	public void removeSlot(FileItem item) {
		// Scans from the end, so only the last slot whose file equals item is removed.
		for (int i=slots.size()-1; i>=0; i--)
			if (slots.get(i).file.equals(item)) {
				slots.remove(i);
				break;
			}
	}
	
	/**
	 * Adds an unchecked slot for each storage volume, the root directory and the Wi-Fi Direct root
	 * that has none yet; existing slots keep their checked state and none are removed. The live
	 * list is returned, not a copy.
	 */
	public ArrayList<ServerEntry> refreshSlots() {
		ServerEntry existing;
		
		for (StorageLocation s: FileManagerActivity.storageReceiver.getVolumes()) {
			existing = findSlot(s);			
			if (existing==null) {
				existing = new ServerEntry(new RootDirectory(s));
				existing.checked = false;
				slots.add(existing);
			}
		}
		RootDirectory root = new RootDirectory();
		if (findSlot(root.getLocation())==null) {
			ServerEntry s = new ServerEntry(root);
			s.checked = false;
			slots.add(s);
		}
		WifiDirectRoot wroot = new WifiDirectRoot();
		if (findSlot(wroot.getLocation())==null) {
			ServerEntry s = new ServerEntry(wroot);
			s.checked = false;
			slots.add(s);
		}
		return slots;
	}
	
	public boolean hasActive() {
		for (ServerEntry e: slots)
			if (e.checked)
				return true;
		return false;
	}
}
