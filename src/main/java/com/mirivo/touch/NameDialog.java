/*
 * Collects one file name in an alert dialog, prefilled with the base name of the item being
 * renamed, and passes the trimmed text to onNameEntered. The OK button and any editor action both
 * go through submitName, which then cancels the dialog. Cancelling fires the listener set in
 * show(), so the host's selection is cleared whether or not a name was submitted. show() must have
 * run first, since submitName cancels the dialog it creates.
 */
package com.mirivo.touch;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mirivo.touch.board.FileItem;

import java.util.regex.Pattern;

public abstract class NameDialog {
	AlertDialog.Builder builder;
	AlertDialog dialog;
	FileManagerActivity host;

	NameDialog(FileManagerActivity activity, FileItem renameItem, int titleId) {
		host = activity;
		builder = new AlertDialog.Builder(activity);
		builder.setTitle(titleId);
        final View nameEntry = FileManagerActivity.inflateLayout(R.layout.new_name);
		builder.setView(nameEntry);
		final TextView nameView = (TextView) nameEntry.findViewById(R.id.newName);
		nameView.setFilters(new InputFilter[] { new NameFilter() });
		nameView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				submitName(nameView);
				return false;
			}
		});
		if (renameItem != null) {
			nameView.setText(renameItem.file.getBaseName());
		}
		ImageButton button = (ImageButton) nameEntry.findViewById(R.id.okName);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				submitName(nameView);
			}
		});
	}

	private void submitName(TextView nameView) {
		String name = nameView.getText().toString().trim();
		// Blank or whitespace-only input skips onNameEntered but still closes the dialog.
		if (name.length() > 0)
			onNameEntered(name);
		dialog.cancel();
	}

	void show() {
		dialog = builder.show();
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				host.clearSelection();
			}
		});
	}

	abstract void onNameEntered(String name);

	static class NameFilter implements InputFilter
	{
		private Pattern namePattern;
	
		NameFilter() {
			namePattern = Pattern.compile("^[^/./\\:*?\"<>|]+$");
		}

		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			// Returning null keeps the typed chunk and returning "" drops all of it. A deletion
			// has an empty source, so the "" it gets is what it removes anyway. The limit checks
			// the text before the edit, so at 245 characters a 10-character paste is still
			// accepted.
			if (end - start > 0 && dest.length() < 246) {
				CharSequence c = source.subSequence(start, end);
				if (namePattern.matcher(c).matches()) {
					return null;
				}
			}
			return "";
		}
	}
}
