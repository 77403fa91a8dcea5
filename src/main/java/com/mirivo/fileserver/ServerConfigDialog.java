/*
 * Builds a server settings dialog from AppSettings. The chord channel field appears only when
 * chord is on, and the DNS host, user and password fields are visible only while the DNS toggle is
 * checked. On confirm, the DNS fields are checked first and the dialog stays open if they fail.
 * The values are then written back into AppSettings, saved, and the dialog is dismissed. The data
 * limit is shown in kilobytes but stored in bytes.
 */
package com.mirivo.fileserver;

import com.mirivo.touch.R;
import android.content.Context;
import android.text.InputType;
import android.view.View;

import com.mirivo.touch.FileManagerActivity;
import com.mirivo.touch.files.Location;
import com.mirivo.touch.AppSettings;
import com.mirivo.touch.ui.BaseDialog;
import com.mirivo.touch.ui.CheckButton;
import com.mirivo.touch.ui.TextInputHolder;

public class ServerConfigDialog extends BaseDialog {
	/**
	 * channelEntry stays null when chord is off; onConfirm checks for this.
	 */
	TextInputHolder nameEntry, channelEntry, passwordEntry,
	dataLimitEntry, portEntry;
	private CheckButton sslToggle, dnsToggle;
	private TextInputHolder hostEntry, userEntry, authPasswordEntry;
	
	
	public ServerConfigDialog(Context context) {
		super(context);
		
		setTitle(R.string.fileServerConf);
				
		// Builds the name help text. With chord on, it lists the chord channel, then "or" and
		// Wi-Fi Direct; otherwise it lists only Wi-Fi Direct.
		StringBuilder sb = new StringBuilder(88);
		
		if (AppSettings.instance.chord) {
			sb.append(context.getString(R.string.chordChannel));
			sb.append(", ");
		}
				
		if (sb.length() > 0) {
			sb.append(context.getString(R.string.or));
			sb.append(" ");
		}
		
		sb.append(context.getString(R.string.wifiDirect));
		
		nameEntry = new TextInputHolder(R.string.name, context.getString(R.string.nameHlp, sb.toString()));
		nameEntry.input.setText(AppSettings.instance.name);
		nameEntry.input.setHint(R.string.defName);
		contentLayout.addView(nameEntry.view);
		addDivider();
		
		if (AppSettings.instance.chord) {
			channelEntry = new TextInputHolder(R.string.Channel, R.string.chordChannelHelp);
			channelEntry.input.setText(AppSettings.instance.channel);
			channelEntry.input.setHint("Chord");
			contentLayout.addView(channelEntry.view);				
			addDivider();
		}
		
	
		
		passwordEntry = new TextInputHolder(R.string.password, R.string.passMsg);
		passwordEntry.input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		passwordEntry.input.setHint(R.string.maybeB);
		passwordEntry.input.setText(AppSettings.instance.password);
		contentLayout.addView(passwordEntry.view);				
		addDivider();		
						
		dataLimitEntry = new TextInputHolder(R.string.dataLimit, R.string.limitMsg);
		dataLimitEntry.input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		dataLimitEntry.input.setHint("0");
		
		// Stored bytes are shown as whole kilobytes: 1500 shows as 1 and saves back as 1024. A
		// value of 0 turns the limit off.
		long limit = 0;
		
		if (AppSettings.instance.limit != 0)
		{
			limit = AppSettings.instance.limit / 1024;			
		}
		
		dataLimitEntry.input.setText(Long.toString(limit));
		contentLayout.addView(dataLimitEntry.view);				
		addDivider();
		
		sslToggle = new CheckButton(R.string.sslMode, R.string.sslMsg, AppSettings.instance.ssl);
		contentLayout.addView(sslToggle.view);				
		addDivider();		
		
		portEntry = new TextInputHolder(R.string.port, R.string.portMsg);
		portEntry.input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		portEntry.input.setHint("4444");
		portEntry.input.setText(Integer.toString(AppSettings.instance.port));
		contentLayout.addView(portEntry.view);		
		addDivider();
		
		// The visibility update runs after super.onClick so it sees the new checked state.
		dnsToggle = new CheckButton(R.string.dnsE, R.string.dnsH, AppSettings.instance.dns) {
			@Override
			public void onClick(View v) {
				super.onClick(v);
				updateAuthVisibility();
			}
		};
		contentLayout.addView(dnsToggle.view);		
		addDivider();
		
		hostEntry = new TextInputHolder(R.string.host, 0);
		hostEntry.input.setHint("");
		hostEntry.input.setText(AppSettings.instance.host);
		contentLayout.addView(hostEntry.view);				
		addDivider();
		
		
		userEntry = new TextInputHolder(R.string.user, 0);
		userEntry.input.setHint("my email");
		userEntry.input.setText(AppSettings.instance.user);
		contentLayout.addView(userEntry.view);				
		addDivider();
		
		authPasswordEntry = new TextInputHolder(R.string.password, 0);
		authPasswordEntry.input.setText(AppSettings.instance.authPassword);
		contentLayout.addView(authPasswordEntry.view);
		
		// Sets the initial visibility from the saved dns value.
		updateAuthVisibility();
		addConfirmButton();
	}
	
	/**
	 * GONE removes the fields from the layout rather than leaving empty space.
	 */
	private void updateAuthVisibility() {
		if (dnsToggle.isChecked()) {
			hostEntry.view.setVisibility(View.VISIBLE);
			userEntry.view.setVisibility(View.VISIBLE);
			authPasswordEntry.view.setVisibility(View.VISIBLE);
		} else {
			hostEntry.view.setVisibility(View.GONE);
			userEntry.view.setVisibility(View.GONE);
			authPasswordEntry.view.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onConfirm() {		
		try {			
			// invalid DNS values are refused before any setting changes; the dialog stays open
			if (dnsToggle.isChecked() && (hostEntry.getText().length() < 4 ||
					userEntry.getText().length() < 1 || authPasswordEntry.getText().length() < 1)) {
				FileManagerActivity.showMessage("Invalid settings");
				return;
			}

			if (channelEntry != null)
				AppSettings.instance.channel = channelEntry.getText();

			if (nameEntry!= null)
				AppSettings.instance.name = nameEntry.getText();
			
			// The port is parsed after the channel and name are assigned. A non-numeric port
			// therefore leaves those two changed in memory, unsaved, before the catch below shows
			// the error.
			AppSettings.instance.port = Integer.parseInt(portEntry.getText());
			AppSettings.instance.password = passwordEntry.getText();
			// Long.parseLong rejects decimal text such as "1.5", even though the field allows
			// decimal input, and the error goes to the catch below.
			AppSettings.instance.limit = Long.parseLong(dataLimitEntry.getText()) * 1024;
			AppSettings.instance.dns = dnsToggle.isChecked();
			AppSettings.instance.authPassword = authPasswordEntry.getText();
			AppSettings.instance.user =  userEntry.getText();
			AppSettings.instance.host =  hostEntry.getText();
			AppSettings.instance.ssl = sslToggle.isChecked();	
						
			// If these checks fail, the new values stay in memory unsaved and the dialog is still
			// dismissed.
			if (!AppSettings.instance.dns ||
					(AppSettings.instance.host.length() >= 4 &&
					AppSettings.instance.user.length() >= 1 &&
					AppSettings.instance.authPassword.length() >= 1)) {
				AppSettings.instance.save();				
			} else {
				FileManagerActivity.showMessage("Invalid settings");
			}
			
			dismiss();
		} catch (Exception e) {
			// The dialog stays open on any error, such as a non-numeric port or limit.
			FileManagerActivity.showError(e);
		}			
	}

	@Override
	protected Location getSettings() {
		return null;
	}
}
