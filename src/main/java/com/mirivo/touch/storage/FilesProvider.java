/*
 * Serves the files under external storage through the Android document provider API, using each
 * file's absolute path as its document id. onCreate fixes the root directory. Every method that
 * takes an id, except isChildDocument, turns the id into a File and checks with isInsideRoot, by
 * canonical path, that it lies inside that root. Queries fill a MatrixCursor through includeFile,
 * one row per file, and the recent and search queries walk the tree breadth-first from the given
 * root id. An out-of-root id gives an empty cursor, a null result, or a FileNotFoundException from
 * methods that resolve the document.
 */
package com.mirivo.touch.storage;

import com.mirivo.touch.R;
import android.annotation.TargetApi;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Point;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;
import android.util.Log;
import android.webkit.MimeTypeMap;


import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * Exposes the external storage directory as a document provider.
 */
@TargetApi(19)
public class FilesProvider extends DocumentsProvider {
    private static final String TAG = FilesProvider.class.getSimpleName();

    // The projections we support
    private static final String[] DEFAULT_ROOT_PROJECTION = new String[]{
            Root.COLUMN_ROOT_ID,
            Root.COLUMN_MIME_TYPES,
            Root.COLUMN_FLAGS,
            Root.COLUMN_ICON,
            Root.COLUMN_TITLE,
            Root.COLUMN_SUMMARY,
            Root.COLUMN_DOCUMENT_ID,
            Root.COLUMN_AVAILABLE_BYTES
    };
    /**
     * includeFile also writes COLUMN_ICON, which this default lacks. MatrixCursor.RowBuilder.add
     * ignores a column the cursor doesn't have, so the icon appears only when a caller's
     * projection asks for it.
     */
    private static final String[] DEFAULT_DOCUMENT_PROJECTION = new String[]{
            Document.COLUMN_DOCUMENT_ID,
            Document.COLUMN_MIME_TYPE,
            Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_LAST_MODIFIED,
            Document.COLUMN_FLAGS,
            Document.COLUMN_SIZE
    };

    /**
     * Set in onCreate; isInsideRoot reads it for every check, and queryRoots publishes it.
     */
    private File rootDir;

    private static String getMimeType(File file) {
        if (file.isDirectory()) {
            return Document.MIME_TYPE_DIR;
        } else {
            return getMimeTypeFromName(file.getName());
        }
    }

    /**
     * Takes the text after the last dot as the extension, so "a.tar.gz" gives "gz". No dot, or an
     * extension MimeTypeMap doesn't know, falls back to octet-stream.
     */
    private static String getMimeTypeFromName(String path) {
        int lastDot = path.lastIndexOf('.');
        if (lastDot >= 0) {
            String extension = path.substring(lastDot + 1);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (mimeType != null) {
                return mimeType;
            }
        }
        return "application/octet-stream";
    }

    /**
     * Exactly one of documentId and file drives the row. With an id, the file argument is replaced
     * by new File(id); with a null id, the id is the file's absolute path, which keeps ids equal
     * to paths.
     */
    private void includeFile(MatrixCursor result, String documentId,
                             File file) {
        // Assume the ID to be the full file path if not passed in.
        if (documentId == null) {
            documentId = file.getAbsolutePath();
        } else
        {
            file=new File(documentId);
        }

        // Writable directories allow creating children, and writable files allow writing and
        // deletion. Read-only items get neither flag.
        int flags = 0;
        if(file.isDirectory()){
            if (file.isDirectory() && file.canWrite())
                flags |= Document.FLAG_DIR_SUPPORTS_CREATE;
        }
        else if (file.canWrite()) {
             flags = flags | Document.FLAG_SUPPORTS_WRITE
                    | Document.FLAG_SUPPORTS_DELETE;
        }
        String displayName = file.getName();
        String mimeType = getMimeType(file);
        // Image types also advertise thumbnails, which openDocumentThumbnail serves as the whole
        // file.
        if (mimeType.startsWith("image/")) {
            flags = flags | Document.FLAG_SUPPORTS_THUMBNAIL;
        }

        final MatrixCursor.RowBuilder row = result.newRow();
        row.add(Document.COLUMN_DOCUMENT_ID, documentId);
        row.add(Document.COLUMN_DISPLAY_NAME, displayName);
        row.add(Document.COLUMN_SIZE, file.length());
        row.add(Document.COLUMN_MIME_TYPE, mimeType);
        row.add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
        row.add(Document.COLUMN_FLAGS, flags);
        row.add(Document.COLUMN_ICON, R.drawable.rmd);
    }

    private static String[] rootProjection(String[] projection) {
        return projection != null ? projection : DEFAULT_ROOT_PROJECTION;
    }

    /**
     * Get a newline-delimited list of the MIME types that we support.
     */
    private String getSupportedMimeTypes(File contentPath) {
        // The three fixed patterns go through a HashSet, so their order follows the set's
        // iteration. Every entry, including the last, ends with a newline.
        Set<String> supportedMimeTypes = new HashSet<String>();
        supportedMimeTypes.add("image/*");
        supportedMimeTypes.add("text/*");
        supportedMimeTypes.add("application/vnd.openxmlformats-officedocument.wordprocessingml.document");

        StringBuilder mimeTypes = new StringBuilder();
        for (String mimeType : supportedMimeTypes) {
            mimeTypes.append(mimeType).append("\n");
        }
        return mimeTypes.toString();
    }

    /**
     * Always returns true, so queryRoots always reports the root.
     */
    private boolean isEnabled(){
        return true;
    }

    private static String[] documentProjection(String[] projection) {
        return projection != null ? projection : DEFAULT_DOCUMENT_PROJECTION;
    }

    /**
     * Canonical paths resolve "..", "." and symbolic links before the comparison. The trailing
     * separator stops a sibling with a longer name from matching: with base "/storage/emulated/0",
     * "/storage/emulated/01/x" fails while "/storage/emulated/0/x" passes. An IOException counts
     * as outside.
     */
    private boolean isInsideRoot(File file) {
        try {
            String base = rootDir.getCanonicalPath();
            String target = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Turns an id into a File only when it lies inside the root; otherwise it throws
     * FileNotFoundException, the exception the provider methods declare.
     */
    private File resolveDocument(String documentId) throws FileNotFoundException {
        File file = new File(documentId);
        if (!isInsideRoot(file)) {
            throw new FileNotFoundException("Missing document with id " + documentId);
        }
        return file;
    }

    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName)
            throws FileNotFoundException {
        Log.v(TAG, "createDocument documentId=" + parentDocumentId +
                ", mimeType=" + mimeType +
                ", displayName=" + displayName);

        // The parent is resolved first and the child is checked again, because a displayName such
        // as "../x" can climb out of a parent that is inside.
        File createdFile = new File(resolveDocument(parentDocumentId), displayName);
        if (!isInsideRoot(createdFile)) {
            throw new FileNotFoundException("Failed to create document with name " +
                    displayName + " and documentId " + parentDocumentId);
        }

        if (mimeType.equals(Document.MIME_TYPE_DIR)) {
            // mkdirs also creates missing parents. It returns false when the directory already
            // exists, and that is reported as a failure.
            if (!createdFile.mkdirs()) {
                throw new FileNotFoundException("Failed to create document with name " +
                        displayName + " and documentId " + parentDocumentId);
            }
        } else {
            try {
                // If the file already exists, createNewFile returns false without throwing, so the
                // existing path is returned as the id.
                createdFile.createNewFile();
                createdFile.setWritable(true);
                createdFile.setReadable(true);
            } catch (IOException e) {
                throw new FileNotFoundException("Failed to create document with name " +
                        displayName + " and documentId " + parentDocumentId);
            }
        }

        // The new id is the absolute path, formed the same way as every other id.
        return createdFile.getAbsolutePath();
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        Log.v(TAG, "deleteDocument=" + documentId);
        File file = resolveDocument(documentId);

        // Only the top item's delete decides success. A child that can't be deleted leaves its
        // directory non-empty, so that directory's delete then fails.
        if (deleteTree(file)) {
            Log.i(TAG, "Deleted file with id " + documentId);
        } else {
            throw new FileNotFoundException("Failed to delete document with id " + documentId);
        }
    }

    private static boolean deleteTree(File file) {
        // listFiles returns null for a plain file, so a file skips the loop and is deleted
        // directly.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        return file.delete();
    }

    @Override
    public String getDocumentType(String documentId) {
        File file = new File(documentId);
        if (!isInsideRoot(file)) {
            // An out-of-root id yields null here rather than an exception.
            return null;
        }
        return getMimeType(file);
    }

    @Override
    public boolean onCreate() {
        // Fixed once here; every root check and the root row use this directory.
        rootDir = Environment.getExternalStorageDirectory();
        return true;
    }

    @Override
    public ParcelFileDescriptor openDocument(final String documentId,
                                             String mode,
                                             CancellationSignal cancellationSignal)
            throws FileNotFoundException {
        Log.v(TAG, "openDocument documentId=" + documentId + ", mode=" + mode + ", CancellationSignal=" + cancellationSignal);

        File file = resolveDocument(documentId);
        ParcelFileDescriptor pfd;

        // parseMode turns strings such as "r", "w", "rw" or "rwt" into open flags, and throws
        // IllegalArgumentException for an unknown mode.
        final int accessMode = ParcelFileDescriptor.parseMode(mode);
        // Any mode that contains 'w' takes the listener path, which needs a Handler. The listener
        // runs on the main looper and only logs.
        final boolean isWrite = (mode.indexOf('w') != -1);
        if (isWrite) {
            try {
                pfd = ParcelFileDescriptor.open(file, accessMode, new Handler(getContext().getMainLooper()), new ParcelFileDescriptor.OnCloseListener() {
                    @Override public void onClose(IOException e) {
                        Log.i(TAG, "A file with id " +
                                documentId + " has been closed!  Time to " +
                                "update the server.");

                    }
                });
             } catch (IOException e) {
                throw new FileNotFoundException("Failed to open document with id " +
                        documentId + " and mode " + mode);
            }
        } else {
            // Read-only opens need no listener, and open throws FileNotFoundException itself if
            // the file can't be opened.
            pfd = ParcelFileDescriptor.open(file, accessMode);
        }

        return pfd;
    }

    @Override
    public AssetFileDescriptor openDocumentThumbnail(String documentId,
                                                     Point sizeHint,
                                                     CancellationSignal signal)
            throws FileNotFoundException {
        Log.v(TAG, "openDocumentThumbnail documentId=" + documentId + " sizeHint=" + sizeHint + " signal=" + signal);
        File file = resolveDocument(documentId);
        // sizeHint is only logged: the full file is returned, read-only, with unknown length.
        final ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file,
                ParcelFileDescriptor.MODE_READ_ONLY);
        return new AssetFileDescriptor(pfd, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) {
        Log.v(TAG, "queryChildDocuments parentDocumentId=" + parentDocumentId + " sortOrder=" + sortOrder);
        final MatrixCursor result = new MatrixCursor(documentProjection(projection));

        File parentDocument = new File(parentDocumentId);
        if (!isInsideRoot(parentDocument)) {
            return result;
        }
        // listFiles gives null for a plain file or an unreadable directory, so both produce an
        // empty cursor, just like an out-of-root id.
        File[] files = parentDocument.listFiles();
        if (files == null) {
            return result;
        }
        for (File file : files) {
            // Adds the file's display name, MIME type, size, and so on.
            this.includeFile(result, null, file);
        }
        return result;
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) {
        Log.v(TAG, "queryDocument documentId=" + documentId);
        // Create a cursor with either the requested fields, or the default projection if "projection" is null.
        final MatrixCursor result = new MatrixCursor(documentProjection(projection));
        // Unlike queryChildDocuments, this passes no File, so includeFile builds it from the id
        // itself.
        if (!isInsideRoot(new File(documentId))) {
            return result;
        }
        this.includeFile(result, documentId, null);
        return result;
    }

    @Override
    public Cursor queryRecentDocuments(String rootId, String[] projection) {
        Log.v(TAG, "queryRecentDocuments rootId=" + rootId);
        final MatrixCursor result = new MatrixCursor(documentProjection(projection));

        // The root id is treated as a path, because queryRoots publishes rootDir's absolute path
        // as both root id and document id.
        File recentFiles = new File(rootId);
        if (!isInsideRoot(recentFiles)) {
            return result;
        }

        // Newest files first.
        PriorityQueue<File> pq = new PriorityQueue<File>(5, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                return Long.compare(rhs.lastModified(), lhs.lastModified());
            }
        });
        LinkedList<File> processingQueue = new LinkedList<File>();
        processingQueue.add(recentFiles);

        // Breadth-first walk of the tree, collecting every file.
        while (!processingQueue.isEmpty()) {
            // Every file in the tree is queued, so the cost grows with the whole tree, not with
            // the six results.
            File toProcess = processingQueue.removeFirst();
            if (toProcess.isDirectory()) {
                File[] children = toProcess.listFiles();
                if (children != null) {
                    Collections.addAll(processingQueue, children);
                }
            } else { // File
                pq.add(toProcess);
            }
        }
        // Return at most six of the most recently modified files.
        int count = Math.min(6, pq.size());
        for (int i = 0; i < count; i++) {
            this.includeFile(result, null, pq.remove());
        }

        return result;
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        // Create a cursor with either the requested fields, or the default projection if "projection" is null.
        final MatrixCursor result = new MatrixCursor(rootProjection(projection));
        if (isEnabled()) {
            MatrixCursor.RowBuilder row = result.newRow();
            row.add(Root.COLUMN_ROOT_ID, rootDir.getAbsolutePath());
            row.add(Root.COLUMN_SUMMARY, getContext().getString(R.string.root));
            // The flags advertise create, recents, search and child checks, which createDocument,
            // queryRecentDocuments, querySearchDocuments and isChildDocument serve.
            row.add(Root.COLUMN_FLAGS,  Root.FLAG_SUPPORTS_CREATE | Root.FLAG_SUPPORTS_RECENTS | Root.FLAG_SUPPORTS_SEARCH | Root.FLAG_SUPPORTS_IS_CHILD);
            row.add(Root.COLUMN_TITLE, getContext().getString(R.string.app_name));
            row.add(Root.COLUMN_DOCUMENT_ID, rootDir.getAbsolutePath());
            row.add(Root.COLUMN_MIME_TYPES, getSupportedMimeTypes(rootDir));
            // Free space on the root's volume, in bytes.
            row.add(Root.COLUMN_AVAILABLE_BYTES, rootDir.getFreeSpace());
            row.add(Root.COLUMN_ICON, R.drawable.rmd);
        }
        return result;
    }

    @Override
    public Cursor querySearchDocuments(String rootId, String query, String[] projection) {
        Log.v(TAG, "querySearchDocuments rootId=" + rootId + ", query=" + query);
        final MatrixCursor result = new MatrixCursor(documentProjection(projection));

        File fileDir = new File(rootId);
        if (!isInsideRoot(fileDir)) {
            return result;
        }
        // The walk stops once 20 rows exist, so at most 20 matches return, in breadth-first order
        // rather than by date.
        int numberToFind = 20;
        LinkedList<File> processingQueue = new LinkedList<File>();
        processingQueue.add(fileDir);

        while (!processingQueue.isEmpty() && result.getCount() < numberToFind) {
            File toProcess = processingQueue.removeFirst();
            if (toProcess.isDirectory()) {
                File[] children = toProcess.listFiles();
                if (children != null) {
                    Collections.addAll(processingQueue, children);
                }
            } else { // File
                // A case-insensitive substring match on the file name only; directories are never
                // matched, only walked.
                if (toProcess.getName().toLowerCase().contains(query.toLowerCase())) {
                    includeFile(result, null, toProcess);
                }
            }
        }

        return result;
    }

    /**
     * No root or canonical check happens here: "/a" is a parent of "/a/b/c" but not of "/ab", and
     * not of "/a" itself.
     */
    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        // Ids are absolute paths, so a descendant's id starts with its ancestor's id and a "/".
        return documentId.startsWith(parentDocumentId + File.separator);
    }

    @Override
    public String renameDocument(String documentId,
                                 String displayName) {
        Log.v(TAG, "renameDocument documentId=" + documentId + ", displayName" + displayName);

        File oldFile = new File(documentId);
        // The new name stays in the old parent unless displayName holds a separator or "..", which
        // the inside-root check limits.
        File newFile = new File(oldFile.getParentFile(), displayName);
        if (!isInsideRoot(oldFile) || !isInsideRoot(newFile)) {
            return null;
        }
        boolean successful = oldFile.renameTo(newFile);
        // The returned id is the new absolute path; null means the rename failed or would leave
        // the root.
        return successful ? newFile.getAbsolutePath() : null; /* new documentID */

    }
}
