/*
 * Drives the app's Dropbox location end to end against ReplacementServer, whose "dropbox" folder
 * holds the account's files so results can be checked on disk. setUp empties that folder, seeds
 * Photos with five notes and an image, grants permissions and starts the activity. addLocation
 * opens DropboxEditor from the add menu, presses its last button and completes sign-in through
 * signIn, which plays the approval page by calling the WebView's EXT bridge, then returns the slot
 * that appears. Tests use that root for listing, transfers, deletes and share links, or spoil its
 * token to check recovery.
 */
package com.mirivo.touch.dropbox;

import static com.mirivo.touch.AppDriver.child;
import static com.mirivo.touch.AppDriver.chooseToAdd;
import static com.mirivo.touch.AppDriver.delete;
import static com.mirivo.touch.AppDriver.find;
import static com.mirivo.touch.AppDriver.idle;
import static com.mirivo.touch.AppDriver.pressLastButton;
import static com.mirivo.touch.AppDriver.read;
import static com.mirivo.touch.AppDriver.waitFor;
import static com.mirivo.touch.AppDriver.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Environment;
import android.webkit.WebView;

import com.mirivo.touch.AppSettings;
import com.mirivo.touch.FileManagerActivity;
import com.mirivo.touch.R;
import com.mirivo.touch.base.ServerListPopup;
import com.mirivo.touch.files.FileItem;
import com.mirivo.touch.files.LocalDirectory;
import com.mirivo.touch.files.LocalFile;
import com.mirivo.touch.ui.ServerEntry;
import com.zendara.touch.ad.TouchFileManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import replacement.DropboxService;
import replacement.ReplacementServer;

/** Runs against the replacement Dropbox API (stubs/replacement/DropboxService), which pages list_folder by 3. */
@RunWith(RobolectricTestRunner.class)
public class DropboxTest {
    /**
     * store is the server folder behind the account; sd is external storage used as the local side
     * of transfers.
     */
    private File store, sd;

    @Before
    public void setUp() throws Exception {
        ReplacementServer.start();
        DropboxService.install();
        store = ReplacementServer.folder("dropbox");
        for (File f : store.listFiles())
            delete(f);
        // Five notes plus pic.png make six entries in Photos, two pages of 3.
        for (int i = 1; i <= 5; i++)
            write(new File(store, "Photos/note" + i + ".txt"), "note " + i);
        ImageIO.write(new java.awt.image.BufferedImage(120, 80, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", new File(store, "Photos/pic.png"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET);
        Robolectric.buildActivity(TouchFileManager.class).setup();
        sd = Environment.getExternalStorageDirectory();
        // Registers StatFs figures for the storage root, so space queries on it return these
        // counts.
        ShadowStatFs.registerStats(sd, 100000, 100000, 100000);
    }

    /** Sign in through DropboxEditor, browse (paged), preview and thumbnail, download, upload, overwrite through the conflict dialog, copy, move, mkdir, delete, share link. */
    @Test
    public void dropboxLocationSignsInBrowsesTransfersAndShares() throws Exception {
        DropboxRootFolder root = addLocation();
        // A token is set once signIn has run.
        assertNotNull(root.account.accessToken);
        assertEquals(List.of("Photos"), names(root.listChildren()));
        DropboxFolder photos = (DropboxFolder) child(root, "Photos");
        // Six is only reached if both pages of 3 are read.
        assertEquals(6, photos.listChildren().size());
        assertEquals(4, photos.getPreviewItems().size());
        Bitmap thumb = child(photos, "pic.png").getThumbnail();
        // The 120-pixel-wide source is expected back as a 64-pixel-wide thumbnail.
        assertEquals(64, thumb.getWidth());

        File down = new File(sd, "down");
        down.mkdirs();
        FileManagerActivity.fileActions.transfer(child(photos, "note1.txt"), new LocalDirectory(down.getPath(), (LocalDirectory) null), 1);
        // 6 is the length of "note 1".
        waitFor(() -> new File(down, "note1.txt").length() == 6);
        assertEquals("note 1", read(new File(down, "note1.txt")));

        File up = write(new File(sd, "up.txt"), "uploaded");
        FileManagerActivity.fileActions.transfer(new LocalFile(up.getPath(), new LocalDirectory(sd.getPath(), (LocalDirectory) null)), photos, 1);
        waitFor(() -> new File(store, "Photos/up.txt").length() == 8);
        // Same name with new content, so the second upload meets the existing file and raises the
        // conflict dialog.
        write(up, "overwritten");
        FileManagerActivity.fileActions.transfer(new LocalFile(up.getPath(), new LocalDirectory(sd.getPath(), (LocalDirectory) null)), photos, 1);
        // Waits until the dialog with the overwrite button is showing.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.overB) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.overB).performClick();
        // Passes only when the server file holds the new content, so the overwrite replaced it.
        waitFor(() -> "overwritten".equals(read(new File(store, "Photos/up.txt"))));

        FileManagerActivity.fileActions.startNewFolder(root, "Made", null);
        waitFor(() -> new File(store, "Made").isDirectory());
        DropboxFolder made = (DropboxFolder) child(root, "Made");
        FileManagerActivity.fileActions.transfer(child(photos, "note2.txt"), made, 1);
        waitFor(() -> new File(store, "Made/note2.txt").exists());
        assertTrue(new File(store, "Photos/note2.txt").exists());
        // 0 moves: the note must appear in Made and leave Photos.
        FileManagerActivity.fileActions.transfer(child(photos, "note3.txt"), made, 0);
        waitFor(() -> new File(store, "Made/note3.txt").exists() && !new File(store, "Photos/note3.txt").exists());

        assertTrue(child(photos, "up.txt").delete());
        assertFalse(new File(store, "Photos/up.txt").exists());
        // A file's Uri is expected to be a Dropbox share link, while the folder's Uri carries its
        // path.
        assertTrue(child(photos, "note4.txt").getUri().toString().startsWith("https://www.dropbox.com/s/"));
        assertTrue(photos.getUri().toString().contains("/Photos"));
    }

    /** A token that Dropbox no longer accepts signs the account out and reopens its editor, where signing in again works. */
    @Test
    public void invalidTokenClearsTheAccountAndReopensTheEditor() throws Exception {
        DropboxRootFolder root = addLocation();
        // The client is cleared along with the token, so nothing made with the good token remains.
        root.account.accessToken = "revoked";
        root.account.client = null;
        // The refused listing comes back empty rather than throwing, and clears both token and
        // client.
        assertTrue(root.listChildren().isEmpty());
        assertNull(root.account.accessToken);
        assertNull(root.account.client);
        // The editor reappears so the account can sign in again.
        Dialog editor = ShadowDialog.getLatestDialog();
        assertTrue(editor instanceof DropboxEditor);
        pressLastButton(editor);
        signIn();
        assertNotNull(root.account.accessToken);
        assertEquals(List.of("Photos"), names(root.listChildren()));
    }

    private DropboxRootFolder addLocation() throws Exception {
        // Slot count before adding; the new location is appended at that index.
        int slots = AppSettings.instance.slots.size();
        chooseToAdd(new ServerListPopup(), R.string.dropAdd);
        Dialog editor = ShadowDialog.getLatestDialog();
        assertTrue(editor instanceof DropboxEditor);
        pressLastButton(editor);
        signIn();
        waitFor(() -> AppSettings.instance.slots.size() == slots + 1);
        ServerEntry slot = AppSettings.instance.slots.get(slots);
        // The new slot's file must report type 23 and be a DropboxRootFolder.
        assertEquals(23, slot.file.getType());
        return (DropboxRootFolder) slot.file;
    }

    /** The page would read the code from the approval page and hand it to window.EXT.setCode on the bridge thread. */
    private void signIn() throws Exception {
        Dialog auth = ShadowDialog.getLatestDialog();
        assertTrue(auth instanceof DropboxAuthDialog);
        WebView page = find(auth.getWindow().getDecorView(), WebView.class).get(0);
        // The bridge registered under the name EXT is fetched and its setCode reached by
        // reflection, with setAccessible in case its class is not public.
        Object bridge = shadowOf(page).getJavascriptInterface("EXT");
        Method setCode = bridge.getClass().getMethod("setCode", String.class);
        setCode.setAccessible(true);
        // setCode runs on a separate thread and join waits for it; then idle() runs the main
        // looper so the dialog can close before the check.
        Thread thread = new Thread(() -> {
            try {
                setCode.invoke(bridge, "code-from-page");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        thread.start();
        thread.join();
        idle();
        assertFalse(auth.isShowing());
    }

    /**
     * Sorted, so assertions do not depend on the order the listing returns.
     */
    private static List<String> names(List<FileItem> items) {
        List<String> names = new ArrayList<>();
        for (FileItem f : items)
            names.add(f.getName());
        Collections.sort(names);
        return names;
    }
}
