/*
 * Keeps a static list of storage volumes and rebuilds it when media is mounted, unmounted or
 * removed, then refreshes both file panels. The constructor scans at once, so roots is filled
 * before register() runs. When a scan finds nothing, getVolumes falls back to whichever standard
 * public media folders exist. These are built once and cached in cachedRoots until the next scan
 * clears it.
 */
package com.mirivo.touch;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;

import com.mirivo.touch.files.StorageLocation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class StorageReceiver extends BroadcastReceiver
{
	public static ArrayList<StorageLocation> roots = new ArrayList<StorageLocation>(3);
	private static ArrayList<StorageLocation> cachedRoots;

	@SuppressLint("NewApi")
	public static ArrayList<StorageLocation> getRoots() {
		if (cachedRoots == null) {
			cachedRoots = new ArrayList<StorageLocation>(8);
			addPublicDir(android.os.Environment.DIRECTORY_DCIM);
			addPublicDir(android.os.Environment.DIRECTORY_PICTURES);
			addPublicDir(android.os.Environment.DIRECTORY_MOVIES);
			addPublicDir(android.os.Environment.DIRECTORY_MUSIC);
			addPublicDir(android.os.Environment.DIRECTORY_DOWNLOADS);
			if (android.os.Build.VERSION.SDK_INT >= 19)
				addPublicDir(android.os.Environment.DIRECTORY_DOCUMENTS);
			addPublicDir(android.os.Environment.DIRECTORY_PODCASTS);
			addPublicDir(android.os.Environment.DIRECTORY_RINGTONES);
		}
		return cachedRoots;
	}

	private static void addPublicDir(String dirName) {
		File dir = android.os.Environment.getExternalStoragePublicDirectory(dirName);
		if (dir != null && dir.exists())
			cachedRoots.add(new StorageLocation(dir.getName(), 9, dir.getAbsolutePath()));
	}

	private boolean containsPath(String path) {
		for (StorageLocation item : roots)
			if (item.path.equals(path))
				return true;
		return false;
	}

	private void scanRoots() {
		cachedRoots = null;
		roots.clear();
		int rootPos = 0;
		// search for SD slots
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN_MR2 && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
			// This pass runs only on API levels 19 through 23. A child counts as a volume when it
			// can be listed, has entries and its path does not end in "emulated" or "asec";
			// volumes are numbered from 0 in listing order.
			File[] folders = new File("/storage").listFiles();
			if (folders != null) {
				for (int i = 0; i < folders.length; i++) {
					File folder = folders[i];
					File[] files = folder.listFiles();
					if (files != null && files.length > 0 && !folder.getAbsolutePath().endsWith("emulated")
							&& !folder.getAbsolutePath().endsWith("asec")) {
						StorageLocation volume = new StorageLocation(folder.getName(), rootPos, folder.getAbsolutePath());
						roots.add(volume);
						rootPos++;
					}
				}
			}
		}
		// get primary storage
		if (rootPos == 0) {
			// Reached only when the /storage pass added nothing. containsPath keeps a mount point
			// that is already listed from being added twice.
			File p = android.os.Environment.getExternalStorageDirectory();
			if (p != null && p.exists() && !containsPath(p.getAbsolutePath())) {
				StorageLocation volume = new StorageLocation("sdcard", rootPos++, p.getAbsolutePath());
				roots.add(volume);
			}
			try {
				FileInputStream f = new FileInputStream("/proc/mounts");
				InputStreamReader streamReader = new InputStreamReader(f);
				BufferedReader sdReader = new BufferedReader(streamReader);
				String line;
				while ((line = sdReader.readLine()) != null) {
					if (line.startsWith("/dev/block")) {
						// For a line such as "/dev/block/x /mnt/ext vfat rw,...", vfatIndex points
						// at the space before vfat. The last space before that marks the start of
						// the mount point, so the substring between them is "/mnt/ext". Lines
						// containing " ro," are skipped.
						int vfatIndex = line.indexOf(" vfat ");
						if (vfatIndex > 11 && line.indexOf(" ro,") == -1) {
							int start = line.lastIndexOf(" ", vfatIndex - 1);
							String mountPoint = line.substring(start + 1, vfatIndex);
							p = new File(mountPoint);
							if (p.exists() && !containsPath(mountPoint)) {
								StorageLocation volume = new StorageLocation(p.getName(), rootPos++, mountPoint);
								roots.add(volume);
							}
						}
					}
				}
				f.close();
			}
			catch (Exception e) {
				// A read or parse failure is shown to the user, and any volumes found up to that
				// point are kept.
				FileManagerActivity.showError(e);
			}
		}
	}

	StorageReceiver() {
		scanRoots();
	}

	void register(ContextWrapper context) {
		IntentFilter filter = new IntentFilter();
		filter.addAction(android.content.Intent.ACTION_MEDIA_UNMOUNTED);
		filter.addAction(android.content.Intent.ACTION_MEDIA_BAD_REMOVAL);
		filter.addAction(android.content.Intent.ACTION_MEDIA_MOUNTED);
		// Media broadcasts carry a file: URI, and a filter with no data scheme would not match
		// intents that have data.
		filter.addDataScheme("file");
		context.registerReceiver(this, filter);
	}

	public ArrayList<StorageLocation> getVolumes()
	{
		return roots.isEmpty() ? getRoots() : roots;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		FileManagerActivity.showMessage(intent.getAction());
		scanRoots();
		FileManagerActivity.leftPanel.refresh();
		FileManagerActivity.rightPanel.refresh();
	}
}
