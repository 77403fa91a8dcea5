/*
 * Storage location described by a URI. The title is a short name cut from the URI's last path
 * segment, and the full URI string is kept for equality. It can also read a secondary storage path
 * from the environment.
 */
package com.mirivo.touch.storage;

import android.net.Uri;

import com.mirivo.touch.files.Location;

import java.util.Map;

public class StorageRoot extends Location {
    boolean initialized = false;
    String uriString;

    public StorageRoot(Uri uri) {
        // The title keeps what follows the last '/', or else the first ':'. For example,
        // "primary:Music" gives "Music" and "primary:Docs/Work" gives "Work"; a segment with
        // neither stays whole.
        super(uri.getLastPathSegment());
        int sep = title.lastIndexOf('/');
        if (sep == -1)
            sep = title.indexOf(':');
        if (sep > -1) {
            title = title.substring(sep + 1);
        }
        uriString = uri.toString();
    }

    /**
     * Returns the first ':'-separated SECONDARY_STORAGE entry that contains "sd" after its first
     * character, so "/storage/sdcard1:/mnt/usb" gives "/storage/sdcard1". It returns "" when the
     * variable is set but nothing matches, and null when it is unset or on error.
     */
    String getSecondaryStoragePath() {
        try {
            Map<String, String> env = System.getenv();
            String res = env.get("SECONDARY_STORAGE");
            if (res != null) {
                String[] paths = res.split(":");
                for (int i = 0; i < paths.length; i++) {
                    if (paths[i].toLowerCase().indexOf("sd") > 0)
                        return paths[i];
                }
                return "";
            }
        } catch (Exception e) {

        }
        return null;
    }

    @Override
    public int getType() {
        return 8;
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof StorageRoot) {
            StorageRoot otherRoot = (StorageRoot) other;
            if (uriString != null && otherRoot.uriString != null)
                return uriString.equals(otherRoot.uriString);
            // Reached when at least one uriString is null; the roots are equal only if both are
            // null.
            return uriString == otherRoot.uriString;
        }
        return false;
    }

}
