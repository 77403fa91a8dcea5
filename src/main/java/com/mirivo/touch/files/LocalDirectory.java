/*
 * Directory on local storage whose listing, preview sampling and deletion go through FileLister
 * and java.io.File, with each write first checking the volume's permission. Successful deletion
 * clears the cached File so the next getFile rebuilds it from path, and each removed directory is
 * reported to FileManagerActivity.dropFile.
 */
package com.mirivo.touch.files;

import com.mirivo.touch.R;
import android.graphics.Bitmap;

import com.mirivo.touch.FileManagerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LocalDirectory extends LocalFile {
    public LocalDirectory(String path, StorageLocation vol) {
        super(path, vol);
    }

    public LocalDirectory(String path, FileItem parent) {
        super(path, parent);
    }

    private static boolean deleteTree(FileItem dir, boolean deleteFiles) {
        // Depth-first. Nested results are ignored, and only the deletion of dir itself is returned
        // and reported.
        // Entries the location hides from its listings are deleted too, or dir never gets empty.
        FileLister lister = new FileLister((LocalDirectory) dir);
        lister.showHidden = lister.showNonMedia = true;
        List<FileItem> items = lister.listEntries();
        for(FileItem item: items){
            if(item.isDirectory())
                deleteTree(item, deleteFiles);
            else if(deleteFiles)
                item.delete();
        }

        // File.delete fails on a non-empty directory, so with deleteFiles false this succeeds only
        // when the tree held no files.
        boolean result = ((LocalDirectory)dir).getFile().delete();
        if(result)
            FileManagerActivity.dropFile(dir);
        return result;
    }

    // Picks up to four sample files: first, at one third, near two thirds and last
    public ArrayList<FileItem> samplePreviewItems() {
        FileLister lister = new FileLister(this);
        lister.includeFolders = false;
        lister.showNonMedia = false;
        lister.showHidden = false;

        ArrayList<FileItem> items = lister.listSorted();
        if (!items.isEmpty()) {
            int count = items.size();
            // Lists of one to four items are returned whole; from five up four are picked, so 7
            // items give indices 0, 2, 4 and 6.
            if(5 <= count) {
                ArrayList<FileItem> shortList = new ArrayList<FileItem>(4);
                shortList.add(items.get(0));
                shortList.add(items.get(count / 3));
                int last = count - 1;
                int idx = (count / 3) * 2;
                while (idx >= last){
                    --idx;
                }
                shortList.add(items.get(idx));
                shortList.add(items.get(last));
                items = shortList;
            }
        }
        return items;
    }

    @Override
    public FileItem getChild(String name) {
        // Resolves name in the parent's directory rather than inside this one, and always as a
        // LocalDirectory.
        return new LocalDirectory(((LocalDirectory) parent).path + "/" + name, parent);
    }

    @Override
    public FileItem getChild(String name, boolean isDir) {
        File file = new File(path, name);
        // isDir picks the subclass, since the path need not exist yet.
        return isDir ? new LocalDirectory(file.getAbsolutePath(), this): new LocalFile(file.getAbsolutePath(), this);
    }

    @Override
    public File getFile() {
        // Unlike LocalFile.getFile, only name is refreshed; size and modified are left untouched.
        if(file == null) {
            file = new File(path);
            name = file.getName();
        }
        return file;
    }

    @Override
    public boolean isDirectory() {
        return true;
    }

    @Override
    public ArrayList<FileItem> listChildren() {
        FileLister lister = new FileLister(this);
        return lister.listSorted();
    }

    @Override
    public String getBaseName() {
        return getName();
    }

    @Override
    public void create() throws Exception {
        if(!volume.hasWritePermission())
            throw new UnsupportedOperationException("No write permission to create directory.");

        // mkdir returns false when the directory exists or cannot be made, and the error text
        // comes from the mkdir string resource with the path.
        if(!getFile().mkdir())
            throw new Exception(FileManagerActivity.instance.getString(R.string.mkdir, path));
    }

    @Override
    public List getPreviewItems() {
        return samplePreviewItems();
    }

    @Override
    public boolean deleteContents() {
        boolean result = false;
        if(volume.hasWritePermission()) {
            // With deleteFiles false, files stay and only empty subdirectories are removed; this
            // directory goes too once nothing remains in it.
            result = deleteTree(this, false);
            if(result)
                file = null;
        }
        return result;
    }

    @Override
    public Bitmap getThumbnail() {
        return null;
    }

    @Override
    public boolean delete() {
        boolean result = false;
        if(!volume.hasWritePermission())
            result = false;
        else {
            // Deletes files and subdirectories depth-first, then this directory; the result
            // reflects only the final removal.
            result = deleteTree(this, true);
            if(result)
                file = null;
        }
        return result;
    }
}
