package com.mirivo.touch.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;

import com.mirivo.touch.FileManagerActivity;
import com.zendara.touch.ad.TouchFileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SafTest {
    static final String AUTHORITY = "com.mirivo.touch.documents";

    static File write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes());
        return f;
    }

    static String read(InputStream in) throws Exception {
        try (InputStream i = in) {
            return new String(i.readAllBytes());
        }
    }

    static List<String> column(Cursor c, String name) {
        List<String> values = new ArrayList<>();
        while (c.moveToNext())
            values.add(c.getString(c.getColumnIndex(name)));
        c.close();
        return values;
    }

    /** J19: the system picker's calls reach FilesProvider (registered by the manifest) on real files. */
    @Test
    public void providerAnswersThePickersCalls() throws Exception {
        Robolectric.buildActivity(TouchFileManager.class).setup();
        ContentResolver resolver = FileManagerActivity.instance.getContentResolver();
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        File old = write(new File(root, "Docs/old.txt"), "old");
        old.setLastModified(System.currentTimeMillis() - 100000);
        write(new File(root, "Docs/Notes.txt"), "notes");

        Cursor roots = resolver.query(DocumentsContract.buildRootsUri(AUTHORITY), null, new Bundle(), null);
        assertTrue(roots.moveToFirst());
        assertEquals(root, roots.getString(roots.getColumnIndex(Root.COLUMN_DOCUMENT_ID)));
        assertTrue((roots.getInt(roots.getColumnIndex(Root.COLUMN_FLAGS)) & Root.FLAG_SUPPORTS_IS_CHILD) != 0);
        roots.close();

        Uri docs = DocumentsContract.buildDocumentUri(AUTHORITY, root + "/Docs");
        assertEquals(List.of("Docs"), column(resolver.query(DocumentsContract.buildChildDocumentsUri(AUTHORITY, root), null, new Bundle(), null), Document.COLUMN_DISPLAY_NAME));
        assertEquals(List.of(root + "/Docs/Notes.txt", root + "/Docs/old.txt"),
                column(resolver.query(DocumentsContract.buildRecentDocumentsUri(AUTHORITY, root), null, new Bundle(), null), Document.COLUMN_DOCUMENT_ID));
        Bundle search = new Bundle();
        search.putString(DocumentsContract.QUERY_ARG_DISPLAY_NAME, "note");
        assertEquals(List.of("Notes.txt"), column(resolver.query(DocumentsContract.buildSearchDocumentsUri(AUTHORITY, root, "note"), null, search, null), Document.COLUMN_DISPLAY_NAME));

        Uri created = DocumentsContract.createDocument(resolver, docs, "text/plain", "new.txt");
        try (OutputStream out = resolver.openOutputStream(created, "w")) {
            out.write("written".getBytes());
        }
        assertEquals("written", read(resolver.openInputStream(created)));
        Uri renamed = DocumentsContract.renameDocument(resolver, created, "renamed.txt");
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
        for (String id : new String[] {root + "/missing.txt", "/etc/hostname"}) {
            try {
                resolver.openInputStream(DocumentsContract.buildDocumentUri(AUTHORITY, id)).close();
                fail(id);
            } catch (FileNotFoundException expected) {
            }
        }
        try {
            DocumentsContract.deleteDocument(resolver, DocumentsContract.buildDocumentUri(AUTHORITY, root + "/missing.txt"));
            fail();
        } catch (FileNotFoundException expected) {
        }
        assertNull(resolver.getType(DocumentsContract.buildDocumentUri(AUTHORITY, "/etc/hostname")));
    }
}
