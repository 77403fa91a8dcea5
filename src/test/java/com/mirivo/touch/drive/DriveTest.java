/*
 * Drives the app's Google Drive location end to end on Robolectric against ReplacementServer,
 * whose "drive", "drive-shared" and "drive-trash" folders play My Drive, Shared with me and the
 * trash, so assertions can check the real files on disk. setUp empties those folders, seeds a
 * fixed tree, grants storage and network permissions, starts the activity and registers one Google
 * account. Tests add a location with openConfig and, when the token is already granted, confirm,
 * then run transfers through FileManagerActivity.fileActions and wait on the disk for background
 * work to finish. The second test withholds the grant to exercise the consent and chooser path.
 */
package com.mirivo.touch.drive;

import static com.mirivo.touch.AppDriver.child;
import static com.mirivo.touch.AppDriver.chooseToAdd;
import static com.mirivo.touch.AppDriver.delete;
import static com.mirivo.touch.AppDriver.idle;
import static com.mirivo.touch.AppDriver.pressLastButton;
import static com.mirivo.touch.AppDriver.read;
import static com.mirivo.touch.AppDriver.waitFor;
import static com.mirivo.touch.AppDriver.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.Spinner;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.AccountPicker;
import com.mirivo.touch.AppSettings;
import com.mirivo.touch.FileManagerActivity;
import com.mirivo.touch.R;
import com.mirivo.touch.base.ServerListPopup;
import com.mirivo.touch.files.FileItem;
import com.mirivo.touch.files.LocalDirectory;
import com.mirivo.touch.files.LocalFile;
import com.mirivo.touch.io.TransferProgress;
import com.mirivo.touch.ui.ServerEntry;
import com.zendara.touch.ad.TouchFileManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import replacement.DriveService;
import replacement.ReplacementServer;

/** Runs against the replacement Drive v2 API (stubs/replacement/DriveService), which pages lists by 3. */
@RunWith(RobolectricTestRunner.class)
public class DriveTest {
    private static final String SCOPE = "oauth2: https://www.googleapis.com/auth/drive";
    /**
     * myDrive is the server folder behind My Drive; sd is the emulated external storage used as
     * the local side of transfers.
     */
    private File myDrive, sd;
    private Activity activity;
    /**
     * Shadowed account manager; the tests add accounts and auth tokens through it.
     */
    private AccountManager accounts;

    @Before
    public void setUp() throws Exception {
        // a device away from UTC, set before any Drive date is read
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
        ReplacementServer.start();
        DriveService.install();
        myDrive = ReplacementServer.folder("drive");
        // Clearing all three folders keeps tests independent; the trash count asserted at the end
        // relies on drive-trash starting empty.
        for (String folder : new String[] {"drive", "drive-shared", "drive-trash"})
            for (File f : ReplacementServer.folder(folder).listFiles())
                delete(f);
        new File(myDrive, "Work").mkdirs();
        new File(myDrive, "Archive").mkdirs();
        ImageIO.write(new java.awt.image.BufferedImage(30, 20, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", new File(myDrive, "Archive/old.png"));
        write(new File(myDrive, "Archive/old.txt"), "old");
        // Three top-level text files plus Archive, Work, pic.png and the shared entry give seven
        // root entries, more than two pages of 3, so the expected root list only matches if every
        // page is read.
        for (String name : new String[] {"notes.txt", "x1.txt", "x2.txt"})
            write(new File(myDrive, name), "text of " + name);
        // An empty .gdoc, expected to stay hidden until showDocs is set and then to be listed
        // without its extension as Plan.
        write(new File(myDrive, "Plan.gdoc"), "");
        // 300 by 200, so the thumbnail width asserted later has a known source.
        ImageIO.write(new java.awt.image.BufferedImage(300, 200, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", new File(myDrive, "pic.png"));
        write(new File(ReplacementServer.folder("drive-shared"), "their.txt"), "shared");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET);
        activity = Robolectric.buildActivity(TouchFileManager.class).setup().get();
        sd = Environment.getExternalStorageDirectory();
        // Registers StatFs figures for the storage root, so space queries on it return these
        // counts.
        ShadowStatFs.registerStats(sd, 100000, 100000, 100000);
        accounts = AccountManager.get(activity);
        // A single Google account, so openConfig's spinner holds one entry and position 0 picks
        // it.
        shadowOf(accounts).addAccount(new Account("me@example.com", GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE));
    }

    /** Add through DriveConfig, browse (paged), Shared with me, Docs hidden then shown, thumbnail, download, upload, copy, move, mkdir, delete and trash. */
    @Test
    public void driveLocationBrowsesTransfersAndDeletes() throws Exception {
        // With the token granted up front, confirming the config adds the location without a
        // consent round trip.
        grant("me@example.com");
        RootFolder root = confirm(openConfig());
        String shared = FileManagerActivity.instance.getString(R.string.sharedWithMe);
        // The expected order puts the shared entry first, then folders, then files, each
        // alphabetical; seven entries over pages of 3 checks that all pages are merged.
        assertEquals(List.of(shared, "Archive", "Work", "notes.txt", "pic.png", "x1.txt", "x2.txt"), names(root.listChildren()));
        assertEquals(List.of("their.txt"), names(child(root, shared).listChildren()));
        // Archive holds old.png and old.txt, but only the image is expected among the preview
        // items.
        assertEquals(List.of("old.png"), names(((DriveFolder) child(root, "Archive")).getPreviewItems()));
        // The 300-pixel-wide pic.png is expected back as a 220-pixel-wide thumbnail.
        assertEquals(220, child(root, "pic.png").getThumbnail().getWidth());
        // Compared in milliseconds: with the default zone at GMT+05:00, a Drive time read in the
        // wrong zone would be off by 18,000,000 and fail here.
        assertEquals(new File(myDrive, "notes.txt").lastModified(), child(root, "notes.txt").modified);
        // The flag is switched straight on the source; useTrash below is set the same way.
        root.source.showDocs = true;
        assertTrue(names(root.listChildren()).contains("Plan"));

        File down = new File(sd, "down");
        down.mkdirs();
        // The last argument 1 copies, as the x1.txt case below shows by the source surviving,
        // while 0 moves.
        FileManagerActivity.fileActions.transfer(child(root, "notes.txt"), new LocalDirectory(down.getPath(), (LocalDirectory) null), 1);
        // 17 is the length of "text of notes.txt": eight characters of prefix plus nine of name.
        waitFor(() -> new File(down, "notes.txt").length() == 17);
        assertEquals("text of notes.txt", read(new File(down, "notes.txt")));

        DriveFolder work = (DriveFolder) child(root, "Work");
        File up = write(new File(sd, "up.txt"), "uploaded");
        FileManagerActivity.fileActions.transfer(new LocalFile(up.getPath(), new LocalDirectory(sd.getPath(), (LocalDirectory) null)), work, 1);
        // 8 is the byte length of "uploaded", so the wait ends only once the whole upload has
        // landed.
        waitFor(() -> new File(myDrive, "Work/up.txt").length() == 8);

        FileManagerActivity.fileActions.transfer(child(root, "x1.txt"), work, 1);
        waitFor(() -> new File(myDrive, "Work/x1.txt").exists());
        // Copy mode leaves the source in place.
        assertTrue(new File(myDrive, "x1.txt").exists());
        FileManagerActivity.fileActions.transfer(child(root, "x2.txt"), work, 0);
        // A move must both create the target and remove the source, so the wait checks both.
        waitFor(() -> new File(myDrive, "Work/x2.txt").exists() && !new File(myDrive, "x2.txt").exists());

        FileManagerActivity.fileActions.startNewFolder(root, "Made", null);
        waitFor(() -> new File(myDrive, "Made").isDirectory());

        // Without useTrash, delete removes the file outright and nothing lands in drive-trash.
        assertTrue(child(work, "up.txt").delete());
        assertFalse(new File(myDrive, "Work/up.txt").exists());
        root.source.useTrash = true;
        assertTrue(child(work, "x1.txt").delete());
        assertFalse(new File(myDrive, "Work/x1.txt").exists());
        // Exactly one trashed entry, x1.txt: up.txt was deleted before useTrash was set, and setUp
        // emptied the trash.
        assertEquals(1, ReplacementServer.folder("drive-trash").list().length);
    }

    /** A refused consent (112) reopens the account chooser (111); the account chosen there is the one used. */
    @Test
    public void refusedConsentReopensTheChooserAndTheChosenAccountIsUsed() throws Exception {
        // A second account gives the chooser another choice; neither account is granted a token
        // yet, so pressing OK takes the consent path.
        shadowOf(accounts).addAccount(new Account("other@example.com", GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE));
        DriveConfig config = openConfig();
        // Slot count kept to prove at the end that this flow added no location.
        int slots = AppSettings.instance.slots.size();
        pressLastButton(config);
        ShadowActivity.IntentForResult consent = nextStarted();
        assertEquals(112, consent.requestCode);
        assertEquals("me@example.com", consent.intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
        waitFor(() -> "Authorization required".equals(ShadowToast.getTextOfLatestToast()));

        // Cancelling the consent result is what makes the app show the failure toast and reopen
        // the chooser.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals("me@example.com authorization failed try another account", ShadowToast.getTextOfLatestToast());
        ShadowActivity.IntentForResult chooser = nextStarted();
        assertEquals(111, chooser.requestCode);
        assertEquals(AccountPicker.ACTION_CHOOSE_ACCOUNT, chooser.intent.getAction());
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "other@example.com"));

        // The token is granted only now, so getDrive succeeds for the newly chosen account.
        grant("other@example.com");
        DriveSource source = (DriveSource) config.getSettings();
        assertNotNull(source.getDrive());
        assertEquals("other@example.com", source.selectedAccount);
        assertEquals(slots, AppSettings.instance.slots.size());
    }

    /** An upload broken after 5 bytes continues from there with the cached session (Content-Range), as the conflict dialog's resume sets the offsets. */
    @Test
    public void brokenUploadResumesWithItsSession() throws Exception {
        grant("me@example.com");
        RootFolder root = confirm(openConfig());
        LocalFile big = new LocalFile(write(new File(sd, "big.bin"), "0123456789ab").getPath(), new LocalDirectory(sd.getPath(), (LocalDirectory) null));
        // The server cuts the next upload after 5 of the 12 bytes of "0123456789ab".
        DriveService.breakNextUploadAfter(5);
        FileManagerActivity.fileActions.transfer(big, root, 1);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("Upload failed"));
        // The partial upload leaves nothing in My Drive.
        assertFalse(new File(myDrive, "big.bin").exists());

        // The failed upload still leaves a DriveFile for big.bin, whose path keys the cached
        // upload session.
        DriveFile target = (DriveFile) root.getChild("big.bin", false);
        assertNotNull(root.source.getCached(target.getPath()));
        // Both offsets at 5 make the retry send bytes 5 to 11, seven bytes, after the five the
        // server kept.
        target.offset = 5;
        big.offset = 5;
        // The TransferProgress constructor takes a FileOperationThread; it is looked up by class
        // name and opened by reflection so the upload can run directly on the test thread.
        Constructor<TransferProgress> progress = TransferProgress.class.getDeclaredConstructor(Class.forName("com.mirivo.touch.io.FileOperationThread"));
        progress.setAccessible(true);
        // The (Object) cast makes newInstance receive one null argument instead of a null argument
        // array.
        DriveFile.upload(big, target, progress.newInstance((Object) null));
        assertEquals("0123456789ab", read(new File(myDrive, "big.bin")));
        // A completed upload drops its cached session.
        assertEquals(null, root.source.getCached(target.getPath()));
    }

    /**
     * Stores a token for the Drive scope on the given account so token requests for it succeed;
     * the second test shows that without this the config asks for consent (112).
     */
    private void grant(String account) {
        accounts.setAuthToken(new Account(account, GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE), SCOPE, DriveService.issueToken());
    }

    /** Opens DriveConfig from the add menu; the first account is picked in its spinner. */
    private DriveConfig openConfig() throws Exception {
        chooseToAdd(new ServerListPopup(), R.string.driveAdd);
        Dialog config = ShadowDialog.getLatestDialog();
        assertTrue(config instanceof DriveConfig);
        Spinner spinner = config.findViewById(R.id.accounts);
        // The spinner must list every Google account on the device.
        assertEquals(accounts.getAccountsByType(GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE).length, spinner.getCount());
        // Fires the selection listener by hand for position 0, the first account.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 0, 0);
        return (DriveConfig) config;
    }

    /**
     * Presses OK and returns the added location: the new slot is appended, so it sits at the old
     * slot count, and its file must report type 27.
     */
    private RootFolder confirm(DriveConfig config) throws Exception {
        int slots = AppSettings.instance.slots.size();
        pressLastButton(config);
        waitFor(() -> AppSettings.instance.slots.size() == slots + 1);
        ServerEntry slot = AppSettings.instance.slots.get(slots);
        assertEquals(27, slot.file.getType());
        return (RootFolder) slot.file;
    }

    /**
     * Waits until the activity starts another activity for result and returns it; the one-element
     * array lets the lambda store the value, since a lambda cannot assign a local variable.
     */
    private ShadowActivity.IntentForResult nextStarted() throws Exception {
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        return started[0];
    }

    /**
     * Keeps the listing order, as the root-order assertion depends on it.
     */
    private static List<String> names(List<FileItem> items) {
        List<String> names = new ArrayList<>();
        for (FileItem f : items)
            names.add(f.getName());
        return names;
    }
}
