/*
 * A dialog that adds a new file server or edits an existing one. For a new entry it creates a
 * ServerConnection and starts with port 4444. Each time the port text parses as a number, it
 * replaces the running IpScanTask with one for that port, tied to the host field. For an existing
 * entry it fills the fields from the entry's connection. Confirming checks host and port, writes
 * all fields back into the connection and, for a new entry, adds a root folder for it to the list
 * before calling the base confirm.
 */
package com.mirivo.touch.remote;

import com.mirivo.touch.R;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;

import com.mirivo.touch.FileManagerActivity;
import com.mirivo.touch.base.ServerListPopup;
import com.mirivo.touch.files.Location;
import com.mirivo.touch.ui.CheckButton;
import com.mirivo.touch.ui.IpScanTask;
import com.mirivo.touch.ui.RenameDialog;
import com.mirivo.touch.ui.ServerEntry;
import com.mirivo.touch.ui.TextInputHolder;

public class ServerEditor extends RenameDialog {
    public ServerEditor(ServerListPopup popup, ServerEntry entry) {
        super(popup, entry);
        passwordField.input.setHint(R.string.maybeB);
        passwordField.input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        portField = new TextInputHolder(R.string.port, R.string.serverPort);
        portField.input.setHint("4444");
        portField.input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        hostField = new TextInputHolder(R.string.address, R.string.serverIP);
        if (entry == null) {
            setTitle(R.string.serverAddT);
            server = new ServerConnection(R.string.fileServerName);
            portField.input.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    try {
                        // A non-numeric port throws here, before the running scan is stopped, so
                        // that scan keeps going and the exception is ignored.
                        int port = Integer.parseInt(portField.input.getText().toString().trim());
                        if (pendingProbe != null)
                            pendingProbe.stop();
                        pendingProbe = new IpScanTask(port, hostField.input);
                    } catch (Exception ex) {
                    }
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
            // Setting the text after the listener is attached fires it, so a scan for port 4444
            // starts as soon as the dialog opens.
            portField.input.setText("4444");
        } else {
            setTitle(R.string.serverEdit);
            server = (ServerConnection) entry.file.getLocation();
            portField.input.setText(Integer.toString(server.port));
            hostField.input.setText(server.host);
            passwordField.input.setText(server.password);
        }
        // The checkbox starts from the connection's SSL flag, which is false for a new connection.
        sslField = new CheckButton(R.string.sslMode, R.string.sslMsg, server.useSsl);
        contentLayout.addView(hostField.view);
        addDivider();
        contentLayout.addView(portField.view);
        addDivider();
        contentLayout.addView(passwordField.view);
        addDivider();
        contentLayout.addView(sslField.view);
        addDivider();
        buildContent(R.string.showThumbnails, 0);
        if (entry == null) {
            pendingCode = R.string.serverH;
            pendingText = "serverH";
        }
    }

    @Override
    protected void onConfirm() {
        // A port of -1 marks text that did not parse; a non-empty host and a parsed port are both
        // required.
        int port = -1;
        try {
            port = Integer.parseInt(portField.getText());
        } catch (Exception ex) {
        }
        if (hostField.getText().length() == 0 || port == -1) {
            FileManagerActivity.showStringResource(R.string.serverConfFail);
            return;
        }
        server.port = port;
        server.host = hostField.getText();
        server.password = passwordField.getText();
        server.useSsl = sslField.isChecked();
        // An empty title falls back to the host text.
        if (server.title.length() == 0)
            server.title = server.host;
        if (entry == null)
            owner.adapter.addFile(new RemoteRootFolder(server));
        super.onConfirm();
    }

    @Override
    protected Location getSettings() {
        return server;
    }

    private ServerConnection server;
    private TextInputHolder passwordField = new TextInputHolder(R.string.password, 0);
    private TextInputHolder portField;
    private TextInputHolder hostField;
    private CheckButton sslField;
    /**
     * Static, so a scan started by one editor is stopped by the next port change in any editor.
     */
    private static IpScanTask pendingProbe;
}
