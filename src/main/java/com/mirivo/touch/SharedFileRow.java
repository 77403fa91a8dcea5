/*
 * Builds one share-dialog row for a shared directory, inflated lazily by buildRow. Its read-only
 * box and remove button write straight through to the app's transfer permissions.
 */
package com.mirivo.touch;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.mirivo.touch.board.FileItem;

class SharedFileRow implements CompoundButton.OnCheckedChangeListener
{
	private FileItem item;
	private LinearLayout row;
	private CheckBox readOnlyBox;
	private Button removeButton;

	SharedFileRow(FileItem item) {
		this.item = item;
	}

	LinearLayout buildRow() {
		if (row == null) {
	        row = (LinearLayout)FileManagerActivity.inflateLayout(R.layout.share_row);
			readOnlyBox = (CheckBox)row.findViewById(R.id.readOnly);
			removeButton = (Button)row.findViewById(R.id.remove);
			removeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ShareDialog.sharedList.removeView(row);
					AppSettings.instance.transfer.removeFile(item.file);
				}
			});

			// A file that is itself read-only gets a checked box with no listener, so toggling the
			// box changes nothing. Otherwise the box starts from the stored flag, which reads as
			// true when none was stored.
			if (item.file.isReadOnly())
				readOnlyBox.setChecked(true);
			else {
				readOnlyBox.setChecked(AppSettings.instance.transfer.isReadOnly(SharePermissions.fullPath(item.file)));
				readOnlyBox.setOnCheckedChangeListener(this);
			}
		}
		return row;
	}

	@Override
	public boolean equals(Object obj) {
		SharedFileRow sfr = (SharedFileRow) obj;
		return item.file.equals(sfr.item.file);
	}

	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		AppSettings.instance.transfer.setReadOnly(item.file, isChecked);
	}
}
