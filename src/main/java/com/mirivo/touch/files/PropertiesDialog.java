/*
 * Settings dialog for the location that holds an entry's file: it titles itself with the file name
 * and hands that location to RenameDialog through getSettings.
 */
package com.mirivo.touch.files;

import com.mirivo.touch.R;
import com.mirivo.touch.base.ServerListPopup;
import com.mirivo.touch.ui.RenameDialog;
import com.mirivo.touch.ui.ServerEntry;

public class PropertiesDialog extends RenameDialog {
    private Location location;

    public PropertiesDialog(ServerListPopup dialog, ServerEntry entry) {
        super(dialog, entry);
        setTitle(entry.file.getName() + " " + getContext().getString(R.string.set));
        location = entry.file.getLocation();
        buildContent(0, 0);
    }

    @Override
    protected Location getSettings() {
        return location;
    }
}
