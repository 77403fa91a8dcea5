/*
 * Adds a one-line name field above the option toggles of OptionsDialog. On confirm, the trimmed
 * text becomes the location's title, and the row label and tile are refreshed before the parent
 * saves the settings.
 */
package com.mirivo.touch.ui;

import com.mirivo.touch.R;
import android.text.InputFilter;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirivo.touch.FileManagerActivity;
import com.mirivo.touch.base.ServerListPopup;
import com.mirivo.touch.files.Location;

public abstract class RenameDialog extends OptionsDialog {
	private EditText nameInput;

	public RenameDialog(ServerListPopup owner, ServerEntry entry) {
		super(owner, entry);
	}

	protected void onConfirm() {
		Location loc = getSettings();
		// Set before super.onConfirm so that AppSettings.save stores the new title.
		loc.title = nameInput.getText().toString().trim();
		if (entry != null) {
			if (entry.label != null) {
				entry.label.setText(getSettings().title);
			}
			FileManagerActivity.refreshTile(entry.file);
		}
		super.onConfirm();
	}

	protected void buildContent(int rThumb, int rEmpty) {
		LinearLayout nameRow = new LinearLayout(getContext());
		nameRow.setOrientation(LinearLayout.HORIZONTAL);
		nameRow.setGravity(Gravity.CENTER_HORIZONTAL);
		TextView tv = new TextView(getContext());
		tv.setPadding(5, 5, 8, 5);
		tv.setTextAppearance(tv.getContext(), android.R.style.TextAppearance_Large);
		tv.setText(R.string.name);
		nameRow.addView(tv);
		nameInput = new EditText(getContext());
		nameInput.setSingleLine();
		nameRow.addView(nameInput);
		// Because the 12-character filter is installed before setText, a longer stored title is
		// cut to 12 characters when shown.
		nameInput.setFilters(new InputFilter[] {new InputFilter.LengthFilter(12)});
		nameInput.setText(getSettings().title);
		// The name row goes to index 0 and its divider to index 1 before super.buildContent, which
		// appends the toggles and then shows the dialog.
		contentLayout.addView(nameRow, 0);
		insertDivider(1);
		super.buildContent(rThumb, rEmpty);
	}

	protected abstract Location getSettings();
}
