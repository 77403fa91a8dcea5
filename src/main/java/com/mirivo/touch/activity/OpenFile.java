/*
 * Opens a file in another app through a view intent. Files that already have a URI are opened as
 * they are. Others are first copied to a temporary file in the external cache on a background
 * thread, and that file's URI is opened instead. A user setting decides whether the default
 * handler or a chooser is launched, and after the default handler returns, the chooser follows.
 * The temporary file is held in a static field and deleted when opening fails or when the chooser
 * returns.
 */
package com.mirivo.touch.activity;

import com.mirivo.touch.R;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.MimeTypeMap;

import com.mirivo.touch.AppSettings;
import com.mirivo.touch.FileManagerActivity;
import com.mirivo.touch.files.FileItem;
import com.mirivo.touch.files.LocalFile;
import com.mirivo.touch.io.FileOperationThread;
import com.mirivo.touch.io.RecursiveTransferThread;
import com.mirivo.touch.io.TransferProgress;
import com.mirivo.touch.storage.SafFile;

import java.io.File;

public class OpenFile extends Activity {
    private Uri uri;
    private String mimeType;

    private void showFile(FileItem file) {
        String ext = file.getExtension();
        // With an empty extension no lookup is made, so mimeType stays null.
        if (ext.length() > 0)
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        // The setting picks the opener. Either one returns false only when no app handles the
        // intent, which leads to cleanup, an error message naming the extension in upper case, and
        // finish.
        if (AppSettings.instance.useDefaults ? !openDirect() : !openWithChooser()) {
            deleteTempFile();
            FileManagerActivity.showMessage(FileManagerActivity.instance.getString(R.string.openFail, ext.toUpperCase()));
            finish();
        }
    }

    private static void deleteTempFile() {
        if (tempFile != null) {
            tempFile.delete();
            tempFile = null;
        }
    }

    private boolean openWithChooser() {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setDataAndType(uri, mimeType);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent = Intent.createChooser(intent, FileManagerActivity.instance.getString(R.string.openBy));
        try {
            startActivityForResult(intent, 2);
            return true;
        } catch (ActivityNotFoundException e) {
            deleteTempFile();
            return false;
        }
    }

    private boolean openDirect() {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setDataAndType(uri, mimeType);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            startActivityForResult(intent, 1);
            return true;
        } catch (ActivityNotFoundException e) {
            deleteTempFile();
            return false;
        }
    }

    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // A cancelled result just finishes. A result from the direct open (request 1) is followed
        // by the chooser. A chooser result (request 2) deletes the temporary file and finishes.
        if (res == RESULT_CANCELED)
            finish();
        else if (req == 1)
            openWithChooser();
        else {
            deleteTempFile();
            finish();
        }
    }

    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        final FileItem file = (FileItem) getIntent().getExtras().getSerializable("file");
        if (file.isLegacy()) {
            try {
                if (file instanceof SafFile)
                    uri = Uri.parse("file://" + ((SafFile) file).getLocalPath());
                else
                    uri = file.getUri();
                showFile(file);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        Thread t = new Thread() {
            public void run() {
                try {
                    uri = file.getUri();
                    // A null URI means the item cannot be handed to another app directly, so a
                    // local copy is made first.
                    if (uri == null) {
                        deleteTempFile();
                        String name = file.getSafeName();
                        // File.createTempFile needs a prefix of at least three characters, so
                        // short names get "-t" appended; "ab" becomes "ab-t".
                        if (name.length() < 3)
                            name += "-t";
                        tempFile = File.createTempFile(name, "." + file.getExtension(), getExternalCacheDir());
                        tempFile.deleteOnExit();
                        uri = Uri.fromFile(tempFile);
                        RecursiveTransferThread transfer = new RecursiveTransferThread(2);
                        transfer.mode = 1;
                        transfer.selectedItems.add(new FileOperationThread.FilePair(file, new LocalFile(tempFile.getAbsolutePath(), null)));
                        TransferProgress progress = transfer.getProgress();
                        if (progress != null)
                            progress.setTitle(FileManagerActivity.instance.getString(R.string.copyToTemp));
                        // Calling run directly performs the copy on this thread, so the temporary
                        // file is complete before showFile opens it.
                        transfer.run();
                        showFile(transfer.current.target);
                    } else
                        showFile(file);
                } catch (Exception e) {
                    deleteTempFile();
                    e.printStackTrace();
                }
            }
        };
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();
    }

    private static File tempFile;
}
