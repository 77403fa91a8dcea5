/*
 * File on local storage backed by java.io.File, with name, size and modified time read from disk
 * whenever getFile builds the File. Streams honour the resume offset from FileItem: input skips
 * it, and output appends when it is positive. Write operations ask the StorageLocation for
 * permission first, and a missing location is resolved lazily from the mounted roots.
 */
package com.mirivo.touch.files;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;

import com.mirivo.touch.AppSettings;
import com.mirivo.touch.StorageReceiver;
import com.mirivo.touch.io.TransferProgress;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class LocalFile extends FileItem {
    /**
     * Transient cache; null makes getFile rebuild it and refresh the cached metadata.
     */
    transient File file;

    public String path;
    StorageLocation volume;

    protected LocalFile(String path, StorageLocation vol) {
        super(null);
        volume = vol;
        this.path = path;
        // Called for its side effect of filling name, size and modified from disk.
        getFile();
    }

    public LocalFile(String path, FileItem parent) {
        super(parent);
        this.path = path;
        if(parent != null)
            volume = (StorageLocation) parent.getLocation();
        getFile();
    }

    @Override
    public FileItem getChild(String name) {
        // The new file sits in the parent's directory and shares this item's parent.
        return new LocalFile(((LocalDirectory)parent).path + "/" + name, parent);
    }

    @Override
    public FileInput openInput(TransferProgress progress) {
        try {
            FileInputStream fis = new FileInputStream(getFile());
            // skip may move fewer bytes than asked, and a short skip is reported as resume being
            // unsupported.
            if(offset > 0 && fis.skip(offset) != offset) {
                throw new UnsupportedOperationException("Resume not supported on " + getLocation().title);
            }
            // The length passed on is the cached full size, not the bytes left after offset.
            return new FileInput(fis, size);
        } catch (IOException e) {
            // Passes the IOException on unchanged, although openInput declares no checked
            // exceptions.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original exception object is thrown; the return type
        // only lets callers write throw.
        throw (T) thrown;
    }

    @Override
    public FileOutput openOutput(long size) throws FileNotFoundException {
        if(!volume.hasWritePermission())
            throw new UnsupportedOperationException("No write permission for " + path);

        // Appends when resuming, otherwise truncates the file.
        return new FileOutput(new FileOutputStream(getFile(), offset > 0));
    }

    public File getFile() {
        if(file == null) {
            file = new File(path);
            name = file.getName();
            size = file.length();
            modified = file.lastModified();
        }
        return file;
    }

    @Override
    public boolean moveTo(FileItem dest, boolean copy){
        boolean result = false;
        // Renames only when copy is false and write permission is held. dest must be
        // a LocalFile.
        if(!copy && volume.hasWritePermission()) {
            File target = ((LocalFile)dest).getFile();
            result = getFile().renameTo(target);
            // On success this item adopts the target's path and name, and clearing file makes the
            // next getFile reread size and time.
            if(result) {
                path = target.getAbsolutePath();
                name = target.getName();
                file = null;
            }
        }
        return result;
    }

    @Override
    public boolean isReadOnly(){
        return !volume.hasWritePermission();
    }

    @Override
    public void create() throws Exception {
        // Without permission it returns quietly without creating anything; createNewFile returns
        // false when the file already exists, which throws.
        if(volume.hasWritePermission() && !getFile().createNewFile())
            throw new Exception("Can't create file " + path);
    }

    @Override
    public boolean exists(){
        return getFile().exists();
    }

    @Override
    public int getType() {
        return getLocation().getType();
    }

    @Override
    public Bitmap getThumbnail() {
        Bitmap bmp = null;
        if(getKind() == KIND_IMAGE) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int scale = Math.max(options.outWidth / AppSettings.instance.bitmapSize, options.outHeight / AppSettings.instance.bitmapSize);
            options.inSampleSize = scale;
            options.inJustDecodeBounds = false;
            bmp = BitmapFactory.decodeFile(path, options);
        }
        else
            bmp = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MICRO_KIND);
        return bmp;
    }

    @Override
    public boolean delete() {
        // Short-circuits: the activity hears of the removal only after permission and the disk
        // delete both succeed.
        return ((StorageLocation) getLocation()).hasWritePermission() && getFile().delete() && super.delete();
    }

    @Override
    public Uri getUri() {
        return Uri.fromFile(getFile());
    }

    @Override
    public String getSafeName() {
        return getName();
    }

    @Override
    public Location getLocation() {
        // The first root whose path prefixes this file's absolute path wins; with no match the
        // file falls back to the ROOT location.
        if(volume == null) {
            for(StorageLocation root: StorageReceiver.roots)
                if(getFile().getAbsolutePath().startsWith(root.path)) {
                    volume = root;
                    return volume;
                }

            volume = RootDirectory.ROOT;
        }
        return volume;
    }
}
