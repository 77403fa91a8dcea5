/*
 * Base for per-location settings dialogs. buildContent creates four toggles from the Location
 * returned by getSettings and shows the dialog, and onConfirm writes the toggles back, saves
 * AppSettings and closes. Closing also dismisses the owning server list popup when a location is
 * active. A queued hint is shown once the window gains focus.
 */
package com.mirivo.touch.ui;

import com.mirivo.touch.R;
import android.view.Window;

import com.mirivo.touch.FileManagerActivity;
import com.mirivo.touch.base.ServerListPopup;
import com.mirivo.touch.files.Location;
import com.mirivo.touch.AppSettings;

public abstract class OptionsDialog extends BaseDialog {

	protected ServerEntry entry;
	protected CheckButton allFilesBox, hiddenFilesBox, thumbnailsBox, emptyDirsBox;
	protected String pendingText;
	protected int pendingCode;
	public ServerListPopup owner;

	public OptionsDialog(ServerListPopup owner, ServerEntry entry) {
		super(FileManagerActivity.instance, Window.FEATURE_LEFT_ICON);
		this.owner = owner;
		this.entry = entry;
	}

	protected void onConfirm() {
		Location settings = getSettings();
		settings.writable = allFilesBox.isChecked();
		settings.hidden = hiddenFilesBox.isChecked();
		settings.selectable = emptyDirsBox.isChecked();
		// Only a change to visible calls dropLocation; the other three flags are copied with no
		// side effects. For type 26 the three rows left out of the layout still hold their initial
		// values, so confirming writes those values back unchanged.
		if (settings.visible != thumbnailsBox.isChecked()) {
			settings.visible = thumbnailsBox.isChecked();
			FileManagerActivity.dropLocation(settings);
		}
		AppSettings.instance.save();
		cancel();
	}

	protected void buildContent(int rThumb, int rEmpty) {
		Location settings = getSettings();
		thumbnailsBox = new CheckButton(R.string.ShowThumbnails, rThumb, settings.visible);
		allFilesBox = new CheckButton(R.string.ShowAllFiles, R.string.showAllFiles, settings.writable);
		hiddenFilesBox = new CheckButton(R.string.ShowHiddenFiles, R.string.showHiddenFiles, settings.hidden);
		emptyDirsBox = new CheckButton(R.string.DeleteEmptyDirs, rEmpty, settings.selectable);
		contentLayout.addView(thumbnailsBox.view);
		if (settings.getType() != 26) {
			addDivider();
			contentLayout.addView(allFilesBox.view);
			addDivider();
			contentLayout.addView(hiddenFilesBox.view);
			addDivider();
			contentLayout.addView(emptyDirsBox.view);
		}
		if (entry != null) {
			setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, ServerEntry.iconFor(entry.file));
		}
		addConfirmButton();
	}

	@Override
	public void cancel() {
		super.cancel();
		if (AppSettings.instance.hasActive()) {
			owner.dismiss();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus && pendingText != null) {
			// pendingText is cleared after the hint is shown so it appears only once, and
			// pendingCode is passed along unchanged.
			FileManagerActivity.hintHelper.showHint(pendingText, pendingCode, contentLayout);
			pendingText = null;
		}
	}    
}
