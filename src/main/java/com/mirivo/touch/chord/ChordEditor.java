/*
 * Dialog for adding or editing a Chord connection. The constructor either starts a fresh
 * ChordStorage or takes the one behind the edited entry, then fills the channel, password and SSL
 * controls from it. onConfirm rejects an empty channel. Otherwise it copies the controls back into
 * that same storage, adds a new root folder when adding, and then hands over to the base dialog.
 * getSettings returns the storage object being edited.
 */
package com.mirivo.touch.chord;

import android.text.InputType;

import com.mirivo.touch.FileManagerActivity;
import com.mirivo.touch.R;
import com.mirivo.touch.base.ServerListPopup;
import com.mirivo.touch.files.Location;
import com.mirivo.touch.ui.CheckButton;
import com.mirivo.touch.ui.RenameDialog;
import com.mirivo.touch.ui.ServerEntry;
import com.mirivo.touch.ui.TextInputHolder;

public class ChordEditor extends RenameDialog {

	private ChordStorage chordItem;
	private TextInputHolder passwordField = new TextInputHolder(R.string.password, R.string.chordPassHelp);
	private TextInputHolder channelField;
	private CheckButton sslModeField;

	public ChordEditor(ServerListPopup serverListPopup, ServerEntry item) {
		super(serverListPopup, item);
		passwordField.input.setHint(R.string.maybeB);
		passwordField.input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

		channelField = new TextInputHolder(R.string.Channel, R.string.chordChannelHelp);

		if (item == null) {
			setTitle(R.string.chordAddT);
			// A new storage's host is already "Chord" through its constructor, so the prefilled
			// channel text matches it.
			chordItem = new ChordStorage(R.string.chord);
			channelField.input.setText("Chord");
		} else {
			setTitle(R.string.chordEdit);
			// The cast assumes the entry's location is a ChordStorage; any other location type
			// fails with ClassCastException here.
			chordItem = (ChordStorage) item.file.getLocation();
			channelField.input.setText(chordItem.host);
			passwordField.input.setText(chordItem.password);
		}

		sslModeField = new CheckButton(R.string.sslMode, R.string.sslMsg, chordItem.useSsl);

		contentLayout.addView(channelField.view);
		addDivider();
		contentLayout.addView(passwordField.view);
		addDivider();
		contentLayout.addView(sslModeField.view);
		addDivider();

		buildContent(R.string.showThumbnails, 0);

		if (item == null) {
			pendingText = "chordH";
			pendingCode = R.string.chordH;
		}
	}

	@Override
	protected Location getSettings() {
		return chordItem;
	}

	@Override
	protected void onConfirm() {
		// host is written only after the check, so a rejected empty value leaves chordItem as it was.
		String channel = channelField.getText();
		if (channel.length() == 0) {
			FileManagerActivity.showStringResource(R.string.chordConfFail);
		} else {
			chordItem.host = channel;
			// A title is filled from the channel only when blank, e.g. an empty title with channel
			// "Office" becomes "Office"; an existing title is kept.
			if (chordItem.title.length() == 0) {
				chordItem.title = chordItem.host;
			}
			chordItem.password = passwordField.getText();
			chordItem.useSsl = sslModeField.isChecked();
			// With a null entry, a ChordRootFolder wrapping the edited storage is added to the
			// owner's list before the base confirm runs.
			if (entry == null) {
				owner.adapter.addFile(new ChordRootFolder(chordItem));
			}
			super.onConfirm();
		}
	}
}
