package com.mirivo.fileserver;

import com.mirivo.touch.R;
import android.content.Context;
import android.text.InputType;
import android.view.View;

import com.mirivo.touch.FileManagerActivity;
import com.mirivo.touch.Resources.StringIds;
import com.mirivo.touch.files.Location;
import com.mirivo.touch.AppSettings;
import com.mirivo.touch.ui.BaseDialog;
import com.mirivo.touch.ui.CheckButton;
import com.mirivo.touch.ui.TextInputHolder;

public class ServerConfigDialog extends BaseDialog {
	TextInputHolder nameEntry, channelEntry, passwordEntry,
	dataLimitEntry, portEntry;
	private CheckButton sslToggle, dnsToggle;
	private TextInputHolder hostEntry, userEntry, passEntry;
	
	
	public ServerConfigDialog(Context context) {
		super(context);
		
		setTitle(R.string.fileServerConf);
				
		StringBuilder sb = new StringBuilder(88);
		
		if (AppSettings.chord) {
			sb.append(context.getString(R.string.chordChannel));
			sb.append(", ");
		}
				
		if (sb.length() > 0) {
			sb.append(context.getString(R.string.or));
			sb.append(" ");
		}
		
		sb.append(context.getString(R.string.wifiDirect));
		
		nameEntry = new TextInputHolder(R.string.name, context.getString(R.string.nameHlp, sb.toString()));
		nameEntry.input.setText(AppSettings.name);
		nameEntry.input.setHint(R.string.defName);
		contentLayout.addView(nameEntry.view);
		addDivider();
		
		if (AppSettings.chord) {
			channelEntry = new TextInputHolder(R.string.Channel, R.string.chordChannelHelp);
			channelEntry.input.setText(AppSettings.channel);
			channelEntry.input.setHint("Chord");
			contentLayout.addView(channelEntry.view);				
			addDivider();
		}
		
	
		
		passwordEntry = new TextInputHolder(R.string.password, R.string.passMsg);
		passwordEntry.input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		passwordEntry.input.setHint(R.string.maybeB);
		passwordEntry.input.setText(AppSettings.password);
		contentLayout.addView(passwordEntry.view);				
		addDivider();		
						
		dataLimitEntry = new TextInputHolder(R.string.dataLimit, R.string.limitMsg);
		dataLimitEntry.input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		dataLimitEntry.input.setHint("0");
		
		long limit = 0;
		
		if (AppSettings.limit != 0)
		{
			limit = AppSettings.limit / 1024;			
		}
		
		dataLimitEntry.input.setText(Long.toString(limit));
		contentLayout.addView(dataLimitEntry.view);				
		addDivider();
		
		sslToggle = new CheckButton(R.string.sslMode, R.string.sslMsg, AppSettings.ssl);
		contentLayout.addView(sslToggle.view);				
		addDivider();		
		
		portEntry = new TextInputHolder(R.string.port, R.string.portMsg);
		portEntry.input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		portEntry.input.setHint("4444");
		portEntry.input.setText(Integer.toString(AppSettings.port));
		contentLayout.addView(portEntry.view);		
		addDivider();
		
		dnsToggle = new CheckButton(R.string.dnsE, R.string.dnsH, AppSettings.dns) {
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
		hostEntry.input.setText(AppSettings.host);
		contentLayout.addView(hostEntry.view);				
		addDivider();
		
		
		userEntry = new TextInputHolder(R.string.user, 0);
		userEntry.input.setHint("my email");
		userEntry.input.setText(AppSettings.user);
		contentLayout.addView(userEntry.view);				
		addDivider();
		
		passEntry = new TextInputHolder(R.string.password, 0);
		passEntry.input.setText(AppSettings.authPassword);
		contentLayout.addView(passEntry.view);
		
		updateAuthVisibility();
		addConfirmButton();
	}
	
	private void updateAuthVisibility() {
		if (dnsToggle.isChecked()) {
			hostEntry.view.setVisibility(View.VISIBLE);
			userEntry.view.setVisibility(View.VISIBLE);
			passEntry.view.setVisibility(View.VISIBLE);
		} else {
			hostEntry.view.setVisibility(View.GONE);
			userEntry.view.setVisibility(View.GONE);
			passEntry.view.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onConfirm() {		
		try {			
			if (channelEntry != null)
				AppSettings.channel = channelEntry.getText();

			if (nameEntry!= null)
				AppSettings.name = nameEntry.getText();
			
			AppSettings.port = Integer.parseInt(portEntry.getText());
			AppSettings.password = passwordEntry.getText();
			AppSettings.limit = Long.parseLong(dataLimitEntry.getText()) * 1024;
			AppSettings.dns = dnsToggle.isChecked();
			AppSettings.authPassword = passEntry.getText();
			AppSettings.user =  userEntry.getText();
			AppSettings.host =  hostEntry.getText();
			AppSettings.ssl = sslToggle.isChecked();	
						
			if (!AppSettings.dns ||
					(AppSettings.host.length() >= 4 &&
					AppSettings.user.length() >= 1 &&
					AppSettings.authPassword.length() >= 1)) {
				AppSettings.save();				
			} else {
				FileManagerActivity.showMessage("Invalid settings");
			}
			
			dismiss();
		} catch (Exception e) {
			FileManagerActivity.showError(e);
		}			
	}

	@Override
	protected Location getSettings() {
		return null;
	}
}
