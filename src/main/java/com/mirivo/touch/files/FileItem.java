/*
 * Abstract entry in a storage backend that keeps the name, path, type and copy logic shared by all
 * backends, while subclasses supply listing, streams and location. Kind, extension and hidden flag
 * are parsed lazily from the name on first query, and setExtension resets kind so the next query
 * parses again. Paths are built by walking parent links up to a root whose location title starts
 * the path. Copying runs openInput, then openOutput on the target, then a buffered loop that
 * reports to a TransferProgress; copyFrom first picks a backend-specific upload route from the
 * target's type code.
 */
package com.mirivo.touch.files;

import com.mirivo.touch.R;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;

import com.dropbox.core.v2.files.ListFolderContinueErrorException;
import com.dropbox.core.v2.files.ListFolderErrorException;
import com.dropbox.core.v2.files.ThumbnailErrorException;
import com.dropbox.core.v2.sharing.CreateSharedLinkWithSettingsErrorException;
import com.dropbox.core.v2.sharing.ShareFolderErrorException;
import com.mirivo.touch.AppSettings;
import com.mirivo.touch.FileManagerActivity;
import com.mirivo.touch.dropbox.DropboxFile;
import com.mirivo.touch.drive.DriveFile;
import com.mirivo.touch.facebook.FacebookItem;
import com.mirivo.touch.io.TransferProgress;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.List;
import java.util.Locale;

public abstract class FileItem implements Serializable {
    /**
     * Holds -1 until parseExtension runs; getKind and isHidden test this value to decide whether
     * to parse.
     */
    private int kind;
    /**
     * Stays null until parsed, and a null value makes getExtension call parseExtension.
     */
    private String extension;
    private boolean hidden;
    /**
     * Byte position to resume from: LocalFile skips it on input and appends on output, and
     * copyStream credits it to progress first. Being transient, it is 0 again after
     * deserialization.
     */
    public transient long offset;
    public String name;
    /**
     * -1 means the size is unknown; addTotals leaves such files out of both the file count and the
     * byte sum.
     */
    public long size;
    public long modified;
    public FileItem parent;

    public static FileComparator DEFAULT_COMPARATOR = new FileComparator();

    protected FileItem(FileItem parent) {
        kind = -1;
        hidden = false;
        size = -1;
        this.parent = parent;
    }

    /**
     * Recurses depth-first through listChildren, counting each subdirectory and summing the sizes
     * of files whose size is known. A listing failure at any depth propagates and aborts the whole
     * total.
     */
    private static void addTotals(FileItem dir, Totals totals) throws Exception {
        List<FileItem> items = dir.listChildren();
        for(FileItem item: items)
            if(item.isDirectory()) {
                totals.folders++;
                addTotals(item, totals);
            }
            else {
                long size = item.getSize();
                if(size > -1) {
                    totals.bytes += size;
                    totals.files++;
                }
            }
    }

    /**
     * Throws unless this item can list children, since the base listChildren is unsupported.
     * Example: a directory with one subfolder holding files of 10 and 20 bytes gives folders 2,
     * files 2, bytes 30.
     */
    public Totals getTotals() throws Exception {
        Totals totals = new Totals();
        addTotals(this, totals);
        return totals;
    }

    public void cancelLoad(){}

    public static class Totals {
        /**
         * folders starts at 1 so the directory the totals start from counts itself.
         */
        public int folders = 1, files;
        public long bytes;
    }


    public long getModified() {
        return modified;
    }

    public long getSize(){
        return size;
    }

    public final String getPath(){
        // Recursive: the root item contributes its location title and each level below appends
        // /name; a root titled Phone, folder DCIM and file a.jpg give Phone/DCIM/a.jpg.
        return parent == null? getLocation().title: (parent.getPath() + "/" + name);
    }

    public abstract FileItem getChild(String title);

    public FileItem getChild(String title, boolean isDir) {
        // Default for items that cannot create typed children; LocalDirectory overrides it.
        throw new UnsupportedOperationException("Get file in file " + getPath());
    }

    public abstract FileInput openInput(TransferProgress progress);

    public abstract FileOutput openOutput(long size)throws Exception;

    public void setKind(int kind) {
        this.kind = kind;
    }

    /**
     * Final, so every backend shares one copy loop; the input's length is announced to progress
     * before the target is opened.
     */
    public final void copyTo(FileItem file, TransferProgress progress) throws Exception {
        if(isDirectory())
            throw new IllegalAccessException("Copy dir as file");

        FileInput input = openInput(progress);
        progress.startFile(input.length);

        FileOutput output = null;
        try {
            // input.length is handed to the target as the expected size.
            output = file.openOutput(input.length);
            copyStream(input.stream, output.stream, input.length, progress);
        } catch (Exception e) {
            if(output != null)
                output.close();
            input.close();
            e.printStackTrace();
            throw e;
        }

        input.close();
        output.close();
    }

    public void setHidden(boolean value) {
        hidden = value;
    }

    public boolean isAccessible(Location storage) {
        // A hidden item is reachable only when the storage shows hidden entries; otherwise
        // directories always pass, and files need a writable storage or a media kind.
        if(!storage.hidden && isHidden())
            return false;
        return isDirectory() || storage.writable || isMedia();
    }

    public boolean canPasteInto(FileItem file){
        return canPaste(file, this);
    }

    public abstract boolean moveTo(FileItem dest, boolean copy);

    public boolean isReadOnly() {
        return false;
    }

    public final void copyFrom(FileItem file, TransferProgress progress) throws Exception {
        if(isDirectory())
            throw new IllegalAccessException("Copy dir as file");

        // Routes by the target's type code: three codes go to backend-specific uploaders, four use
        // the plain stream copy, and any other code takes the default route.
        switch (file.getType()){
        case 23:
            DropboxFile.transfer(this, (DropboxFile)file, progress);
            break;
        case 27:
            DriveFile.upload(this, (DriveFile)file, progress);
            break;
        case 26:
            FacebookItem.uploadPhoto(this, (FacebookItem)file, progress);
            break;
        case 21:
        case 25:
        case 28:
        case 29:
         copyTo(file, progress);
            break;
        default:
            // The default route creates the target when it does not exist yet, then runs the
            // stream copy.
            if(!file.exists())
                file.create();
            copyTo(file, progress);
        }
    }

    /**
     * Shows a message and returns false for a read-only destination, or when pasting an item onto
     * itself: a directory onto its own path, or a file into the folder that already holds it. A
     * non-directory destination accepts only a file, and only when AppSettings mode is 0.
     */
    protected static boolean canPaste(FileItem file, FileItem dest){
        if(dest.isReadOnly()) {
            FileManagerActivity.showStringResource(R.string.readOnlyFiles);
        } else if(dest.isDirectory()) {
            if(file.isDirectory()) {
                if(file.getPath().equals(dest.getPath())) {
                    FileManagerActivity.showStringResource(R.string.filesToItself);
                    return false;
                }
            } else if(file.parent != null && file.parent.equals(dest)) {
                FileManagerActivity.showStringResource(R.string.filesToItself);
                return false;
            }
            return true;
        } else
            return AppSettings.instance.mode == 0 && !file.isDirectory();
        return false;
    }

    private void copyStream(InputStream input, OutputStream output, long length, TransferProgress progress) throws IOException {

        // The resume offset is credited first, so progress includes the bytes already present at
        // the target.
        progress.addProgress(offset);
        byte[] buffer = new byte[90000];
        int size;

        // Ends at end of stream, or as soon as progress.active turns false, which stops the copy
        // without an error; the partial output is still flushed.
        while((size = input.read(buffer)) > -1 && progress.active){
            output.write(buffer, 0, size);
            progress.addProgress(size);
        }
        output.flush();
    }

    public void setExtension(String ext) {
        extension = ext;
        // A trailing dot only gets the extension appended: a. with png becomes a.png.
        if(name.endsWith("."))
            name += ext;
        else {
            int dot = name.lastIndexOf('.');
            // Drop a short existing extension before appending the new one
            if(dot > 0 && (name.length() - dot) < 5) {
                name = name.substring(0, dot);
            }
            name += "." + ext;
        }
        // Resetting kind makes the next getKind reparse the new name, which also rederives
        // extension.
        kind = -1;
    }

    /**
     * Blank input gives null, the item's own base name returns the item itself, and a directory
     * looks the text up as a child. A file first restores its index prefix and extension: for
     * 007_song.mp3, input tune looks up 007_tune.mp3.
     */
    public FileItem childNamed(String text) {
        FileItem file = this;
        text = text.trim();

        if(text.length() == 0)
            file = null;
        else if(!getBaseName().equals(text)) {
            if(isDirectory())
                file = getChild(text);
            else {
                int prefix = getIndexPrefix();
                if(prefix > -1)
                    text = padIndex(prefix) + text;
                if(getExtension().length() != 0)
                    text += "." + getExtension();
                file = getChild(text);
            }
        }
        return file;
    }

    /**
     * Zero-pads to at least three digits and adds '_': 7 gives 007_, while 1234 gives 1234_.
     */
    public static String padIndex(int prefix) {
        String num = Integer.toString(prefix);
        while(num.length() < 3) {
            num = "0" + num;
        }
        return num + "_";
    }

    public String getBaseName() {
        // Skips a four-character prefix such as 007_ and strips the dot and extension, so
        // 007_song.mp3 gives song.
        int start = getIndexPrefix() > -1? 4: 0;
        int ext = getExtension().length();
        return ext == 0? name.substring(start): name.substring(start, name.length() - (ext + 1));
    }

    public void create() throws Exception {}

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof FileItem) {
            FileItem item = (FileItem)obj;
            // Equality needs equal locations and identical path strings.
            return item.getLocation().equals(getLocation()) && getPath().equals(item.getPath());
        }
        return false;
    }

    public List<FileItem> getPreviewItems() throws Exception {
        return null;
    }

    public List<FileItem> listChildren() throws Exception {
        throw new UnsupportedOperationException("list() by file " + getPath());
    }

    public abstract boolean exists();

    public abstract int getType();

    public boolean deleteContents() throws ListFolderContinueErrorException,
            ListFolderErrorException, IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
        return false;
    }

    public Bitmap getThumbnail() throws ThumbnailErrorException, IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
        Bitmap bmp = null;
        // Files over 8,000,000 bytes return null without being read; an unknown size of -1 passes
        // the test.
        if(getSize() <= 8000000) {
            FileInput input = openInput(null);
            BitmapFactory.Options options = new BitmapFactory.Options();
            Rect rect = new Rect();
            // The first pass only reads the dimensions into options, so the stream is reopened for
            // the real decode.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(input.stream, rect, options);
            input.close();

            // Integer ratio of the larger side: a 4000x3000 image with bitmapSize 500 gives 8;
            // BitmapFactory treats values below 1 as 1.
            options.inSampleSize = Math.max(options.outWidth / AppSettings.instance.bitmapSize, options.outHeight / AppSettings.instance.bitmapSize);
            options.inJustDecodeBounds = false;
            input = openInput(null);
            bmp = BitmapFactory.decodeStream(input.stream, rect, options);
            input.close();
        }

        return bmp;
    }

    public boolean isDirectory() {
        return false;
    }

    public void onRemoved() {
    }

    public String getName() {
        return name;
    }

    public boolean delete() {
        FileManagerActivity.dropFile(this);
        return true;
    }

    public Uri getUri() throws CreateSharedLinkWithSettingsErrorException, ShareFolderErrorException {
        return null;
    }

    public String getSafeName(){
        if(name == null)
            return null;

        // Removes characters barred by common file systems; names over 248 characters are cut to
        // 244 plus the original extension, e.g. 300 characters ending .txt become 248.
        String safe = name.replaceAll("[:/*?<>|]", "").trim();
        int dot = safe.lastIndexOf('.');
        return safe.length() > 248? safe.substring(0, 244) + (dot > 0? safe.substring(dot): ""): safe;
    }

    public abstract Location getLocation();

    public int getNewFolderMessage() {
        return R.string.enterNewFolder;
    }

    protected void parseExtension() {
            // Starts at unknown, so a name that matches none of the lists below still counts as
            // parsed.
            kind = KIND_UNKNOWN;

            String text = getSafeName();
            if(isDirectory())
                extension = "";
            else {
                int dot = text.lastIndexOf('.');
                // dot > 0 means a leading-dot name such as .profile gets no extension.
                if(dot > 0) {
                    extension = text.substring(dot + 1).toLowerCase(Locale.getDefault());

                    if(extension.equals("jpg") || extension.equals("png") || extension.equals("jpeg"))
                        kind = KIND_IMAGE;
                    else if(extension.equals("mp3") || extension.equals("wav") || extension.equals("ogg") || extension.equals("aac") || extension.equals("m4a"))
                        kind = KIND_AUDIO;
                    else if(extension.equals("avi") || extension.equals("mov") || extension.equals("mp4") || extension.equals("3gp")
                            || extension.equals("flv") || extension.equals("vob") || extension.equals("wmv"))
                        kind = KIND_VIDEO;
                }
                else
                    extension = "";
            }

            // A leading dot marks the item hidden; this method only ever sets the flag to true.
            if(text.startsWith("."))
                hidden = true;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(1024);
        text.append("Title=" + name);
        text.append(";Type=");
        if(isDirectory())
            text.append("Dir");
        else {
            // toString does not trigger parsing, so kind may still be -1 here and print Not
            // initialized.
            switch (kind) {
            case KIND_UNKNOWN:
                text.append("UNKNOWN");
                break;
            case KIND_AUDIO:
                text.append("Audio");
                break;
            case KIND_IMAGE:
                text.append("Image");
                break;
            case KIND_VIDEO:
                text.append("Video");
                break;
            case KIND_GOOGLEDOC:
                text.append("GoogleDoc");
                break;
            default:
                text.append("Not initialized");
            }
            text.append(";ext=" + extension);
        }

        if(parent != null){
            text.append(";Parent=");
            text.append(parent.getPath());
        }
        text.append(";Time=").append(modified);
        text.append(";Size=").append(size);
        text.append(";Offset=").append(offset);
        text.append(";ReadOnly=").append(isReadOnly());
        text.append(";Hidden=").append(hidden);
        return text.toString();
    }

    public boolean isMedia() {
        int ext = getKind();
        return ext == FileItem.KIND_IMAGE || ext == FileItem.KIND_VIDEO || ext == FileItem.KIND_AUDIO;
    }

    public String getExtension() {
        if(extension == null)
            parseExtension();
        return extension;
    }

    public int getKind() {
        if(kind == -1)
            parseExtension();
        return kind;
    }

    public boolean isHidden() {
        if(kind == -1)
            parseExtension();
        return hidden;
    }

    public boolean isLegacy() {
        // Type codes below 10 count as legacy.
        return getType() < 10;
    }

    public static final int KIND_UNKNOWN = 0, KIND_IMAGE = 2, KIND_AUDIO = 4, KIND_VIDEO = 3, KIND_GOOGLEDOC = 5;

    // Names may start with a three-digit index followed by '_'
    public int getIndexPrefix() {
        // Only a '_' at index 3 qualifies, so 042_x gives 42; a head that does not parse, such as
        // abc_x, leaves -1 because the parse error is swallowed.
        int sep = getName().indexOf('_');
        int prefix = -1;
        if(sep == 3) {
            try {
                prefix = Integer.parseInt(getName().substring(0, sep));
            } catch (Exception e) {}
        }
        return prefix;
    }
}
