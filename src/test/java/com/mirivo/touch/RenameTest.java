/*
 * Holds the start-up and lookup helpers that the other launcher tests import statically, and tests
 * single rename, batch rename and drag reordering on files made in the external storage directory.
 * startIn must run first: it sets the static sd that tile, listed and the tests rely on, creates
 * the files, opens the storage root and waits until the grid lists them. A tile is found by
 * matching its name in listAdapter and taking the grid child at the same index, so the grid's
 * children must be laid out in adapter order.
 */
package com.mirivo.touch;

import static com.mirivo.touch.AppDriver.settle;
import static com.mirivo.touch.AppDriver.settleUntil;
import static com.mirivo.touch.AppDriver.startAndTickStorageRoot;
import static com.mirivo.touch.AppDriver.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.os.Environment;
import android.view.DragEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.zendara.touch.ad.TouchFileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/** Rename one item, batch rename, reorder media, on real files of the external storage. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class RenameTest {
    /**
     * External storage directory of the current test; null until startIn runs.
     */
    static File sd;

    /** Starts the app on the given files, enables the storage root in the first-run list and opens it in the left panel. */
    static TouchFileManager startIn(String... names) throws Exception {
        // Both storage permissions are granted before the activity starts so the app can list and
        // rename files in sd.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        sd = Environment.getExternalStorageDirectory();
        int files = 0;
        // A trailing slash marks a folder; only plain files are counted, because the wait below
        // compares against the grid adapter, which in these tests lists the files of the folder.
        for (String name : names)
            if (name.endsWith("/")) new File(sd, name).mkdirs();
            else { new FileOutputStream(new File(sd, name)).close(); files++; }
        // Copied into a final local so the lambda below can capture it.
        final int fileCount = files;
        TouchFileManager activity = startAndTickStorageRoot();
        // The storage root ticked by AppDriver is the left panel's first child; tapping it opens
        // that root in the grid.
        tap(FileManagerActivity.leftPanel.listView.getChildAt(0));
        settleUntil(() -> FileManagerActivity.listAdapter.getCount() == fileCount);
        return activity;
    }

    /**
     * Picks a mode by spinner position and settles so the effects of the change, such as a hint
     * popup, are in place before the caller continues.
     */
    static void setMode(TouchFileManager activity, int mode) throws InterruptedException {
        ((Spinner) activity.findViewById(R.id.modeSp)).setSelection(mode);
        settle();
    }

    /**
     * Throws an AssertionError naming the file when no listed item matches, so a missing file
     * fails the test at once.
     */
    static View tile(String name) {
        for (int i = 0; i < FileManagerActivity.listAdapter.getCount(); i++)
            if (FileManagerActivity.listAdapter.getItem(i).file.getName().equals(name))
                return FileManagerActivity.fileGrid.getChildAt(i);
        throw new AssertionError(name);
    }

    /**
     * Fills the newName field of the latest alert and clicks okName; both the single and the batch
     * rename use this same dialog.
     */
    static void enterName(String name) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.newName)).setText(name);
        dialog.findViewById(R.id.okName).performClick();
    }

    static String[] listed() {
        // Sorted because File.list gives no order.
        String[] names = sd.list();
        Arrays.sort(names);
        return names;
    }

    @Test
    public void renameKeepsExtensionAndIndexPrefix() throws Exception {
        TouchFileManager activity = startIn("007_song.mp3");
        setMode(activity, 2);
        tap(tile("007_song.mp3"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("song", ((EditText) dialog.findViewById(R.id.newName)).getText().toString());
        enterName("tune");
        settleUntil(() -> new File(sd, "007_tune.mp3").exists());
        assertFalse(new File(sd, "007_song.mp3").exists());
    }

    @Test
    public void batchRenameNumbersCollisions() throws Exception {
        TouchFileManager activity = startIn("a.txt", "b.txt", "c.txt");
        setMode(activity, 3);
        tap(tile("a.txt"));
        tap(tile("b.txt"));
        activity.findViewById(R.id.okM).performClick();
        enterName("trip");
        settleUntil(() -> !new File(sd, "b.txt").exists());
        assertEquals(Arrays.asList("c.txt", "trip-0.txt", "trip.txt"), Arrays.asList(listed()));
    }

    @Test
    public void droppingAFileOnAFileSortsItBeforeIt() throws Exception {
        TouchFileManager activity = startIn("a.jpg", "b.jpg", "c.jpg", "d.txt");
        setMode(activity, 0);
        View source = tile("c.jpg"), target = tile("a.jpg");
        // The drag is started on the helper directly and its events are fed to onDrag by hand, as
        // Robolectric runs no real drag.
        FileManagerActivity.dragHelper.beginDrag(source);
        // The drag passes over a view that holds no tile first.
        View bare = new View(activity);
        FileManagerActivity.dragHelper.onDrag(bare, dragEvent(DragEvent.ACTION_DRAG_ENTERED));
        FileManagerActivity.dragHelper.onDrag(bare, dragEvent(DragEvent.ACTION_DRAG_EXITED));
        FileManagerActivity.dragHelper.onDrag(target, dragEvent(DragEvent.ACTION_DRAG_ENTERED));
        FileManagerActivity.dragHelper.onDrag(target, dragEvent(DragEvent.ACTION_DROP));
        // The panel goes back to the root list, emptying the grid, before the grid hears of the reorder.
        for (int i = 0; i < 250 && !new File(sd, "002_b.jpg").exists(); i++) Thread.sleep(20);
        Thread.sleep(100);
        // Back on the first panel's view brings the panel to the root list; the settle and wait
        // after it let the reorder finish.
        activity.findViewById(R.id.fp1).findViewById(R.id.back).performClick();
        settle();
        settleUntil(() -> new File(sd, "002_b.jpg").exists());
        // The images are numbered from 000 in the new order, c then a then b, while d.txt, not an
        // image, keeps its name.
        assertEquals(Arrays.asList("000_c.jpg", "001_a.jpg", "002_b.jpg", "d.txt"), Arrays.asList(listed()));
        // The reorder ends with the move notice, which has the moved file scanned, also beside a non-media file.
        settleUntil(() -> ShadowMediaScannerConnection.getSavedPaths().stream().anyMatch(p -> p.endsWith("/000_c.jpg")));
    }

    /**
     * Builds a bare event at point (1,1) carrying only the action, with no clip data, description
     * or result.
     */
    static DragEvent dragEvent(int action) {
        return DragEvent.obtain(action, 1f, 1f, 0f, 0f, 0, null, null, null, null, null, false);
    }
}
