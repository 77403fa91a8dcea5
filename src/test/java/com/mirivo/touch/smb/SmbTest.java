package com.mirivo.touch.smb;

import static com.mirivo.touch.AppDriver.chooseToAdd;
import static com.mirivo.touch.AppDriver.open;
import static com.mirivo.touch.AppDriver.read;
import static com.mirivo.touch.AppDriver.tickRoot;
import static com.mirivo.touch.AppDriver.tile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirivo.touch.AppSettings;
import com.mirivo.touch.FileManagerActivity;
import com.mirivo.touch.FolderPanel;
import com.mirivo.touch.R;
import com.mirivo.touch.base.ServerListPopup;
import com.zendara.touch.ad.TouchFileManager;

import jcifs.smb.SmbAuthException;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SmbTest {
    /** The share .ci/samba.sh serves on loopback. */
    static final File SHARE = new File(System.getenv().getOrDefault("SAMBA_DIR", "/tmp/touch-samba"), "share");

    @BeforeClass
    public static void startSamba() throws Exception {
        assertEquals(0, new ProcessBuilder("bash", new File(System.getProperty("basedir", "."), ".ci/samba.sh").getPath()).inheritIO().start().waitFor());
    }

    /** Runs the main looper one due task at a time until the condition holds. */
    static void await(BooleanSupplier condition) throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 5000; i++) {
            if (condition.getAsBoolean())
                return;
            if (looper.isIdle())
                Thread.sleep(5);
            else
                looper.runOneTask();
        }
        fail("timed out");
    }

    /** Clicks the editor's confirm button, the last row of its content. */
    static void confirm(Dialog editor) {
        ViewGroup rows = (ViewGroup) ((ViewGroup) ((ViewGroup) editor.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        rows.getChildAt(rows.getChildCount() - 1).performClick();
    }

    /** Starts the app, ticks the sdcard root and adds an SMB location at 127.0.0.1 through SmbEditor. */
    static TouchFileManager startAndAdd(String password) throws Exception {
        String ext = Environment.getExternalStorageDirectory().getAbsolutePath();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowStatFs.registerStats(ext, 1000, 1000, 1000);
        TouchFileManager activity = Robolectric.buildActivity(TouchFileManager.class).setup().get();
        ServerListPopup popup = new ServerListPopup();
        tickRoot(popup, "sdcard");
        chooseToAdd(popup, R.string.smbAddT);
        Dialog editor = ShadowDialog.getLatestDialog();
        assertTrue(editor instanceof SmbEditor);
        ((TextView) editor.findViewById(R.id.address)).setText("127.0.0.1");
        ((TextView) editor.findViewById(R.id.user)).setText("touch");
        ((TextView) editor.findViewById(R.id.password)).setText(password);
        confirm(editor);
        // Home: a fresh start has no home folder set, so the panel shows the root list.
        await(() -> {
            activity.findViewById(R.id.home1).performClick();
            return tile(FileManagerActivity.leftPanel.adapter, activity.getString(R.string.smb)) != null;
        });
        return activity;
    }

    /** Browse the share, new folder, copy both ways (resuming a partial download), rename a file and a folder, delete, against samba on loopback. */
    @Test
    public void smbLocationAgainstLocalSamba() throws Exception {
        for (File f : SHARE.listFiles())
            new ProcessBuilder("rm", "-rf", f.getPath()).start().waitFor();
        Files.write(new File(SHARE, "a.txt").toPath(), "on smb".getBytes());
        new File(SHARE, "a").mkdir();
        String ext = Environment.getExternalStorageDirectory().getAbsolutePath();
        Files.write(new File(ext, "b.txt").toPath(), "local".getBytes());
        Files.write(new File(ext, "a.txt").toPath(), "on ".getBytes());
        TouchFileManager activity = startAndAdd("touchpw");
        FolderPanel left = FileManagerActivity.leftPanel, right = FileManagerActivity.rightPanel;

        // Browse: the server lists its shares (IPC$ is hidden), the share lists a.txt.
        open(left, activity.getString(R.string.smb));
        await(() -> tile(left.adapter, "share") != null);
        assertEquals(1, left.adapter.getCount());
        open(left, "share");
        await(() -> tile(FileManagerActivity.listAdapter, "a.txt") != null);

        // New folder.
        activity.findViewById(R.id.newF).performClick();
        android.app.AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) nameDialog.findViewById(R.id.newName)).setText("New");
        nameDialog.findViewById(R.id.okName).performClick();
        await(() -> new File(SHARE, "New").isDirectory() && tile(left.adapter, "New") != null);

        // Copy out to the sdcard root, resuming the partial a.txt there, then rename a.txt to c.txt.
        AppSettings.instance.mode = 1;
        FileManagerActivity.fileActions.handleDrop(tile(FileManagerActivity.listAdapter, "a.txt"), tile(right.adapter, "sdcard").file);
        await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.resume) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.resume).performClick();
        await(() -> new File(ext, "a.txt").length() >= 6);
        assertEquals("on smb", read(new File(ext, "a.txt")));
        FileManagerActivity.fileActions.startRename(tile(FileManagerActivity.listAdapter, "a.txt").file, "c");
        await(() -> new File(SHARE, "c.txt").exists() && !new File(SHARE, "a.txt").exists());

        // Rename the folder a, whose name also occurs in the share's name, to d.
        FileManagerActivity.fileActions.startRename(tile(left.adapter, "a").file, "d");
        await(() -> new File(SHARE, "d").isDirectory() && !new File(SHARE, "a").exists());

        // Copy in: b.txt from the sdcard root into New.
        open(right, "sdcard");
        await(() -> tile(FileManagerActivity.listAdapter, "b.txt") != null);
        FileManagerActivity.fileActions.handleDrop(tile(FileManagerActivity.listAdapter, "b.txt"), tile(left.adapter, "New").file);
        await(() -> new File(SHARE, "New/b.txt").length() == 5);

        // Delete mode: the folder New with its file.
        AppSettings.instance.mode = 4;
        tile(left.adapter, "New").setSelected(true);
        activity.findViewById(R.id.okM).performClick();
        await(() -> !new File(SHARE, "New").exists());
    }

    /** A wrong password ends in SmbAuthException: the listing is empty and the location's editor opens with the exception's text. */
    @Test
    public void wrongPasswordTakesTheAuthFailurePath() throws Exception {
        TouchFileManager activity = startAndAdd("wrong");
        Dialog added = ShadowDialog.getLatestDialog();
        open(FileManagerActivity.leftPanel, activity.getString(R.string.smb));
        await(() -> ShadowDialog.getLatestDialog() != added);
        Dialog editor = ShadowDialog.getLatestDialog();
        assertTrue(editor instanceof SmbEditor);
        assertTrue(shadowOf(editor).getTitle().toString().startsWith(SmbAuthException.class.getName()));
        assertEquals("wrong", ((TextView) editor.findViewById(R.id.password)).getText().toString());
        assertEquals(0, FileManagerActivity.leftPanel.adapter.getCount());
    }
}
