package com.mirivo.touch.chord2;

import android.text.InputType;

import com.mirivo.touch.FileManagerActivity;
import com.mirivo.touch.Resources;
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
        passwordField=new TextInputHolder(Resources.StringIds.password,Resources.StringIds.chordPassHelp);
        passwordField.input.setHint(Resources.StringIds.maybeB);
        passwordField.input.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
        portField=new TextInputHolder(Resources.StringIds.port,Resources.StringIds.serverPort);
        portField.input.setHint("4444");
        portField.input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        setTitle(Resources.StringIds.wifiEdit);
        settings=(ChordEntryFactory) entry.file.getLocation();
        passwordField.input.setText(settings.password);
        sslField=new CheckButton(Resources.StringIds.sslMode,Resources.StringIds.sslMsg,settings.useSsl);
        contentLayout.addView(passwordField.view);
        addDivider();
        contentLayout.addView(sslField.view);
        addDivider();
        contentLayout.addView(portField.view);
        addDivider();
        buildContent(Resources.StringIds.showThumbnails, 0);
    }

    @Override
    protected void onConfirm() {
        settings.port=-1;
        try {
            settings.port=Integer.parseInt(portField.getText());
        } catch (Exception e) {
        }
        if(settings.port==-1)
            FileManagerActivity.showStringResource(Resources.StringIds.serverConfFail);
        else
        {
            settings.password = passwordField.getText();
            settings.useSsl=sslField.isChecked();
            super.onConfirm();
            if(settings.displayName.length()==0)
                settings.displayName=FileManagerActivity.instance.getString(Resources.StringIds.wifiDirect);
        }
    }

    @Override
    protected Location getSettings() {
        return settings;
    }

}
