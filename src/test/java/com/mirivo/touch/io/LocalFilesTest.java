package com.mirivo.touch.io;

import static com.mirivo.touch.AppDriver.hold;
import static com.mirivo.touch.AppDriver.read;
import static com.mirivo.touch.AppDriver.settle;
import static com.mirivo.touch.AppDriver.settleUntil;
import static com.mirivo.touch.AppDriver.startAndTickStorageRoot;
import static com.mirivo.touch.AppDriver.tap;
import static com.mirivo.touch.AppDriver.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.mirivo.touch.FileManagerActivity;
import com.mirivo.touch.FolderPanel;
import com.mirivo.touch.R;
import com.mirivo.touch.activity.GetPermissions;
import com.mirivo.touch.board.FileAdapter;
import com.mirivo.touch.board.FileItem;
import com.mirivo.touch.board.StorageRootThumbnail;
import com.mirivo.touch.files.LocalDirectory;
import com.mirivo.touch.files.LocalFile;
import com.zendara.touch.ad.TouchFileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Browsing, copying, moving, new folders and deleting on real files in the external storage, driven through the started app. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class LocalFilesTest {
    static final int GREEN = 0xFF00FF00;
    File sd, docs;
    TouchFileManager activity;
    Dialog dialog;

    static void png(File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(GREEN);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    /** Holds the source tile, moves it to start the drag, and drops it on the middle of the target tile. */
    static void drag(View source, View target) {
        long t = SystemClock.uptimeMillis();
        source.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        source.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_MOVE, 100, 100, 0));
        int[] at = new int[2];
        target.getLocationInWindow(at);
        float x = at[0] + target.getWidth() / 2f, y = at[1] + target.getHeight() / 2f;
        View window = target.getRootView();
        window.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).build());
        for (int action : new int[] {DragEvent.ACTION_DRAG_LOCATION, DragEvent.ACTION_DROP})
            window.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setX(x).setY(y).build());
        window.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_ENDED).build());
        // Android cancels the touch stream of a view that started a drag.
        source.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_CANCEL, 100, 100, 0));
    }

    static List<String> names(FileAdapter adapter) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) names.add(adapter.getItem(i).file.getName());
        return names;
    }

    static FileItem item(FileAdapter adapter, String name) {
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i).file.getName().equals(name)) return adapter.getItem(i);
        throw new AssertionError(name + " not in " + names(adapter));
    }

    /** The tile's view as the list or grid shows it. */
    static View view(FileAdapter adapter, String name) throws InterruptedException {
        FileItem tile = item(adapter, name);
        settleUntil(() -> tile.view != null);
        return tile.view;
    }

    static FileAdapter grid() {
        return FileManagerActivity.listAdapter;
    }

    static void setMode(int mode) throws InterruptedException {
        ((Spinner) FileManagerActivity.instance.findViewById(R.id.modeSp)).setSelection(mode);
        settle();
    }

    /** Taps a folder in a panel and waits until the grid shows the given files. */
    static void open(FolderPanel panel, String folder, String... files) throws InterruptedException {
        tap(view(panel.adapter, folder));
        settleUntil(() -> names(grid()).equals(Arrays.asList(files)));
    }

    static void menuRow(int index) throws InterruptedException {
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((LinearLayout) menu.getContentView().findViewById(R.id.layout)).getChildAt(index).performClick();
        settle();
    }

    /**
     * Makes Docs (a.txt, pic.png, song.mp3, sub/p2.png) and Other in the external storage, starts
     * the app, enables the storage root in the first-run list and, with the permission granted,
     * opens it in both panels.
     */
    void start(boolean granted) throws Exception {
        sd = Environment.getExternalStorageDirectory();
        docs = new File(sd, "Docs");
        new File(docs, "sub").mkdirs();
        new File(sd, "Other").mkdirs();
        write(new File(docs, "a.txt"), "hello");
        png(new File(docs, "pic.png"));
        write(new File(docs, "song.mp3"), "ID3");
        png(new File(docs, "sub/p2.png"));
        ShadowStatFs.registerStats(sd, 100000, 90000, 90000);
        if (granted)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = startAndTickStorageRoot();
        dialog = ShadowDialog.getLatestDialog();
        if (granted) {
            tap(FileManagerActivity.rightPanel.listView.getChildAt(0));
            settleUntil(() -> names(FileManagerActivity.rightPanel.adapter).equals(Arrays.asList("Docs", "Other")));
            // A second load of the same folder joins a loader still running, so the first one ends first.
            Thread.sleep(200);
            tap(FileManagerActivity.leftPanel.listView.getChildAt(0));
            settleUntil(() -> names(FileManagerActivity.leftPanel.adapter).equals(Arrays.asList("Docs", "Other")));
        }
    }

    @Test
    public void browseFoldersWithThumbnailsBackHomeHistoryAndRemount() throws Exception {
        start(false);
        FolderPanel left = FileManagerActivity.leftPanel;
        View root = left.listView.getChildAt(0);
        assertEquals(View.VISIBLE, root.findViewById(R.id.sizeBar).getVisibility());

        // Opening the root asks for the storage permission first.
        tap(root);
        settle();
        Intent ask = shadowOf(activity).getNextStartedActivity();
        GetPermissions permissions = Robolectric.buildActivity(GetPermissions.class, ask).setup().get();
        String[] asked = shadowOf(permissions).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, asked);
        // A dismissed request delivers no results and opens nothing.
        permissions.onRequestPermissionsResult(1, new String[0], new int[0]);
        settle();
        assertTrue(left.adapter.getCount() == 1 && left.adapter.getItem(0) instanceof StorageRootThumbnail);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        permissions.onRequestPermissionsResult(1, asked, new int[] {0});
        settleUntil(() -> names(left.adapter).equals(Arrays.asList("Docs", "Other")));

        open(left, "Docs", "a.txt", "pic.png", "song.mp3");
        assertEquals(Arrays.asList("sub"), names(left.adapter));
        FileItem pic = item(grid(), "pic.png"), song = item(grid(), "song.mp3"), text = item(grid(), "a.txt");
        FileItem sub = item(left.adapter, "sub");
        view(grid(), "pic.png");
        settleUntil(() -> pic.bitmap != null && pic.bitmap.getWidth() == 300 && pic.bitmap.getPixel(150, 100) == GREEN);
        assertTrue(song.bitmap.sameAs(BitmapFactory.decodeResource(activity.getResources(), R.drawable.music)));
        assertTrue(text.bitmap.sameAs(BitmapFactory.decodeResource(activity.getResources(), R.drawable.txt)));
        view(left.adapter, "sub");
        settleUntil(() -> sub.bitmap != null && sub.bitmap.getPixel(sub.bitmap.getWidth() / 2, sub.bitmap.getHeight() / 2) == GREEN);

        // Home is set to Docs from the home button's menu.
        View home = activity.findViewById(R.id.home1);
        home.performLongClick();
        menuRow(1);

        // Back goes to the parent, then to the root list.
        View back = activity.findViewById(R.id.fp1).findViewById(R.id.back);
        back.performClick();
        settleUntil(() -> names(left.adapter).equals(Arrays.asList("Docs", "Other")) && grid().isEmpty());
        back.performClick();
        settleUntil(() -> left.adapter.getCount() == 1 && left.adapter.getItem(0) instanceof StorageRootThumbnail);

        home.performClick();
        settleUntil(() -> names(grid()).equals(Arrays.asList("a.txt", "pic.png", "song.mp3")));

        // The history menu's first visited folder is the storage root, opened again in the panel.
        home.performLongClick();
        menuRow(2);
        settleUntil(() -> names(left.adapter).equals(Arrays.asList("Docs", "Other")) && grid().isEmpty());
        assertEquals("..sdcard", ((TextView) back).getText().toString());

        // A mount broadcast rescans the roots and lists them again in the roots panel; the open folder stays.
        FolderPanel right = FileManagerActivity.rightPanel;
        Object rootTile = right.adapter.getItem(0);
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(sd)));
        settle();
        assertTrue(right.adapter.getItem(0) instanceof StorageRootThumbnail);
        assertNotSame(rootTile, right.adapter.getItem(0));
        assertEquals(Arrays.asList("Docs", "Other"), names(left.adapter));
    }

    /** A name twice in history is listed once in the home menu, and the rows after it open their own folders. */
    @Test
    public void historyMenuRowsOpenTheirFolders() throws Exception {
        start(true);
        FolderPanel right = FileManagerActivity.rightPanel;
        open(FileManagerActivity.leftPanel, "Docs", "a.txt", "pic.png", "song.mp3");
        open(right, "Docs", "a.txt", "pic.png", "song.mp3");
        open(right, "sub", "p2.png");
        // History: Docs (right), Docs (left), sdcard (left), sdcard (right); rows: root, home, Docs, sdcard.
        activity.findViewById(R.id.home2).performLongClick();
        menuRow(3);
        settleUntil(() -> names(right.adapter).equals(Arrays.asList("Docs", "Other")));
    }

    /** Copy (mode 1) and move (mode 0) by drag, files and a folder tree, onto a folder of the other panel. */
    @Test
    public void dragCopiesAndMovesFilesAndFolders() throws Exception {
        start(true);
        FolderPanel left = FileManagerActivity.leftPanel, right = FileManagerActivity.rightPanel;
        File other = new File(sd, "Other");
        open(left, "Docs", "a.txt", "pic.png", "song.mp3");
        setMode(1);
        drag(view(grid(), "a.txt"), view(right.adapter, "Other"));
        settleUntil(() -> new File(other, "a.txt").length() == 5);
        assertEquals("hello", read(new File(other, "a.txt")));
        assertTrue(new File(docs, "a.txt").exists());

        drag(view(left.adapter, "sub"), view(right.adapter, "Other"));
        settleUntil(() -> new File(other, "sub/p2.png").length() == new File(docs, "sub/p2.png").length());
        assertTrue(new File(docs, "sub/p2.png").exists());

        setMode(0);
        long size = new File(docs, "pic.png").length();
        drag(view(grid(), "pic.png"), view(right.adapter, "Other"));
        settleUntil(() -> !new File(docs, "pic.png").exists() && names(grid()).equals(Arrays.asList("a.txt", "song.mp3")));
        assertEquals(size, new File(other, "pic.png").length());
    }

    /** Waits for a dialog newer than the last one seen. */
    Dialog nextDialog() throws InterruptedException {
        Dialog previous = dialog;
        settleUntil(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing());
        return dialog = ShadowDialog.getLatestDialog();
    }

    /**
     * In copy mode, drops Docs/a.txt on Other, where a.txt ("old") exists, and while its conflict dialog
     * waits, queues a drop of pic.png on Other; returns that conflict dialog.
     */
    Dialog queueBehindConflict() throws Exception {
        FolderPanel right = FileManagerActivity.rightPanel;
        write(new File(sd, "Other/a.txt"), "old");
        open(FileManagerActivity.leftPanel, "Docs", "a.txt", "pic.png", "song.mp3");
        setMode(1);
        drag(view(grid(), "a.txt"), view(right.adapter, "Other"));
        Dialog conflict = nextDialog();
        // While that copy waits, a second drop on the same location asks to queue or start now.
        drag(view(grid(), "pic.png"), view(right.adapter, "Other"));
        settle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();
        return conflict;
    }

    /** The conflict dialog's overwrite, auto-rename and skip with apply-to-all; a second drop queues. */
    @Test
    public void conflictsAreOverwrittenAutoRenamedOrSkipped() throws Exception {
        start(true);
        File other = new File(sd, "Other");
        write(new File(other, "a-0.txt"), "zero");
        write(new File(other, "song.mp3"), "old");
        FolderPanel right = FileManagerActivity.rightPanel;
        Dialog conflict = queueBehindConflict();
        assertEquals("a.txt exists", ((TextView) conflict.findViewById(R.id.modeMsg)).getText().toString());
        assertEquals(View.GONE, conflict.findViewById(R.id.skipB).getVisibility());
        conflict.findViewById(R.id.overB).performClick();
        settleUntil(() -> new File(other, "pic.png").length() == new File(docs, "pic.png").length());
        assertEquals("hello", read(new File(other, "a.txt")));

        drag(view(grid(), "a.txt"), view(right.adapter, "Other"));
        conflict = nextDialog();
        conflict.findViewById(R.id.arenameB).performClick();
        // The next name is taken too, so it is asked again.
        conflict = nextDialog();
        assertEquals("a-0.txt exists", ((TextView) conflict.findViewById(R.id.modeMsg)).getText().toString());
        conflict.findViewById(R.id.arenameB).performClick();
        settleUntil(() -> new File(other, "a-1.txt").length() == 5);
        assertEquals("zero", read(new File(other, "a-0.txt")));

        // OK selects all files; skip with apply-to-all leaves every existing target as it was.
        new File(other, "pic.png").delete();
        activity.findViewById(R.id.okM).performClick();
        drag(view(grid(), "song.mp3"), view(right.adapter, "Other"));
        conflict = nextDialog();
        assertEquals("song.mp3 exists", ((TextView) conflict.findViewById(R.id.modeMsg)).getText().toString());
        ((android.widget.CheckBox) conflict.findViewById(R.id.applyCb)).setChecked(true);
        conflict.findViewById(R.id.skipB).performClick();
        settleUntil(() -> new File(other, "pic.png").length() == new File(docs, "pic.png").length());
        assertEquals("old", read(new File(other, "song.mp3")));
        assertEquals("hello", read(new File(other, "a.txt")));
        assertFalse(new File(other, "a-2.txt").exists());
        assertTrue(ShadowDialog.getLatestDialog() == conflict);
    }

    /**
     * A queued copy cancelled before its turn copies nothing; a move cancelled during its copy
     * keeps its source (a pipe outside the storage root, which sends only after the cancel); a root tile
     * dropped on one of its own folders leaves the app running.
     */
    @Test
    public void cancelledTasksKeepSourcesAndCopyNothing() throws Exception {
        start(true);
        File other = new File(sd, "Other");
        FolderPanel left = FileManagerActivity.leftPanel, right = FileManagerActivity.rightPanel;
        Dialog conflict = queueBehindConflict();
        settleUntil(() -> TaskQueue.tasks.size() == 2);
        TransferProgress queued = TaskQueue.tasks.get(1);
        queued.getView().findViewById(R.id.pCanceB).performClick();
        conflict.findViewById(R.id.overB).performClick();
        queued.thread.join(5000);
        settleUntil(() -> TaskQueue.tasks.isEmpty());
        assertEquals("hello", read(new File(other, "a.txt")));
        assertFalse(new File(other, "pic.png").exists());

        File pipe = new File(System.getProperty("java.io.tmpdir"), "pipe" + System.nanoTime());
        new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor();
        try (RandomAccessFile sender = new RandomAccessFile(pipe, "rw")) {
            FileManagerActivity.fileActions.transfer(new LocalFile(pipe.getPath(), null), new LocalDirectory(other.getPath(), (LocalDirectory) null), 0);
            settleUntil(() -> new File(other, pipe.getName()).exists());
            TransferProgress move = TaskQueue.tasks.get(0);
            move.getView().findViewById(R.id.pCanceB).performClick();
            sender.write(new byte[1000]);
            move.thread.join(5000);
        }
        assertTrue(pipe.delete());

        View back = activity.findViewById(R.id.fp1).findViewById(R.id.back);
        back.performClick();
        settleUntil(() -> names(left.adapter).equals(Arrays.asList("Docs", "Other")));
        back.performClick();
        settleUntil(() -> !left.adapter.isEmpty() && left.adapter.getItem(0) instanceof StorageRootThumbnail);
        // On Android an exception that no one catches ends the app.
        List<Throwable> uncaught = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        // What a drop of the root tile on Other runs.
        FileManagerActivity.fileActions.handleDrop(left.adapter.getItem(0), item(right.adapter, "Other").file);
        TaskQueue.tasks.get(TaskQueue.tasks.size() - 1).thread.join(5000);
        assertEquals(Collections.emptyList(), uncaught);
    }

    /** A copy that does not fit the free space of the target is refused. */
    @Test
    public void copyBeyondFreeSpaceIsRefused() throws Exception {
        start(true);
        ShadowStatFs.registerStats(sd, 100000, 0, 0);
        open(FileManagerActivity.leftPanel, "Docs", "a.txt", "pic.png", "song.mp3");
        setMode(1);
        drag(view(grid(), "a.txt"), view(FileManagerActivity.rightPanel.adapter, "Other"));
        settleUntil(() -> "No space on sdcard".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new File(sd, "Other/a.txt").exists());
    }

    @Test
    public void newFolderFromThePanelButton() throws Exception {
        start(true);
        activity.findViewById(R.id.newF).performClick();
        settle();
        android.app.AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) name.findViewById(R.id.newName)).setText("Fresh");
        name.findViewById(R.id.okName).performClick();
        settleUntil(() -> names(FileManagerActivity.leftPanel.adapter).contains("Fresh"));
        assertTrue(new File(sd, "Fresh").isDirectory());
    }

    /** Mode 4 deletes the selected files and folder tree, with the hidden files in it. */
    @Test
    public void deleteRemovesTheSelection() throws Exception {
        start(true);
        write(new File(docs, "sub/.hidden"), "x");
        FolderPanel left = FileManagerActivity.leftPanel;
        open(left, "Docs", "a.txt", "pic.png", "song.mp3");
        // A drag in copy mode that ends with a plain lift, not a cancel, leaves taps selecting.
        setMode(1);
        View song = view(grid(), "song.mp3");
        long t = SystemClock.uptimeMillis();
        song.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        song.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_MOVE, 100, 100, 0));
        song.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 100, 100, 0));
        song.getRootView().dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_ENDED).build());
        setMode(4);
        tap(view(grid(), "a.txt"));
        tap(view(grid(), "song.mp3"));
        // A held press selects a panel folder.
        View sub = view(left.adapter, "sub");
        hold(sub);
        activity.findViewById(R.id.okM).performClick();
        settleUntil(() -> names(grid()).equals(Arrays.asList("pic.png")) && left.adapter.isEmpty());
        assertEquals(Arrays.asList("pic.png"), Arrays.asList(docs.list()));
    }
}
