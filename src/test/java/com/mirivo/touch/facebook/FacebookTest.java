/*
 * Drives the app's Facebook location through its real UI on Robolectric, with native graphics so
 * bitmaps are truly encoded and decoded, against GraphService on ReplacementServer, whose test
 * user folder mirrors albums, photos and videos as files. Static helpers tap panel rows with touch
 * events, open a row and wait for an expected listing, press a panel's back button and switch the
 * mode spinner; all waiting goes through the local waitFor, which idles the main looper between
 * checks. setUp seeds the user and a friend, writes a local image, switches on a storage root and
 * adds the Facebook location through the add menu, so every test starts from that root.
 */
package com.mirivo.touch.facebook;

import static com.mirivo.touch.AppDriver.tile;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;

import com.facebook.GraphRequest;
import com.mirivo.touch.AppSettings;
import com.mirivo.touch.FileManagerActivity;
import com.mirivo.touch.FolderPanel;
import com.mirivo.touch.R;
import com.mirivo.touch.base.ServerListPopup;
import com.mirivo.touch.board.FileAdapter;
import com.mirivo.touch.board.FileItem;
import com.mirivo.touch.files.LocalFile;
import com.mirivo.touch.ui.ServerEntry;
import com.zendara.touch.ad.TouchFileManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import replacement.GraphService;
import replacement.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FacebookTest {
    /**
     * user is the server folder of the test user; local is the Fb folder on external storage used
     * as the local side.
     */
    File user, local;

    /**
     * Polls up to 500 times, idling the main looper and sleeping 20 ms each round, about 10
     * seconds in all, then asserts once more so a timeout fails the test.
     */
    static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }

    static File image(File file, Bitmap.CompressFormat format) throws Exception {
        file.getParentFile().mkdirs();
        // A 40 by 30 solid blue bitmap, so width checks after upload have a known value.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 90, out);
        }
        return file;
    }

    static Bitmap decode(File file) throws Exception {
        byte[] bytes = Files.readAllBytes(file.toPath());
        // BitmapFactory returns null for bytes it cannot decode, which the upload wait uses to
        // tell a complete file from a partial one.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /** A tap on a panel row, as the finger gives it. */
    static void tap(FolderPanel panel, FileItem item) {
        // Builds the row view from the adapter with no recycled view and sends the touch straight
        // to it, not through the list.
        View row = panel.adapter.getView(panel.adapter.getPosition(item), null, panel.listView);
        long down = SystemClock.uptimeMillis();
        // DOWN, then UP 100 ms later, both at (5, 5) inside the row, giving a short press.
        row.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    /** Taps the panel row named name, then waits until expected is listed. */
    static void open(FolderPanel panel, String name, FileAdapter listed, String expected) throws Exception {
        // Waits first, since the panel may still be loading the row.
        waitFor(() -> tile(panel.adapter, name) != null);
        tap(panel, tile(panel.adapter, name));
        waitFor(() -> tile(listed, expected) != null);
    }

    static void back(FolderPanel panel) {
        // The left panel's controls sit under fp1, the other panel's under fp2.
        FileManagerActivity.instance.findViewById(panel == FileManagerActivity.leftPanel ? R.id.fp1 : R.id.fp2)
                .findViewById(R.id.back).performClick();
    }

    static void mode(int mode) throws Exception {
        ((Spinner) FileManagerActivity.instance.findViewById(R.id.modeSp)).setSelection(mode);
        // Waiting on AppSettings confirms the spinner's listener has applied the mode.
        waitFor(() -> AppSettings.instance.mode == mode);
    }

    @Before
    public void setUp() throws Exception {
        ReplacementServer.start();
        GraphService.install();
        // Folder of the Graph test user; its parent holds other users, such as the friend made
        // below.
        user = GraphService.testUserFolder();
        image(new File(user, "albums/Holiday/beach.jpg"), Bitmap.CompressFormat.JPEG);
        // Three bytes are enough for a video entry to be listed.
        Files.write(new File(user, "videos/clip.mp4").toPath(), new byte[] {1, 2, 3});
        // An empty album of Friend One, stored beside the test user's folder.
        new File(user.getParentFile(), "Friend One/albums/Pics").mkdirs();
        local = new File(Environment.getExternalStorageDirectory(), "Fb");
        image(new File(local, "sun.png"), Bitmap.CompressFormat.PNG);

        Robolectric.buildActivity(TouchFileManager.class).setup().get().onWindowFocusChanged(true);
        shadowOf(FileManagerActivity.instance.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // In the root list, the storage root is switched on, and the add menu offers Facebook,
        // whose editor logs in and adds the root.
        ServerListPopup popup = new ServerListPopup();
        // Switches on the first storage entry (type below 8) that is not yet checked, then stops,
        // so a local root shows in the panels.
        for (int i = 0; i < popup.adapter.getCount(); i++)
            if (popup.adapter.getItem(i).file.getType() < 8 && !popup.adapter.getItem(i).checked) {
                ((CheckBox) popup.adapter.getView(i, null, (ListView) popup.getContentView()).findViewById(R.id.serverEnabled)).performClick();
                break;
            }
        popup.getContentView().findViewById(R.id.addServerB).performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListView options = menu.getListView();
        String label = FileManagerActivity.instance.getString(R.string.faceAddT);
        // Picks the add-menu item whose text equals the Facebook label from resources.
        for (int i = 0; i < options.getCount(); i++)
            if (label.equals(options.getItemAtPosition(i))) options.performItemClick(options.getChildAt(i), i, i);
        // Descends to the editor's layout inside the dialog content and presses its last child,
        // after which the wait below expects the Facebook root to be added.
        ViewGroup editor = (ViewGroup) ((ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        editor.getChildAt(editor.getChildCount() - 1).performClick();
        // Setup completes only once a FacebookRoot slot exists.
        waitFor(() -> {
            for (ServerEntry entry : AppSettings.instance.slots)
                if (entry.file instanceof FacebookRoot) return true;
            return false;
        });
    }

    /** Browse, download, upload, new album, caption and delete against the Graph stand-in. */
    @Test
    public void browseAndChangeFacebookThroughTheApp() throws Exception {
        FolderPanel left = FileManagerActivity.leftPanel, right = FileManagerActivity.rightPanel;
        FileAdapter grid = FileManagerActivity.listAdapter;
        String title = FileManagerActivity.instance.getString(R.string.face);
        // The location's row is titled with the R.string.face text.
        open(left, title, left.adapter, "Videos");
        open(left, "Videos", grid, "clip.mp4");
        back(left);
        open(left, "Friends", left.adapter, "Friend One");
        back(left);
        open(left, "Albums", left.adapter, "Holiday");
        // Keeps the album item for the upload target and, through album.parent, for the new-album
        // step.
        com.mirivo.touch.files.FileItem album = tile(left.adapter, "Holiday").file;
        open(left, "Holiday", grid, "beach.jpg");
        FileItem photo = tile(grid, "beach.jpg");
        // Binding the photo's grid view is what lets its bitmap load; the wait needs photo.bitmap
        // set.
        grid.getView(grid.getPosition(photo), null, FileManagerActivity.fileGrid);
        waitFor(() -> photo.bitmap != null);

        // Download: the photo dropped on a local folder (copy mode).
        mode(1);
        // Finds the first right-panel entry with type below 8, the storage root switched on in
        // setUp.
        int root = 0;
        while (right.adapter.getItem(root).file.getType() >= 8) root++;
        tap(right, right.adapter.getItem(root));
        waitFor(() -> tile(right.adapter, "Fb") != null);
        FileManagerActivity.fileActions.handleDrop(photo, tile(right.adapter, "Fb").file);
        File downloaded = new File(local, "beach.jpg");
        byte[] served = Files.readAllBytes(new File(user, "albums/Holiday/beach.jpg").toPath());
        // Compared against the served bytes, so the download must be byte-for-byte.
        waitFor(() -> downloaded.length() == served.length);
        assertArrayEquals(served, Files.readAllBytes(downloaded.toPath()));

        // Upload: a local photo dropped on the album.
        open(right, "Fb", grid, "sun.png");
        FileManagerActivity.fileActions.handleDrop(tile(grid, "sun.png"), album);
        File uploaded = new File(user, "albums/Holiday/sun.png");
        waitFor(() -> uploaded.length() > 0 && decode(uploaded) != null);
        // 40 is the width of the image written by image(), so the whole picture arrived.
        assertEquals(40, decode(uploaded).getWidth());

        // New album, through the panel's new-folder path.
        FileManagerActivity.fileActions.startNewFolder(album.parent, "Trip", left.adapter);
        waitFor(() -> new File(user, "albums/Trip").isDirectory());

        // Caption: rename mode on the photo.
        FileManagerActivity.fileActions.startRename(photo.file, "sea");
        // Renaming to "sea" keeps the .jpg extension on the server.
        waitFor(() -> new File(user, "albums/Holiday/sea.jpg").exists());
        assertFalse(new File(user, "albums/Holiday/beach.jpg").exists());

        // Delete: select the photo in delete mode and press OK (the panel's back button reloads
        // the album, as the grid last showed the local folder).
        back(left);
        waitFor(() -> tile(grid, "sea.jpg") != null);
        mode(4);
        tile(grid, "sea.jpg").setSelected(true);
        FileManagerActivity.instance.findViewById(R.id.okM).performClick();
        waitFor(() -> !new File(user, "albums/Holiday/sea.jpg").exists());
    }

    /** A friend's album and photo are read-only in the app, and Graph refuses to delete the photo. */
    @Test
    public void friendsAlbumAndPhotoAreReadOnly() throws Exception {
        // Friend One's photo is written in the test itself, into the album made in setUp.
        File pic = image(new File(user.getParentFile(), "Friend One/albums/Pics/cat.jpg"), Bitmap.CompressFormat.JPEG);
        FolderPanel left = FileManagerActivity.leftPanel;
        open(left, FileManagerActivity.instance.getString(R.string.face), left.adapter, "Friends");
        open(left, "Friends", left.adapter, "Friend One");
        open(left, "Friend One", left.adapter, "Albums");
        open(left, "Albums", left.adapter, "Pics");
        com.mirivo.touch.files.FileItem album = tile(left.adapter, "Pics").file;
        // A local file may not be pasted into a friend's album.
        assertFalse(album.canPasteInto(new LocalFile(new File(local, "sun.png").getPath(), (com.mirivo.touch.files.FileItem) null)));
        open(left, "Pics", FileManagerActivity.listAdapter, "cat.jpg");
        FacebookItem photo = (FacebookItem) tile(FileManagerActivity.listAdapter, "cat.jpg").file;
        assertTrue(photo.isReadOnly());
        // Calls Graph directly with the user's token: the server must answer with an error, and
        // the file must remain.
        assertNotNull(GraphRequest.newDeleteObjectRequest(photo.account.requireToken(), photo.id, null).executeAndWait().getError());
        assertTrue(pic.exists());
    }

    /** A Graph error answer is shown with the server's message. */
    @Test
    public void graphErrorIsShownWithItsMessage() throws Exception {
        FolderPanel left = FileManagerActivity.leftPanel;
        open(left, FileManagerActivity.instance.getString(R.string.face), left.adapter, "Albums");
        // Old exists only long enough to be listed and captured.
        new File(user, "albums/Old").mkdirs();
        open(left, "Albums", left.adapter, "Old");
        FacebookItem gone = (FacebookItem) tile(left.adapter, "Old").file;
        // Removed on the server after listing, so the tap asks Graph for an id that no longer
        // exists.
        new File(user, "albums/Old").delete();
        tap(left, tile(left.adapter, "Old"));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The toast repeats the server's message word for word, including the album id.
        assertEquals("Unsupported get request. Object with ID '" + gone.id + "' does not exist, cannot be loaded"
                + " due to missing permissions, or does not support this operation.", ShadowToast.getTextOfLatestToast());
    }
}
