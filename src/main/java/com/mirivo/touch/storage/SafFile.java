/*
 * Represents one document reached through the Storage Access Framework, identified by a document
 * URI and document ID under a StorageRoot, with an optional java.io.File mirror used for reading
 * and existence checks. getUri builds the document URI lazily from the parent's URI and
 * documentId, and opening, renaming, deleting and creating go through it and the activity's
 * content resolver. getLocalPath maps the URI's path segments onto a storage directory, and
 * getFile caches that File and copies its name, size and time into the item. Checked exceptions
 * from these calls are rethrown unchecked through rethrow.
 */
package com.mirivo.touch.storage;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.webkit.MimeTypeMap;

import com.dropbox.core.v2.sharing.CreateSharedLinkWithSettingsErrorException;
import com.dropbox.core.v2.sharing.ShareFolderErrorException;
import com.mirivo.touch.FileManagerActivity;
import com.mirivo.touch.files.FileInput;
import com.mirivo.touch.files.FileItem;
import com.mirivo.touch.files.FileOutput;
import com.mirivo.touch.files.Location;
import com.mirivo.touch.io.TransferProgress;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;

@SuppressLint("NewApi")
public class SafFile extends FileItem
{
    /**
     * When set, openInput reads this file directly and getLocalPath returns its path instead of
     * parsing the URI. Being transient, like documentUri, it is not kept when the object is
     * serialized; getFile and getUri rebuild them on demand.
     */
    transient File localFile;
    boolean readOnly;
    transient Uri documentUri;
    String documentId; //Document's ID.
    StorageRoot root;

    /**
     * Used for listed children: the document ID is read from the URI, and the root is the parent's
     * location, which must be a StorageRoot or the cast fails.
     */
    SafFile(Uri uri, FileItem parent) {
        super(parent);
        readOnly = false;
        documentUri = uri;
        documentId = DocumentsContract.getDocumentId(uri);
        root = (StorageRoot) parent.getLocation();
    }
    /**
     * Used for items that do not exist yet; documentUri and documentId stay null until create sets
     * them.
     */
    SafFile(FileItem parent) {
        super(parent);
        readOnly = false;
        root = (StorageRoot) parent.getLocation();
    }
    /**
     * Root constructor with no parent, so any method that reads parent, such as getUri, must be
     * overridden by the subclass using it.
     */
    protected SafFile(StorageRoot location){
        super(null);
        readOnly = false;
        root = location;
    }

    @Override
    public FileItem getChild(String name){
        SafFile f = new SafFile(parent);
        f.name = name;
        f.localFile = new File(((SafDirectory)parent).getLocalPath(), name);
        return f;
    }

    @Override
    public FileInput openInput(TransferProgress progress)
    {
        try {
            InputStream is;
            // A cached local File takes precedence over the provider stream.
            if (localFile != null) {
                is = new FileInputStream(localFile);
            }else {
                is = FileManagerActivity.instance.getContentResolver().openInputStream(getUri());
            }

            // For a resumed transfer, skip must consume exactly offset bytes; with offset 1000 and
            // skip returning 512 this throws, naming the location title. The FileInput still
            // carries the stored size, not the bytes left after skipping.
            if (offset > 0 && is.skip(offset) != offset)
                throw new UnsupportedOperationException("Resume not supported on " + getLocation().title);
            return new FileInput(is, size);
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    @Override
    public FileOutput openOutput(long predictedSize) throws CreateSharedLinkWithSettingsErrorException, ShareFolderErrorException, FileNotFoundException {
        // Mode rwt opens for writing and truncates, so existing contents are replaced;
        // predictedSize is not used.
        return new FileOutput(FileManagerActivity.instance.getContentResolver().openOutputStream(getUri(), "rwt"));
    }

    public File getFile(){
        // The first call derives the File from getLocalPath and overwrites name, size and modified
        // from the file system; later calls return the cached File unchanged.
        if (localFile == null) {
            localFile = new File(getLocalPath());
            name = localFile.getName();
            size = localFile.length();
            modified = localFile.lastModified();
        }
        return localFile;
    }

    @Override
    public boolean moveTo(FileItem target, boolean copy)
    {
        try {
            // The document is renamed only when the flag (a copy) is false and the target is in
            // the same folder. Otherwise the method returns false, so the caller copies instead.
            if (!copy && parent.equals(target.parent)){
                Uri docUri = null;
                try {
                    docUri = DocumentsContract.renameDocument(FileManagerActivity.instance.getContentResolver(), getUri(), target.getName());
                }catch (IllegalStateException ex){
                    // rename failed; reported as false below
                }
                if (docUri != null) {
                    // The provider may return a different URI for the renamed document, so the ID
                    // is read again from it.
                    documentId = DocumentsContract.getDocumentId(docUri);
                    name = target.getName();
                    // Cleared so that getLocalPath and getFile resolve again from the renamed document.
                    localFile = null;
                    documentUri = docUri;
                    return true;
                }
            }
            return false;
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    @Override
    public boolean isReadOnly()
    {
        // True when this item is flagged read-only or when the root's initialized flag is set.
        return readOnly || root.initialized;
    }

    public String getLocalPath(){
        try {
            if (localFile != null)
                return localFile.getAbsolutePath();
            // A tree document URI has the segments tree, tree ID, document, document ID, hence at
            // least four. For tree, primary:Pictures, document, primary:Pictures/a.jpg the result
            // is the external storage directory plus /Pictures/a.jpg.
            List<String> segments = getUri().getPathSegments();
            if(segments.size() < 4)
                throw new NoSuchMethodException("PathSegments < 4");
            String storageRoot = null;
            // A tree ID starting with primary maps to external storage; others ask the root for a
            // secondary path and fall back to external storage when it returns null.
            if (segments.get(1).startsWith("primary"))
                storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
            else
                storageRoot = root.getSecondaryStoragePath();
            if (storageRoot == null)
                storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
            String path = segments.get(3);
            // Only the text after the last colon is kept; with no colon lastIndexOf gives -1 and
            // the whole segment is used.
            String relativePath = path.substring(path.lastIndexOf(':')+1);
            return storageRoot + "/" + relativePath;
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    @Override
    public void create() throws Exception {
        String ext = getExtension();
        MimeTypeMap map = MimeTypeMap.getSingleton();
        // MimeTypeMap maps an extension such as jpg to image/jpeg.
        String type = map.getMimeTypeFromExtension(ext);
        // An extension with no known MIME type is created as a generic binary document.
        if (type == null)
            type = "application/octet-stream";
        documentUri = DocumentsContract.createDocument(FileManagerActivity.instance.getContentResolver(), parent.getUri(), type, getName());
        if (documentUri == null)
            throw new Exception("Can't create file " + parent.getUri().toString() + "/" + getName());
        documentId = DocumentsContract.getDocumentId(documentUri);
    }

    @Override
    public boolean equals(Object another){
        // Equal when both are SafFile items at equal locations with equal document IDs; two null
        // IDs also count as equal.
        if (another instanceof SafFile
                && getLocation().equals(((SafFile)another).getLocation())
                && (documentId != null && ((SafFile) another).documentId != null ? documentId.equals(((SafFile) another).documentId) : documentId == ((SafFile) another).documentId))
            return true;
        return false;
    }

    @Override
    public boolean exists(){
        // Checks the local mirror from getFile, not the provider, and the first call also fills
        // name, size and modified.
        return getFile().exists();
    }

    @Override
    public int getType() {
        return getLocation().getType();
    }

    @Override
    public boolean delete(){
        try {
            // The provider document is removed first; super.delete runs only when that returns
            // true.
            if(DocumentsContract.deleteDocument(FileManagerActivity.instance.getContentResolver(), getUri()))
                return super.delete();
            return false;
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    @Override
    public Uri getUri() throws CreateSharedLinkWithSettingsErrorException, ShareFolderErrorException {
        try {
            // Built lazily from the parent's URI and documentId and then cached; a null result is
            // thrown as an error.
            if (documentUri == null)
                documentUri = DocumentsContract.buildDocumentUriUsingTree(parent.getUri(), documentId);
            if (documentUri == null)
                throw new NoSuchMethodException("invalid documentId or parent");
            return documentUri;
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    @Override
    public String getSafeName() {
        return getName();
    }

    @Override
    public Location getLocation() {
        return root;
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so the original throwable propagates unchanged; the
        // RuntimeException return type lets callers write throw rethrow(th) to end a method.
        throw (T) thrown;
    }
}
