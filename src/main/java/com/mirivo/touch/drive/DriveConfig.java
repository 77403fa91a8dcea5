/*
 * Builds the dialog that adds or edits a Drive location. The constructor lists the device's Google
 * accounts in a spinner, preselects the account the source last used, and adds three option
 * checkboxes bound to the source's flags. Picking an account writes it straight into the
 * credential. onConfirm then copies the credential and the checkbox states back into the source
 * before the base class handles confirmation. Only when adding a new location does onConfirm also
 * start a background login, which on success appends a root folder to the owner's list and
 * refreshes both panels. With no accounts, the constructor launches the account chooser and
 * returns before building any content.
 */
package com.mirivo.touch.drive;

import com.mirivo.touch.R;
import android.accounts.Account;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.mirivo.touch.FileManagerActivity;
import com.mirivo.touch.base.ServerListPopup;
import com.mirivo.touch.files.Location;
import com.mirivo.touch.ui.CheckButton;
import com.mirivo.touch.ui.RenameDialog;
import com.mirivo.touch.ui.ServerEntry;

import java.util.Arrays;

public class DriveConfig extends RenameDialog implements AdapterView.OnItemSelectedListener {

	/**
	 * Logs in off the UI thread. onPreExecute shows a modal spinner, doInBackground builds the
	 * Drive client through the source, and onPostExecute or onCancelled dismisses the spinner. The
	 * raw AsyncTask types mean the result travels as Object and is cast back to Exception.
	 */
	private class DriveLoginTask extends AsyncTask {
		private Drive		drive;
		private ProgressDialog	progressDialog;

		/**
		 * Returns the failure instead of throwing it, so it reaches the UI thread as the task's
		 * result; null means the client was built. It reads the outer source field and ignores
		 * params.
		 */
		protected Exception loadDrive(DriveSource ... params) {
			try {
				drive = source.getDrive();
				return null;
			} catch (Exception ee) {
				return ee;
			}
		}

		protected void handleResult(Exception result) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (result == null) {
				// Only a newly added location gets a root folder in the list; an edited entry
				// already carries its file.
				if (entry == null && drive != null) {
					owner.adapter.addFile(new RootFolder(source));
					FileManagerActivity.leftPanel.refresh();
					FileManagerActivity.rightPanel.refresh();
				}
			} else {
				FileManagerActivity.showError(result);
			}
		}

		protected Object doInBackground(Object... params) {
			return loadDrive((DriveSource[]) params);
		}

		protected void onCancelled() {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}

		protected void onPostExecute(Object result) {
			handleResult((Exception) result);
		}

		protected void onPreExecute() {
			// The final true makes the dialog indeterminate, since there is no measurable progress
			// to show.
			progressDialog = ProgressDialog.show(FileManagerActivity.instance, "", "Login to Drive please wait...", true);
			progressDialog.show();
		}
	}

	private GoogleAccountCredential	credential;
	private Account[]		accounts;

	private CheckButton		showDocOption;
	private CheckButton		sharedWithMeOption;
	private CheckButton		trashOption;
	private DriveSource		source;

	public DriveConfig(ServerListPopup popup, ServerEntry entry) {
		super(popup, entry);
		// Asks for the full Drive scope, the same scope DriveSource uses when it builds its own
		// credential.
		credential = GoogleAccountCredential.usingOAuth2(FileManagerActivity.instance, Arrays.asList(DriveScopes.DRIVE));
		accounts = credential.getGoogleAccountManager().getAccounts();
		// With no accounts, the chooser intent lets the user add one. source stays null and no
		// widgets are added to the dialog.
		if (accounts == null || accounts.length == 0) {
			try {
				FileManagerActivity.instance.startActivity(credential.newChooseAccountIntent());
			} catch (ActivityNotFoundException ee) {
				FileManagerActivity.showMessage("Add new Google account first!");
			}
			return;
		}
		if (entry == null) {
			setTitle(R.string.driveAdd);
			source = new DriveSource(R.string.drive);
			// A new source takes whatever account the credential holds now, which may be null
			// until a spinner selection sets one.
			source.selectedAccount = credential.getSelectedAccountName();
		} else {
			source = (DriveSource) entry.file.getLocation();
			setTitle(R.string.driveEdit);
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(FileManagerActivity.instance, android.R.layout.simple_spinner_item);
		// Stays -1 when the saved account is no longer on the device, which leaves the spinner on
		// its first item. For example, accounts a and b with saved account b give selection 1.
		int selection = -1;
		for (int i = 0; i < accounts.length; i++) {
			adapter.add(accounts[i].name);
			if (accounts[i].name.equals(source.selectedAccount)) {
				selection = i;
			}
		}
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		View layout = FileManagerActivity.inflateLayout(R.layout.drive_conf);
		Spinner spinner = (Spinner) layout.findViewById(R.id.accounts);
		spinner.setAdapter(adapter);
		if (selection > -1) {
			spinner.setSelection(selection);
		}
		// Spinner also reports its initial selection, so the credential ends up naming the shown
		// account even if the user never touches the spinner.
		spinner.setOnItemSelectedListener(this);
		contentLayout.addView(layout);
		addDivider();
		showDocOption = new CheckButton(R.string.showDoc, R.string.showDocMsg, source.showDocs);
		sharedWithMeOption = new CheckButton(R.string.showSharedWithMe, R.string.sharedWithMeMsg, source.showSharedWithMe);
		// Passes 0 where the other two options pass a message string id.
		trashOption = new CheckButton(R.string.useTrash, 0, source.useTrash);
		// Options are shown in the order shared, trash, docs, each followed by a divider, which
		// differs from the order they were created in.
		contentLayout.addView(sharedWithMeOption.view);
		addDivider();
		contentLayout.addView(trashOption.view);
		addDivider();
		contentLayout.addView(showDocOption.view);
		addDivider();
		buildContent(R.string.showThumbnails, R.string.deleteEmptyDirs);
	}

	protected void onConfirm() {
		// The account is read back from the credential, because spinner selections update only the
		// credential and not the source.
		source.selectedAccount = credential.getSelectedAccountName();
		// Handing over the credential clears the source's client and token, so the next getDrive
		// call works with the chosen account.
		source.setCredential(credential);
		source.showDocs = showDocOption.isChecked();
		source.showSharedWithMe = sharedWithMeOption.isChecked();
		source.useTrash = trashOption.isChecked();
		// The flags are set first, so the source that getSettings hands to the base class already
		// holds them.
		super.onConfirm();
		if (entry == null) {
			new DriveLoginTask().execute(new DriveSource[] { source });
		}
	}

	protected Location getSettings() {
		return source;
	}

	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		// pos indexes accounts directly because the adapter was filled from that array in the same
		// order.
		credential.setSelectedAccountName(accounts[pos].name);
	}

	public void onNothingSelected(AdapterView<?> parent) {
	}

}
