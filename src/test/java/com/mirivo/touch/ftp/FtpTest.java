/*
 * Drives the started file manager against a live FTP server, so that every transfer, rename,
 * folder and delete can be checked on real files. setUp grants permissions, starts the app, gives
 * the emulated storage some space, builds alice's home tree and starts the server on a free
 * loopback port. Each test first adds an FTP location through the config editor with addLocation.
 * It then acts through the app's UI or FileManagerActivity.fileActions and checks files under pub
 * or the external storage. Transfers run as tasks, so checks poll with waitFor until the file and
 * TaskQueue.tasks agree. tearDown stops the server.
 */
package com.mirivo.touch.ftp;

import static com.mirivo.touch.AppDriver.child;
import static com.mirivo.touch.AppDriver.chooseToAdd;
import static com.mirivo.touch.AppDriver.confirm;
import static com.mirivo.touch.AppDriver.hold;
import static com.mirivo.touch.AppDriver.open;
import static com.mirivo.touch.AppDriver.read;
import static com.mirivo.touch.AppDriver.settle;
import static com.mirivo.touch.AppDriver.tile;
import static com.mirivo.touch.AppDriver.waitFor;
import static com.mirivo.touch.AppDriver.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;

import com.mirivo.touch.AppSettings;
import com.mirivo.touch.FileManagerActivity;
import com.mirivo.touch.R;
import com.mirivo.touch.activity.OpenFile;
import com.mirivo.touch.base.ServerListPopup;
import com.mirivo.touch.board.FileAdapter;
import com.mirivo.touch.files.FileItem;
import com.mirivo.touch.files.LocalDirectory;
import com.mirivo.touch.files.LocalFile;
import com.mirivo.touch.io.TaskQueue;
import com.mirivo.touch.ui.ServerEntry;
import com.zendara.touch.ad.TouchFileManager;

import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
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
import org.robolectric.shadows.ShadowWifiInfo;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

/** Tests against Apache FtpServer embedded on loopback, user alice/secret, home with pub/. */
@RunWith(RobolectricTestRunner.class)
public class FtpTest {
    /**
     * Started in setUp and stopped in tearDown; the wrong-password test also reads its login
     * statistics.
     */
    private DefaultFtpServer ftpd;
    /**
     * The location's path is pub, so remote-side checks look under pub, while sd is the local side
     * of downloads and uploads.
     */
    private File home, pub, sd;
    /**
     * The port the operating system chose, read back from the listener once the server has
     * started.
     */
    private int port;

    @Before
    public void setUp() throws Exception {
        // Granted before the activity is built, so the app starts with storage and network access.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET);
        Robolectric.buildActivity(TouchFileManager.class).setup();
        sd = Environment.getExternalStorageDirectory();
        // Gives the external storage a block count and free space, which StatFs queries on sd will
        // report.
        ShadowStatFs.registerStats(sd, 100000, 100000, 100000);
        home = Files.createTempDirectory("ftphome").toFile();
        pub = new File(home, "pub");
        // Sixteen characters, the size that the listing, download and resume checks expect.
        write(new File(pub, "notes.txt"), "0123456789abcdef");
        new File(pub, "pics").mkdirs();
        // A 40 by 30 image, whose thumbnail width of 40 the first test checks.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", new File(pub, "pics/a.png"));
        write(new File(pub, "pics/b.txt"), "text");
        // A nested tree, so deleting tree must remove a subfolder and its file.
        write(new File(pub, "tree/sub/deep.txt"), "deep");
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Port 0 lets the system pick a free port, which avoids clashes between runs.
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        BaseUser alice = new BaseUser();
        alice.setName("alice");
        alice.setPassword("secret");
        alice.setHomeDirectory(home.getPath());
        // Without write permission the server would refuse uploads, renames, new folders and
        // deletes.
        alice.setAuthorities(Collections.singletonList(new WritePermission()));
        factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        // Saved into the user manager, which is where the server checks logins.
        factory.getUserManager().save(alice);
        ftpd = (DefaultFtpServer) factory.createServer();
        ftpd.start();
        port = ftpd.getListener("default").getPort();
    }

    @After
    public void tearDown() {
        // Frees the port and the listener thread before the next test starts its own server.
        ftpd.stop();
    }

    /** Add with FtpConfigEditor, browse and preview, download, upload, rename, mkdir, delete a file and a tree. */
    @Test
    public void ftpLocationBrowsesCopiesRenamesMakesAndDeletes() throws Exception {
        FtpRoot root = addLocation("secret");
        // Folders report size -1, so only notes.txt carries a real size.
        assertEquals(List.of("notes.txt 16", "pics -1", "tree -1"), names(root.listChildren()));
        FtpDirectory pics = (FtpDirectory) child(root, "pics");
        List<FileItem> preview = pics.getPreviewItems();
        // Only a.png appears in the preview, not b.txt, so the preview holds images alone.
        assertEquals(List.of("a.png " + new File(pub, "pics/a.png").length()), names(preview));
        assertEquals(40, preview.get(0).getThumbnail().getWidth());

        File down = new File(sd, "down");
        down.mkdirs();
        // The last argument 1 is the copy mode, so notes.txt stays on the server.
        FileManagerActivity.fileActions.transfer(child(root, "notes.txt"), new LocalDirectory(down.getPath(), (LocalDirectory) null), 1);
        // The length alone can reach 16 before the task ends, so the check also waits for an empty
        // queue.
        waitFor(() -> new File(down, "notes.txt").length() == 16 && TaskQueue.tasks.isEmpty());
        assertEquals("0123456789abcdef", read(new File(down, "notes.txt")));

        File up = write(new File(sd, "up.txt"), "uploaded");
        FileManagerActivity.fileActions.transfer(new LocalFile(up.getPath(), null), pics, 1);
        waitFor(() -> new File(pub, "pics/up.txt").length() == 8 && TaskQueue.tasks.isEmpty());
        assertEquals("uploaded", read(new File(pub, "pics/up.txt")));

        // The new name is given without an extension and .txt is kept, as the wait for renamed.txt
        // shows.
        FileManagerActivity.fileActions.startRename(child(pics, "up.txt"), "renamed");
        waitFor(() -> new File(pub, "pics/renamed.txt").exists() && !new File(pub, "pics/up.txt").exists());
        FileManagerActivity.fileActions.startNewFolder(root, "made", null);
        waitFor(() -> new File(pub, "made").isDirectory());

        // The delete has finished by the time it returns, so the file is checked at once; the tree
        // delete also removes sub/deep.txt.
        assertTrue(child(pics, "renamed.txt").delete());
        assertFalse(new File(pub, "pics/renamed.txt").exists());
        assertTrue(child(root, "tree").delete());
        assertFalse(new File(pub, "tree").exists());
    }

    /** A tap on a root with a wrong password logs in once and shows the code's login message in one editor; a missing file neither exists nor downloads. */
    @Test
    public void wrongPasswordAndMissingFileAreReported() throws Exception {
        FtpRoot bad = addLocation("wrong");
        // Opening the root makes the app log in with the wrong password.
        openFromRoots(bad);
        waitFor(() -> !editorsShowing().isEmpty());
        // The pause and settle give any retry time to open a second editor or log in again, which
        // the two counts below would catch.
        Thread.sleep(1000);
        settle();
        assertEquals(1, editorsShowing().size());
        // The server counts a single failed login, so the app did not retry.
        assertEquals(1, ftpd.getServerContext().getFtpStatistics().getTotalFailedLoginNumber());
        assertEquals(FileManagerActivity.instance.getString(R.string.ftpLogin, bad.getName()),
                shadowOf(editorsShowing().get(0)).getTitle().toString());

        // Fixes the password on the server object directly, so the following calls log in without
        // the editor.
        bad.server.password = "secret";
        FileItem missing = bad.getChild("missing.bin", false);
        assertFalse(missing.exists());
        // A read on a missing file may end in a reset connection, which is ignored; the server's
        // reply is only seen on close.
        InputStream in = missing.openInput(null).stream;
        try {
            in.read();
        } catch (IOException reset) {
        }
        try {
            in.close();
            fail("no error for a missing file");
        } catch (IOException e) {
            // FTP reply code 550 means the requested file is unavailable.
            assertTrue(e.getMessage(), e.getMessage().contains("550"));
        }
    }

    /** Resume in the conflict dialog continues a partial download (REST) and a partial upload (REST + STOR) at the existing size. */
    @Test
    public void resumeContinuesPartialFilesAtTheirSize() throws Exception {
        FtpRoot root = addLocation("secret");
        File down = new File(sd, "down");
        // A partial local copy of 7 bytes, "0123456"; resume fetches from offset 7, so "789abcdef"
        // completes the 16 bytes.
        write(new File(down, "notes.txt"), "0123456");
        FileManagerActivity.fileActions.transfer(child(root, "notes.txt"), new LocalDirectory(down.getPath(), (LocalDirectory) null), 1);
        clickInConflictDialog(R.id.resume);
        waitFor(() -> new File(down, "notes.txt").length() == 16 && TaskQueue.tasks.isEmpty());
        assertEquals("0123456789abcdef", read(new File(down, "notes.txt")));

        // The remote file has 4 bytes, "ABCD", and the local one has 10; resume sends from offset
        // 4, so "efghij" is appended and gives "ABCDefghij".
        write(new File(pub, "big.txt"), "ABCD");
        File local = write(new File(sd, "big.txt"), "abcdefghij");
        FileManagerActivity.fileActions.transfer(new LocalFile(local.getPath(), null), root, 1);
        clickInConflictDialog(R.id.resume);
        waitFor(() -> new File(pub, "big.txt").length() == 10 && TaskQueue.tasks.isEmpty());
        assertEquals("ABCDefghij", read(new File(pub, "big.txt")));
    }

    /** A long press on a file in an FTP folder copies it to a temp file, then views that file. */
    @Test
    public void longPressOnFtpFileViewsATempCopy() throws Exception {
        FtpRoot root = addLocation("secret");
        openFromRoots(root);
        waitFor(() -> tile(FileManagerActivity.leftPanel.adapter, "pics") != null);
        open(FileManagerActivity.leftPanel, "pics");
        FileAdapter grid = FileManagerActivity.listAdapter;
        waitFor(() -> tile(grid, "b.txt") != null);
        // The hold goes to the view that the grid adapter builds for b.txt's position.
        hold(grid.getView(grid.getPosition(tile(grid, "b.txt")), null, FileManagerActivity.fileGrid));
        Intent open = shadowOf(FileManagerActivity.instance).getNextStartedActivity();
        assertEquals(OpenFile.class.getName(), open.getComponent().getClassName());
        OpenFile viewer = Robolectric.buildActivity(OpenFile.class, open).create().get();
        ShadowActivity.IntentForResult[] started = {null};
        // The one-element array lets the lambda keep the started intent for the lines after the
        // wait; request code 1 picks out the viewer's own launch.
        waitFor(() -> (started[0] = shadowOf(viewer).getNextStartedActivityForResult()) != null && started[0].requestCode == 1);
        Intent view = started[0].intent;
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("file", view.getData().getScheme());
        // The viewer gets a file URI of a local temporary copy whose contents match the remote
        // b.txt.
        assertEquals("text", read(new File(view.getData().getPath())));
    }

    /** IpScanTask: with the device at 127.0.0.2 the add-FTP editor's scan fills in 127.0.0.1, where the server listens; hosts that refuse the port show no error. */
    @Test
    public void portScanFillsTheLoopbackHostThatAccepts() throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.2"));
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.WIFI_SERVICE)).setConnectionInfo(info);
        chooseToAdd(new ServerListPopup(), R.string.ftpAddT);
        Dialog editor = ShadowDialog.getLatestDialog();
        EditText host = (EditText) editor.findViewById(R.id.host);
        ((EditText) editor.findViewById(R.id.port)).setText(Integer.toString(port));
        // Typing the port is all the test does, so the scan runs on its own until it writes the
        // host.
        waitFor(() -> host.getText().toString().equals("127.0.0.1"));
        // No toast was shown, so the hosts that refused the connection were not reported.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    private FtpRoot addLocation(String password) throws Exception {
        // The new location is appended, so its index equals the slot count taken before adding it.
        int slots = AppSettings.instance.slots.size();
        chooseToAdd(new ServerListPopup(), R.string.ftpAddT);
        Dialog editor = ShadowDialog.getLatestDialog();
        assertTrue(editor instanceof FtpConfigEditor);
        ((EditText) editor.findViewById(R.id.host)).setText("127.0.0.1");
        ((EditText) editor.findViewById(R.id.port)).setText(Integer.toString(port));
        ((EditText) editor.findViewById(R.id.user)).setText("alice");
        ((EditText) editor.findViewById(R.id.password)).setText(password);
        ((EditText) editor.findViewById(R.id.path)).setText("pub");
        // Confirming saves the location as a new slot.
        confirm(editor);
        assertEquals(slots + 1, AppSettings.instance.slots.size());
        ServerEntry slot = AppSettings.instance.slots.get(slots);
        // The type is checked before the cast on the return line.
        assertEquals(25, slot.file.getType());
        return (FtpRoot) slot.file;
    }

    /** Lists the roots in the left panel with the home button and taps the location's root, as a user opens it. */
    private static void openFromRoots(FtpRoot root) throws Exception {
        FileManagerActivity.instance.findViewById(R.id.home1).performClick();
        waitFor(() -> tile(FileManagerActivity.leftPanel.adapter, root.getName()) != null);
        open(FileManagerActivity.leftPanel, root.getName());
    }

    /**
     * The resume button marks the latest dialog as the conflict dialog; the wait also covers the
     * time the task needs to show it.
     */
    private void clickInConflictDialog(int button) throws Exception {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.resume) != null);
        View b = ShadowDialog.getLatestDialog().findViewById(button);
        assertNotNull(b);
        b.performClick();
    }

    /**
     * Keeps only FtpConfigEditor dialogs that are still showing, so editors that were closed are
     * not counted.
     */
    private static List<Dialog> editorsShowing() {
        List<Dialog> shown = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof FtpConfigEditor && d.isShowing())
                shown.add(d);
        return shown;
    }

    /**
     * Sorting the "name size" strings makes the comparisons independent of the server's listing
     * order.
     */
    private static List<String> names(List<FileItem> items) {
        List<String> names = new ArrayList<>();
        for (FileItem f : items)
            names.add(f.getName() + " " + f.getSize());
        Collections.sort(names);
        return names;
    }
}
