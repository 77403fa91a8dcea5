/*
 * Local storage volume with a root path and type code, which also caches whether write access to
 * external storage is held. hasWritePermission returns true at once below API 23 or after a passed
 * check, otherwise asks GetPermissions, and onResult records the answer delivered later. The flag
 * is transient, so a deserialized location asks again.
 */
package com.mirivo.touch.files;

import android.Manifest;
import android.os.Build;
import android.os.StatFs;

import com.mirivo.touch.activity.GetPermissions;

public class StorageLocation extends Location implements GetPermissions.PermissionCallback {
    public String path;
    private int type;
    transient boolean permissionChecked = false;

    public StorageLocation(int titleId, int type, String path) {
        super(titleId);
        setVolume(type, path);
    }

    public StorageLocation(String title, int type, String path) {
        super(title);
        setVolume(type, path);
    }

    private void setVolume(int type, String path) {
        this.type = type;
        this.path = path;
    }

    boolean hasWritePermission(){
        if(permissionChecked || Build.VERSION.SDK_INT < 23)
            return true;

        permissionChecked = GetPermissions.ensurePermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return permissionChecked;
    }

    @Override
    public void onResult(boolean ok){
        permissionChecked = ok;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    @Override
    public boolean equals(Object obj) {
        boolean equal = false;
        if(obj instanceof StorageLocation) {
            StorageLocation other = (StorageLocation)obj;
            // Compares type only; title and path are ignored, unlike Location.equals.
            equal = getType() == other.getType();
        }
        return equal;
    }

    @Override
    public long getFreeSpace() {
        // Type 9 is the ROOT location's type, which reports zero free space.
        if(type == 9)
            return 0;

        StatFs stat = new StatFs(path);
        long size = stat.getBlockSize();
        return size * stat.getAvailableBlocks();
    }

}
