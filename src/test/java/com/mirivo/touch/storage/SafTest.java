/*
 * Robolectric tests exercise the app's documents provider and a location added through the system
 * folder picker, working on real files under external storage. The two provider tests call the
 * provider through ContentResolver and DocumentsContract with the AUTHORITY constant, and document
 * ids are absolute file paths. The third test drives the UI by answering the tree-picker request
 * with a tree URI on that same provider. It then works through the static FileManagerActivity
 * panels, listAdapter and fileActions, switching AppSettings.instance.mode between drops and
 * deletes. Polls with waitFor are needed because listings and file operations finish
 * asynchronously.
 */
package com.mirivo.touch.storage;

import static com.mirivo.touch.AppDriver.chooseToAdd;
import static com.mirivo.touch.AppDriver.open;
import static com.mirivo.touch.AppDriver.read;
import static com.mirivo.touch.AppDriver.tickRoot;
import static com.mirivo.touch.AppDriver.tile;
import static com.mirivo.touch.AppDriver.waitFor;
import static com.mirivo.touch.AppDriver.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.widget.TextView;

import com.mirivo.touch.AppSettings;
import com.mirivo.touch.FileManagerActivity;
import com.mirivo.touch.FolderPanel;
import com.mirivo.touch.R;
import com.mirivo.touch.base.ServerListPopup;
import com.zendara.touch.ad.TouchFileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SafTest {
    /**
     * Every URI in these tests is built with this authority, so they reach the provider only while
     * it matches the one the manifest registers.
     */
    static final String AUTHORITY = "com.mirivo.touch.documents";

    /**
     * Drains the cursor from its current position into a list of one column's string values, then
     * closes it, so the cursor cannot be read again; a cursor with no rows gives an empty list.
     */
    static List<String> column(Cursor c, String name) {
        List<String> values = new ArrayList<>();
        while (c.moveToNext())
            values.add(c.getString(c.getColumnIndex(name)));
        c.close();
        return values;
    }

    /** The system picker's calls reach FilesProvider (registered by the manifest) on real files. */
    @Test
    public void providerAnswersThePickersCalls() throws Exception {
        // The activity is set up first because the resolver is taken from
        // FileManagerActivity.instance.
        Robolectric.buildActivity(TouchFileManager.class).setup();
        ContentResolver resolver = FileManagerActivity.instance.getContentResolver();
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        File old = write(new File(root, "Docs/old.txt"), "old");
        // Notes.txt is expected first in the recent list, so old.txt is set 100000 ms into the
        // past to make the order by modification time unambiguous.
        old.setLastModified(System.currentTimeMillis() - 100000);
        write(new File(root, "Docs/Notes.txt"), "notes");

        Cursor roots = resolver.query(DocumentsContract.buildRootsUri(AUTHORITY), null, new Bundle(), null);
        assertTrue(roots.moveToFirst());
        assertEquals(root, roots.getString(roots.getColumnIndex(Root.COLUMN_DOCUMENT_ID)));
        // The roots row must carry FLAG_SUPPORTS_IS_CHILD, tested as a bit within the flags
        // integer.
        assertTrue((roots.getInt(roots.getColumnIndex(Root.COLUMN_FLAGS)) & Root.FLAG_SUPPORTS_IS_CHILD) != 0);
        roots.close();

        Uri docs = DocumentsContract.buildDocumentUri(AUTHORITY, root + "/Docs");
        assertEquals(List.of("Docs"), column(resolver.query(DocumentsContract.buildChildDocumentsUri(AUTHORITY, root), null, new Bundle(), null), Document.COLUMN_DISPLAY_NAME));
        // Asking for the children of a file gives an empty listing rather than an error.
        assertEquals(List.of(), column(resolver.query(DocumentsContract.buildChildDocumentsUri(AUTHORITY, root + "/Docs/old.txt"), null, new Bundle(), null), Document.COLUMN_DISPLAY_NAME));
        assertEquals(List.of(root + "/Docs/Notes.txt", root + "/Docs/old.txt"),
                column(resolver.query(DocumentsContract.buildRecentDocumentsUri(AUTHORITY, root), null, new Bundle(), null), Document.COLUMN_DOCUMENT_ID));
        Bundle search = new Bundle();
        // The search text goes both in the URI and in the QUERY_ARG_DISPLAY_NAME argument; "Note"
        // matches Notes.txt but neither old.txt nor Docs.
        search.putString(DocumentsContract.QUERY_ARG_DISPLAY_NAME, "Note");
        assertEquals(List.of("Notes.txt"), column(resolver.query(DocumentsContract.buildSearchDocumentsUri(AUTHORITY, root, "Note"), null, search, null), Document.COLUMN_DISPLAY_NAME));

        Uri created = DocumentsContract.createDocument(resolver, docs, "text/plain", "new.txt");
        // Mode "w" writes the new empty document, which is then read back through the resolver
        // before any rename.
        try (OutputStream out = resolver.openOutputStream(created, "w")) {
            out.write("written".getBytes());
        }
        assertEquals("written", read(resolver.openInputStream(created)));
        Uri renamed = DocumentsContract.renameDocument(resolver, created, "renamed.txt");
        // Renaming returns a new URI whose id is the new absolute path, so later calls must use
        // renamed rather than created.
        assertEquals(root + "/Docs/renamed.txt", DocumentsContract.getDocumentId(renamed));
        assertEquals("written", new String(Files.readAllBytes(new File(root, "Docs/renamed.txt").toPath())));
        assertTrue(DocumentsContract.deleteDocument(resolver, renamed));
        assertFalse(new File(root, "Docs/renamed.txt").exists());
    }

    /** Missing documents and ids outside the storage root are refused. */
    @Test
    public void providerRefusesMissingAndOutsideDocuments() throws Exception {
        Robolectric.buildActivity(TouchFileManager.class).setup();
        ContentResolver resolver = FileManagerActivity.instance.getContentResolver();
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        // One id is missing under the root and one exists outside it; both must throw
        // FileNotFoundException, and fail(id) names whichever one opened.
        for (String id : new String[] {root + "/missing.txt", "/etc/hostname"}) {
            try {
                resolver.openInputStream(DocumentsContract.buildDocumentUri(AUTHORITY, id)).close();
                fail(id);
            } catch (FileNotFoundException expected) {
            }
        }
        try {
            // Deleting a missing document throws rather than returning false.
            DocumentsContract.deleteDocument(resolver, DocumentsContract.buildDocumentUri(AUTHORITY, root + "/missing.txt"));
            fail();
        } catch (FileNotFoundException expected) {
        }
        // For an id outside the root, getType returns null instead of throwing.
        assertNull(resolver.getType(DocumentsContract.buildDocumentUri(AUTHORITY, "/etc/hostname")));
    }

    /** A folder picked through OPEN_DOCUMENT_TREE becomes a location that browses, copies both ways, creates, renames and deletes. */
    @Test
    public void safLocationAddedFromTheTreePicker() throws Exception {
        String ext = Environment.getExternalStorageDirectory().getAbsolutePath();
        write(new File(ext, "Saf/a.txt"), "in saf");
        write(new File(ext, "Saf/Old/x.txt"), "x");
        write(new File(ext, "b.txt"), "local");
        write(new File(ext, "d.zzz"), "d");
        // Permissions and the StatFs entry for the storage path (1000 blocks of size 1000 free and
        // available) are set before the activity is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowStatFs.registerStats(ext, 1000, 1000, 1000);
        TouchFileManager activity = Robolectric.buildActivity(TouchFileManager.class).setup().get();
        FolderPanel left = FileManagerActivity.leftPanel, right = FileManagerActivity.rightPanel;

        // Root folders list: tick the sdcard root, then add a folder through the system picker.
        ServerListPopup popup = new ServerListPopup();
        tickRoot(popup, "sdcard");
        chooseToAdd(popup, R.string.addFolder);
        // Adding a folder must start an OPEN_DOCUMENT_TREE request for a result; the test answers
        // it with a tree URI for ext/Saf on the app's own provider.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.getAction());
        Uri tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, ext + "/Saf");
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(tree));
        // Home: a fresh start has no home folder set, so the panels show the root list.
        waitFor(() -> {
            // Both home buttons are clicked on every poll because the root list loads
            // asynchronously and the tiles may not exist yet.
            activity.findViewById(R.id.home1).performClick();
            activity.findViewById(R.id.home2).performClick();
            return tile(left.adapter, "Saf") != null && tile(right.adapter, "sdcard") != null;
        });

        // Browse: the folder goes to the panel, the file to the grid.
        open(left, "Saf");
        waitFor(() -> tile(left.adapter, "Old") != null && tile(FileManagerActivity.listAdapter, "a.txt") != null);
        // The grid entry must carry the file's own modification time through the provider.
        assertEquals(new File(ext, "Saf/a.txt").lastModified(), tile(FileManagerActivity.listAdapter, "a.txt").file.getModified());

        // New folder through the panel's button and the name dialog.
        activity.findViewById(R.id.newF).performClick();
        AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) nameDialog.findViewById(R.id.newName)).setText("New");
        nameDialog.findViewById(R.id.okName).performClick();
        // The folder must exist on disk and also show in the panel before the next step uses it.
        waitFor(() -> new File(ext, "Saf/New").isDirectory() && tile(left.adapter, "New") != null);

        // Copy out: drop a.txt on the sdcard root in copy mode.
        AppSettings.instance.mode = 1;
        FileManagerActivity.fileActions.handleDrop(tile(FileManagerActivity.listAdapter, "a.txt"), tile(right.adapter, "sdcard").file);
        // Six bytes is the length of "in saf", so the copy is complete.
        waitFor(() -> new File(ext, "a.txt").length() == 6);
        assertEquals("in saf", read(new java.io.FileInputStream(new File(ext, "a.txt"))));

        // Rename a.txt to c.txt.
        FileManagerActivity.fileActions.startRename(tile(FileManagerActivity.listAdapter, "a.txt").file, "c");
        // The new name is given without an extension, yet c.txt is expected, so the extension is
        // kept.
        waitFor(() -> new File(ext, "Saf/c.txt").exists() && !new File(ext, "Saf/a.txt").exists());

        // Move c.txt into New: it leaves the SAF root.
        AppSettings.instance.mode = 0;
        // After the rename the grid is reloaded; the drop needs the c.txt tile.
        waitFor(() -> tile(FileManagerActivity.listAdapter, "c.txt") != null);
        FileManagerActivity.fileActions.handleDrop(tile(FileManagerActivity.listAdapter, "c.txt"), tile(left.adapter, "New").file);
        // The target holds 6 bytes and the source is gone, so the file was moved, not copied.
        waitFor(() -> new File(ext, "Saf/New/c.txt").length() == 6 && !new File(ext, "Saf/c.txt").exists());
        // Mode 1 is restored so the next drops copy.
        AppSettings.instance.mode = 1;

        // Copy in: open the sdcard root on the right and drop b.txt on the new SAF folder, overwriting a longer b.txt.
        write(new File(ext, "Saf/New/b.txt"), "old and longer content");
        open(right, "sdcard");
        waitFor(() -> tile(FileManagerActivity.listAdapter, "b.txt") != null);
        FileManagerActivity.fileActions.handleDrop(tile(FileManagerActivity.listAdapter, "b.txt"), tile(left.adapter, "New").file);
        // The old target holds 22 bytes, so a length of 5 ("local") proves it was truncated rather
        // than overwritten from the start.
        waitFor(() -> new File(ext, "Saf/New/b.txt").length() == 5);
        // A file whose extension has no MIME type.
        FileManagerActivity.fileActions.handleDrop(tile(FileManagerActivity.listAdapter, "d.zzz"), tile(left.adapter, "New").file);
        // d.zzz has an extension with no MIME type and must still copy its single byte.
        waitFor(() -> new File(ext, "Saf/New/d.zzz").length() == 1);

        // Delete mode: the folder Old with its file, then b.txt inside New.
        AppSettings.instance.mode = 4;
        tile(left.adapter, "Old").setSelected(true);
        activity.findViewById(R.id.okM).performClick();
        // Old still holds x.txt, so this checks that a non-empty folder is deleted.
        waitFor(() -> !new File(ext, "Saf/Old").exists());
        open(left, "New");
        // The wait holds until the b.txt tile is a SafFile, so the selection hits the copy inside
        // New, not the sdcard b.txt listed earlier.
        waitFor(() -> tile(FileManagerActivity.listAdapter, "b.txt") != null && tile(FileManagerActivity.listAdapter, "b.txt").file instanceof SafFile);
        tile(FileManagerActivity.listAdapter, "b.txt").setSelected(true);
        activity.findViewById(R.id.okM).performClick();
        waitFor(() -> !new File(ext, "Saf/New/b.txt").exists());
    }
}
