/*
 * Directory standing for a storage root entry: its name is the location title, renaming and child
 * lookup rewrite that title instead of touching disk, and deleting it removes its slot from
 * AppSettings. It never reports as existing and offers no preview items.
 */
package com.mirivo.touch.files;

import com.mirivo.touch.R;
import com.mirivo.touch.AppSettings;
import com.mirivo.touch.FileManagerActivity;

import java.util.ArrayList;
import java.util.List;

public class RootDirectory extends LocalDirectory {
    public static transient StorageLocation ROOT = new StorageLocation(R.string.root, 9, "/");

    public RootDirectory(StorageLocation volume) {
        super(volume.path, volume);
    }

    public RootDirectory() {
        super(ROOT.path, (StorageLocation)null);
    }

    @Override
    public ArrayList<FileItem> samplePreviewItems(){
        return null;
    }

    @Override
    public FileItem getChild(String name) {
        // Returns itself after retitling, so childNamed renames the root entry in place.
        getLocation().title = name;
        return this;
    }

    @Override
    public boolean moveTo(FileItem dest, boolean copy) {
        getLocation().title = dest.getName();
        return true;
    }

    @Override
    public boolean equals(Object value) {
        // Compared by underlying File only, ignoring the location.
        return value instanceof RootDirectory && ((RootDirectory)value).getFile().equals(getFile());
    }

    @Override
    public boolean exists() {
        return false;
    }

    @Override
    public String getName() {
        return getLocation().title;
    }

    @Override
    public List getPreviewItems() {
        return samplePreviewItems();
    }

    @Override
    public boolean delete() {
        AppSettings.instance.removeSlot(this);
        FileManagerActivity.dropFile(this);
        return true;
    }
}
