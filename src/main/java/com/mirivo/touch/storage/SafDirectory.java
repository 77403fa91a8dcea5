/*
 * Represents a folder reached through the Storage Access Framework and lists its children by
 * querying the content resolver for a child-documents URI built from this folder's tree URI and
 * document ID. listChildren turns each cursor row into a SafDirectory or SafFile according to its
 * MIME type, fills name, size and modified time, and sorts the result. listImageChildren keeps
 * only image rows and backs getPreviewItems. Items made by getChild carry only a name and a local
 * File path, and get a document URI only when create asks the provider to make them.
 */
package com.mirivo.touch.storage;

import com.mirivo.touch.R;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.DocumentsContract;

import com.dropbox.core.v2.sharing.CreateSharedLinkWithSettingsErrorException;
import com.dropbox.core.v2.sharing.ShareFolderErrorException;
import com.mirivo.touch.FileManagerActivity;
import com.mirivo.touch.files.FileItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressLint("NewApi")
public class SafDirectory extends SafFile
{
    /**
     * Projection passed to every child query; both listing methods look up their column indices by
     * name in this set, so any column they read must stay listed here. The icon column is
     * requested but not read.
     */
    static final String[] columns = {DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_ICON,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_LAST_MODIFIED,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_SIZE
    };

    SafDirectory(Uri uri, FileItem parent) {
        super(uri, parent);
    }

    SafDirectory(FileItem parent) {
        super(parent);
    }

    public SafDirectory(StorageRoot location) {
        super(location);
    }

    /**
     * Shared by both listing methods; the query has no selection or sort order, so the provider
     * decides which rows come back and in what order, and the caller must close the returned
     * cursor.
     */
    private Cursor queryChildCursor() throws CreateSharedLinkWithSettingsErrorException, ShareFolderErrorException {
        ContentResolver resolver = FileManagerActivity.instance.getContentResolver();
        Uri childrenUri = getChildrenUri();
        return resolver.query(childrenUri, columns, null, null, null);
    }

    /**
     * Package-visible so SafRootDirectory can override it; here the children URI is built from
     * this folder's URI and its stored documentId.
     */
    Uri getChildrenUri() throws CreateSharedLinkWithSettingsErrorException, ShareFolderErrorException {
        return DocumentsContract.buildChildDocumentsUriUsingTree(getUri(), documentId);
    }

    public ArrayList<FileItem> listChildren() throws CreateSharedLinkWithSettingsErrorException, ShareFolderErrorException {
        ArrayList<FileItem> result = new ArrayList<>(40);

        Cursor cursor = queryChildCursor();
        // The count check matters because the do-while body runs once before moveToNext is tested;
        // an empty folder skips it and returns an empty list.
        if (cursor.getCount() > 0) {
            int idColumn = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DOCUMENT_ID);
            int nameColumn = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
            int sizeColumn = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_SIZE);
            int mimeColumn = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_MIME_TYPE);
            int dateColumn = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED);
            cursor.moveToFirst();
            do {
                SafFile file;
                String mimeType = cursor.getString(mimeColumn);
                // Only the directory MIME type yields a SafDirectory; size is read only for other
                // rows, so directories keep their default size.
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType))
                    file = new SafDirectory(DocumentsContract.buildDocumentUriUsingTree(this.getUri(), cursor.getString(idColumn)), this);
                else {
                    file = new SafFile(DocumentsContract.buildDocumentUriUsingTree(this.getUri(), cursor.getString(idColumn)), this);
                    file.size = cursor.getLong(sizeColumn);
                }
                file.name = cursor.getString(nameColumn);
                file.modified = cursor.getLong(dateColumn);
                result.add(file);
            } while (cursor.moveToNext());
        }
        cursor.close();
        // Sorting runs after the cursor is closed, so the final order comes from
        // FileItem.DEFAULT_COMPARATOR rather than from the provider.
        Collections.sort(result, FileItem.DEFAULT_COMPARATOR);
        return result;
    }

    public ArrayList<FileItem> listImageChildren() throws CreateSharedLinkWithSettingsErrorException, ShareFolderErrorException {
        ArrayList<FileItem> result = new ArrayList<>(20);
        Cursor cursor = queryChildCursor();
        if (cursor.getCount() > 0) {
            int idColumn = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DOCUMENT_ID);
            int nameColumn = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
            int sizeColumn = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_SIZE);
            int mimeColumn = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_MIME_TYPE);
            cursor.moveToFirst();
            do {
                // A row matches when its MIME type starts with image/, for example image/png;
                // modified time is not read here, and the list keeps cursor order without sorting.
                if (cursor.getString(mimeColumn).startsWith("image/")) {
                    SafFile file = new SafFile(DocumentsContract.buildDocumentUriUsingTree(this.getUri(), cursor.getString(idColumn)), this);
                    file.size = cursor.getLong(sizeColumn);
                    file.name = cursor.getString(nameColumn);
                    result.add(file);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return result;
    }

    @Override
    public FileItem getChild(String name){
        // The returned directory is built against this folder's parent, and its local File is
        // resolved under the parent's local path, so the parent must be a SafDirectory or the cast
        // fails.
        SafDirectory f = new SafDirectory(parent);
        f.name = name;
        f.localFile = new File(((SafDirectory)parent).getLocalPath(), name);
        return f;
    }

    @Override
    public FileItem getChild(String filename, boolean isDirectory){
        SafFile file;
        // The flag only picks the type; neither item has a URI or document ID until create runs.
        // The local File goes under this folder's resolved local path.
        if(isDirectory)
            file = new SafDirectory(this);
        else
            file = new SafFile(this);
        file.name = filename;
        file.localFile = new File(getLocalPath(), filename);
        return file;
    }

    @Override
    public String getBaseName(){
        return getName();
    }

    @Override
    public void create() throws Exception {
        // Asks the provider to make a folder named name under the parent's URI; the returned URI
        // replaces documentUri and its document ID is stored so later getUri and listing calls use
        // it. A null result is reported with the mkdir string resource.
        documentUri = DocumentsContract.createDocument(FileManagerActivity.instance.getContentResolver(), parent.getUri(), DocumentsContract.Document.MIME_TYPE_DIR, name);
        if (documentUri == null)
            throw new Exception(FileManagerActivity.instance.getString(R.string.mkdir, name));
        documentId = DocumentsContract.getDocumentId(documentUri);
    }

    @Override
    public List<FileItem> getPreviewItems() throws CreateSharedLinkWithSettingsErrorException, ShareFolderErrorException {
        return listImageChildren();
    }

    /**
     * Delegates to listChildren, so callers get the same sorted list under a raw List type.
     */
    public List getChildren() throws CreateSharedLinkWithSettingsErrorException, ShareFolderErrorException {
        return listChildren();
    }

    @Override
    public boolean deleteContents() {
        return false;
    }

    @Override
    public Bitmap getThumbnail() {return null;}

    @Override
    public boolean isDirectory(){return true;}
}
