/*
 * Lists ServerEntry rows, each showing an icon, the file name and an enabled checkbox. Adding a
 * file rejects it if its location is already listed. Toggling a checkbox stores the state on its
 * entry, calls onRemoved when unchecked and refreshes both file panels.
 */
package com.mirivo.touch.ui;

import com.mirivo.touch.R;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirivo.touch.FileManagerActivity;
import com.mirivo.touch.files.FileItem;

import java.util.ArrayList;

public class ServerListAdapter extends ArrayAdapter<ServerEntry> implements CompoundButton.OnCheckedChangeListener {

	public ServerListAdapter(ArrayList<ServerEntry> entries) {
		super(FileManagerActivity.instance, 0, entries);
	}

	public void addFile(FileItem file) {
		// A duplicate location only shows the duplicateName message and leaves the list unchanged.
		for (int i = 0; i < getCount(); i++) {
			if (getItem(i).file.getLocation().equals(file.getLocation())) {
				FileManagerActivity.showStringResource(R.string.duplicateName);
				return;
			}
		}
		add(new ServerEntry(file));
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imgView;
		CheckBox chk;
		ServerEntry entry = getItem(position);
		if (convertView == null) {
			convertView = FileManagerActivity.inflateLayout(R.layout.rootlist_row);
			chk = (CheckBox)convertView.findViewById(R.id.serverEnabled);
			// The listener is attached once per inflated row. Recycled rows keep it, and the tag
			// tells it which entry the row now shows.
			chk.setOnCheckedChangeListener(this);
			imgView = (ImageView)convertView.findViewById(R.id.serverIcon);
		} else {
			chk = (CheckBox)convertView.findViewById(R.id.serverEnabled);
			imgView = (ImageView)convertView.findViewById(R.id.serverIcon);
			imgView.invalidate();
		}
		// Rebinding the label on every call keeps entry.label pointing at the view that currently
		// shows this entry, which RenameDialog uses to update the name.
		entry.label = (TextView)convertView.findViewById(R.id.serverRowName);
		imgView.setImageResource(ServerEntry.iconFor(entry.file));
		imgView.setTag(entry);
		entry.label.setTag(entry);
		// The tag is set before setChecked, so if rebinding changes the box state, the listener
		// call it triggers updates this entry and not the row's previous one.
		chk.setTag(entry);
		entry.label.setText(entry.file.getName());
		chk.setChecked(entry.checked);
		return convertView;
	}

	public void onCheckedChanged(CompoundButton button, boolean checked) {
		ServerEntry entry = (ServerEntry)button.getTag();
		entry.checked = checked;
		if (!checked) {
			entry.file.onRemoved();
		}
		FileManagerActivity.leftPanel.refresh();
		FileManagerActivity.rightPanel.refresh();
	}
}
