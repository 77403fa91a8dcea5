/*
 * Represents the top of a granted document tree whose title lives on the StorageRoot: getName,
 * getChild and moveTo read or set that title. delete removes the root's slot from settings and
 * drops it from the activity rather than deleting any document. getUri parses the stored URI
 * string, takes persistable read and write permission, and caches the children URI built from the
 * tree ID.
 */
package com.mirivo.touch.storage;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import com.mirivo.touch.AppSettings;
import com.mirivo.touch.FileManagerActivity;
import com.mirivo.touch.files.FileItem;

@SuppressLint("NewApi")
public class SafRootDirectory extends SafDirectory {

    public SafRootDirectory(StorageRoot location) {
        super(location);
    }

    @Override
    Uri getChildrenUri() {
        // The root has no stored documentId, so the document ID is taken from the tree ID in the
        // URI.
        return DocumentsContract.buildChildDocumentsUriUsingTree(getUri(), DocumentsContract.getTreeDocumentId(getUri()));
    }

    @Override
    public FileItem getChild(String name) {
        // Retitles the root and returns it; no child item is made.
        getLocation().title = name;
        return this;
    }

    @Override
    public boolean moveTo(FileItem target, boolean copy) {
        getLocation().title = target.getName();
        return true;
    }

    @Override
    public boolean exists() {
        return false;
    }

    @Override
    public String getName(){
        return getLocation().title;
    }

    @Override
    public boolean delete(){
        AppSettings.instance.removeSlot(this);
        FileManagerActivity.dropFile(this);
        return true;
    }

    @Override
    public Uri getUri() {
        if (documentUri == null){
            documentUri = Uri.parse(root.uriString);
            // Taking persistable permission keeps access to the tree after restarts; the cached
            // value then becomes the children URI rather than the parsed tree URI.
            FileManagerActivity.instance.getContentResolver().takePersistableUriPermission(documentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            documentUri = DocumentsContract.buildChildDocumentsUriUsingTree(documentUri, DocumentsContract.getTreeDocumentId(documentUri));
        }
        return documentUri;
    }
}
