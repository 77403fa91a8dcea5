/*
 * The top folder of an SMB slot, standing for the server itself. Its name is the address title,
 * and renaming through getChild or moveTo only changes that title, with no call to the server. It
 * has no media previews, reports that it does not exist and refuses create. delete removes the
 * slot from AppSettings instead of deleting any files.
 */
package com.mirivo.touch.smb;

import com.mirivo.touch.R;
import com.mirivo.touch.AppSettings;
import com.mirivo.touch.FileManagerActivity;
import com.mirivo.touch.files.FileItem;

import java.util.ArrayList;
import java.util.List;

public class SmbRoot extends SmbFolder 
{
    public SmbRoot(SmbAddress address) 
    {
        super(address);
    }

    @Override
    public ArrayList<FileItem> listMedia() 
    {
        // Returns null rather than an empty list, so getPreviewItems also returns null.
        return null;
    }

    @Override
    public FileItem getChild(String name) 
    {
        this.address.title = name;
        // Returns this same object after changing its title.
        return this;
    }

    @Override
    public boolean moveTo(FileItem dest, boolean replace)
    {
        this.address.title = dest.getName();
        return true;
    }

    @Override
    public void create() 
    {
        throw new UnsupportedOperationException(FileManagerActivity.instance.getString(R.string.rootFolder));
    }

    @Override
    public List<FileItem> getPreviewItems() 
    {
        return listMedia();
    }

    @Override
    public boolean exists() 
    {
        return false;
    }

    @Override
    public boolean delete() 
    {
        AppSettings.instance.removeSlot(this);
        FileManagerActivity.dropFile(this);
        return true;
    }

    @Override
    public String getName() 
    {
        return this.address.title;
    }

}
