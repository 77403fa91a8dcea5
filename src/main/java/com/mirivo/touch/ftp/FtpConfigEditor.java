/*
 * Dialog for creating or editing an FTP server profile. For a new profile it starts from defaults
 * and scans for hosts on the entered port; for an existing one it loads the profile's fields. On
 * confirm it writes the fields back and, for a new profile, adds an FtpRoot slot to the owner's
 * adapter.
 */
package com.mirivo.touch.ftp;

import com.mirivo.touch.R;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.mirivo.touch.FileManagerActivity;
import com.mirivo.touch.base.ServerListPopup;
import com.mirivo.touch.files.Location;
import com.mirivo.touch.ui.IpScanTask;
import com.mirivo.touch.ui.RenameDialog;
import com.mirivo.touch.ui.ServerEntry;

public class FtpConfigEditor extends RenameDialog
{

	/**
	 * Static, so a single scan runs across all editors, and each new port stops and replaces the
	 * previous scan.
	 */
	private static IpScanTask scanner;
	private FtpServer profile;
	private EditText hostField;
	private EditText passwordField;
	private EditText portField;
	private EditText userField;
	private EditText pathField;

	public FtpConfigEditor(ServerListPopup popup, ServerEntry item)
	{
		super(popup, item);
		View content = FileManagerActivity.inflateLayout(R.layout.ftp_conf);
		this.contentLayout.addView(content);
		this.addDivider();

		hostField = content.findViewById(R.id.host);
		passwordField = content.findViewById(R.id.password);
		userField = content.findViewById(R.id.user);
		portField = content.findViewById(R.id.port);
		pathField = content.findViewById(R.id.path);

		if (item == null)
		{
			setTitle(R.string.ftpAddT);
			this.profile = new FtpServer(R.string.ftp);
			portField.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void afterTextChanged(Editable s)
				{
					try
					{
						// Only a port that parses starts a new scan; non-numeric text throws and
						// is ignored.
						int port = Integer.parseInt(portField.getText().toString().trim());
						if (scanner != null)
							scanner.stop();
						scanner = new IpScanTask(port, hostField);
					}
					catch (Exception ignore)
					{
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
				}
			});
			// Set after the watcher is attached, so the default port 21 starts the first scan.
			portField.setText("21");
		}
		else
		{
			setTitle(R.string.ftpEdit);
			profile = (FtpServer)item.file.getLocation();
			hostField.setText(profile.host);
			portField.setText(Integer.toString(profile.port));
			userField.setText(profile.user);
			passwordField.setText(profile.password);
			// onConfirm stores the path with a leading slash, and that slash is dropped for
			// display.
			pathField.setText(profile.path.substring(1));
		}
		buildContent(R.string.showThumbnails2, 0);
		if (item == null)
		{
			pendingText = "ftpH";
			pendingCode = R.string.ftpH;
		}
	}

	@Override
	protected void onConfirm()
	{
		profile.user = userField.getText().toString().trim();
		profile.host = hostField.getText().toString().trim();
		try
		{
			// An unparseable port leaves the previous value, which is 21 for a new profile.
			profile.port = Integer.parseInt(portField.getText().toString().trim());
		}
		catch (Exception ignore)
		{
		}
		String password = passwordField.getText().toString().trim();
		// Trimming happens first, so a whitespace-only password is also stored as null.
		profile.password = (password.length() <= 0) ? null : password;
		profile.path = pathField.getText().toString().trim();
		if (!profile.path.startsWith("/"))
			profile.path = "/" + profile.path;
		if (entry == null)
		{
			FtpRoot slot = new FtpRoot(profile);
			owner.adapter.addFile(slot);
		}
		super.onConfirm();
	}

	@Override
	protected Location getSettings()
	{
		return profile;
	}

}
