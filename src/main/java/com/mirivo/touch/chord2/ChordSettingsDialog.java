/*
 * Edit dialog for a Wi-Fi Direct server entry. It adds password, SSL and port inputs to the rename
 * dialog's layout and writes them back into the entry's ChordEntryFactory on confirm. The factory
 * is the object the entry's location returns, so edits change it in place, and getSettings hands
 * that same object to the base dialog.
 */
package com.mirivo.touch.chord2;

import com.mirivo.touch.R;
import android.text.InputType;

import com.mirivo.touch.FileManagerActivity;
import com.mirivo.touch.base.ServerListPopup;
import com.mirivo.touch.files.Location;
import com.mirivo.touch.ui.CheckButton;
import com.mirivo.touch.ui.RenameDialog;
import com.mirivo.touch.ui.ServerEntry;
import com.mirivo.touch.ui.TextInputHolder;

public class ChordSettingsDialog extends RenameDialog {
    private final ChordEntryFactory settings;
    private TextInputHolder passwordField;
    private CheckButton sslField;
    private TextInputHolder portField;

    public ChordSettingsDialog(ServerListPopup dialog, ServerEntry entry) {
        super(dialog,entry);
        passwordField=new TextInputHolder(R.string.password,R.string.chordPassHelp);
        passwordField.input.setHint(R.string.maybeB);
        passwordField.input.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
        portField=new TextInputHolder(R.string.port,R.string.serverPort);
        // The port box starts empty with "4444" only as a hint; the stored settings.port is not
        // filled in.
        portField.input.setHint("4444");
        portField.input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        setTitle(R.string.wifiEdit);
        settings=(ChordEntryFactory) entry.file.getLocation();
        passwordField.input.setText(settings.password);
        sslField=new CheckButton(R.string.sslMode,R.string.sslMsg,settings.useSsl);
        contentLayout.addView(passwordField.view);
        addDivider();
        contentLayout.addView(sslField.view);
        addDivider();
        contentLayout.addView(portField.view);
        addDivider();
        buildContent(R.string.showThumbnails, 0);
    }

    @Override
    protected void onConfirm() {
        // -1 marks a port that could not be parsed. Empty text, or "4444.5", which the decimal
        // flag allows, leaves it at -1 and shows the failure message without storing anything. A
        // typed "-1" is treated the same way.
        int port=-1;
        try {
            port=Integer.parseInt(portField.getText());
        } catch (Exception e) {
        }
        if(port==-1)
            FileManagerActivity.showStringResource(R.string.serverConfFail);
        else
        {
            // The fields are stored before super.onConfirm, so whatever the base confirm does with
            // settings sees the new values.
            settings.port=port;
            settings.password = passwordField.getText();
            settings.useSsl=sslField.isChecked();
            super.onConfirm();
            // If the title is still empty after the base confirm, it is replaced by the Wi-Fi
            // Direct label.
            if(settings.title.length()==0)
                settings.title=FileManagerActivity.instance.getString(R.string.wifiDirect);
        }
    }

    @Override
    protected Location getSettings() {
        return settings;
    }

}
