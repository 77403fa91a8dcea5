/*
 * End-to-end tests of the app's file server under Robolectric: each test shares one folder holding
 * a ten-byte a.txt, starts the server from its dialog and talks to it over loopback through the
 * app's remote folder classes, plain HTTP or raw socket bytes. Settings live in the static
 * AppSettings.instance, so setUp rewrites port, password and limit before every test and tearDown
 * stops whatever server the test left running. startServer, peer, texts and freePort are the
 * shared helpers the tests call.
 */
package com.mirivo.fileserver;

import static com.mirivo.touch.AppDriver.chooseToAdd;
import static com.mirivo.touch.AppDriver.confirm;
import static com.mirivo.touch.AppDriver.find;
import static com.mirivo.touch.AppDriver.idle;
import static com.mirivo.touch.AppDriver.openServerDialog;
import static com.mirivo.touch.AppDriver.read;
import static com.mirivo.touch.AppDriver.waitFor;
import static com.mirivo.touch.AppDriver.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirivo.touch.AppSettings;
import com.mirivo.touch.FileManagerActivity;
import com.mirivo.touch.R;
import com.mirivo.touch.WifiP2pReceiver;
import com.mirivo.touch.activity.Launcher;
import com.mirivo.touch.base.ServerListPopup;
import com.mirivo.touch.files.FileItem;
import com.mirivo.touch.files.LocalDirectory;
import com.mirivo.touch.remote.RemoteFile;
import com.mirivo.touch.remote.RemoteFolder;
import com.mirivo.touch.remote.RemoteRootFolder;
import com.mirivo.touch.remote.ServerConnection;
import com.mirivo.touch.ui.ServerEntry;
import com.zendara.touch.ad.TouchFileManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import replacement.DdnsService;
import replacement.ProbeService;
import replacement.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class FileServerTest {
    private File share;
    private LocalDirectory shared;

    @Before
    public void setUp() throws Exception {
        // The replacement server and the probe and DDNS services are set up before the activity is
        // built, and the DDNS test later reads the record stored under ReplacementServer.folder.
        ReplacementServer.start();
        ProbeService.install();
        DdnsService.install();
        // Storage permissions are granted before the activity starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildActivity(TouchFileManager.class).setup();
        share = new File(Environment.getExternalStorageDirectory(), "share");
        share.mkdirs();
        write(new File(share, "a.txt"), "0123456789");
        // A null parent makes the shared folder a top-level entry, which the remote root lists by
        // its own name.
        shared = new LocalDirectory(share.getPath(), (LocalDirectory) null);
        // This folder is the only share at first, which is why the browsing test expects exactly
        // one entry.
        AppSettings.instance.transfer.files.add(shared);
        // A fresh free port for each test.
        AppSettings.instance.port = freePort();
        // Matches the password every peer(..., "secret") call below sends.
        AppSettings.instance.password = "secret";
        // transferLimitStopsTheServer replaces this with a positive limit once the server is
        // running.
        AppSettings.instance.limit = 0;
    }

    @After
    public void tearDown() {
        // Stops the server a test left running and clears the static dialog reference, so the next
        // test's openServerDialog does not find this test's dialog still showing.
        if (WifiP2pReceiver.netListener != null)
            WifiP2pReceiver.netListener.stopIfRunning();
        WifiP2pReceiver.netListener = null;
    }

    /** "Content share" runs the server; a type 21 location browses it; HTTP GET serves a byte range; the notification reopens the dialog. */
    @Test
    public void contentShareServesBrowsingAndRangedDownload() throws Exception {
        FileServerDialog dialog = startServer();
        // Listing the root asks the server for its shares; the folder appears under its last path
        // segment.
        List<FileItem> shares = new RemoteRootFolder(peer(AppSettings.instance.port, "secret")).listChildren();
        assertEquals(1, shares.size());
        assertEquals("share", shares.get(0).getName());
        List<FileItem> files = shares.get(0).listChildren();
        assertEquals("a.txt", files.get(0).getName());
        // Ten bytes, the length of "0123456789".
        assertEquals(10, files.get(0).getSize());

        HttpURLConnection get = (HttpURLConnection) new URL(files.get(0).getUri().toString()).openConnection();
        // The range is inclusive, so 2 to 5 asks for four bytes, "2345", out of 10; the server
        // answers 206 with the matching Content-Range.
        get.setRequestProperty("Range", "bytes=2-5");
        // Only the name=value pair comes back in Set-Cookie; the bare "flag" part is dropped.
        get.setRequestProperty("Cookie", "ID=7; flag");
        assertEquals(206, get.getResponseCode());
        assertEquals("bytes 2-5/10", get.getHeaderField("Content-Range"));
        assertEquals("ID=7", get.getHeaderField("Set-Cookie"));
        assertEquals("2345", read(get.getInputStream()));
        // a request line that arrives in two packets
        try (Socket s = new Socket("127.0.0.1", AppSettings.instance.port)) {
            // The request target is the file's own path on the device; the 300 ms pause makes the
            // request line reach the server in two writes, and without a Range header the whole
            // ten bytes follow the blank line.
            s.getOutputStream().write(("GET " + new File(share, "a.txt").getPath()).getBytes());
            Thread.sleep(300);
            s.getOutputStream().write(" HTTP/1.1\r\n\r\n".getBytes());
            assertTrue(read(s.getInputStream()).endsWith("\r\n\r\n0123456789"));
        }

        // While running, the server posts notification 0, whose tap intent opens Launcher;
        // launching Launcher with it shows the dismissed dialog again.
        NotificationManager nm = (NotificationManager) FileManagerActivity.instance.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification note = shadowOf(nm).getNotification(0);
        Intent tap = shadowOf(note.contentIntent).getSavedIntent();
        assertEquals(Launcher.class.getName(), tap.getComponent().getClassName());
        dialog.dismiss();
        Robolectric.buildActivity(Launcher.class, tap).setup();
        assertTrue(dialog.isShowing());

        // A second click on run stops the server and removes notification 0.
        dialog.findViewById(R.id.run).performClick();
        assertFalse(HttpServer.running);
        assertEquals(null, shadowOf(nm).getNotification(0));
    }

    /** The settings dialog's port, name and password take effect; the status view shows the probe result and the DDNS host. */
    @Test
    public void settingsTakeEffectAndStatusViewProbesAndUpdatesDdns() throws Exception {
        // DDNS is switched on before the start, so the status view lists the host and the update
        // reaches the DDNS service.
        AppSettings.instance.dns = true;
        AppSettings.instance.host = "den.dnsdynamic.com";
        AppSettings.instance.user = "me@example.org";
        AppSettings.instance.authPassword = "pw";
        FileServerDialog dialog = startServer();
        int oldPort = AppSettings.instance.port, port = freePort();
        // The status lines are read from mainLayout through texts().
        LinearLayout panel = (LinearLayout) dialog.findViewById(R.id.mainLayout);
        // the first start's probe ends before the restart, so its late result can't recolour the new one
        waitFor(() -> texts(panel).contains("http://127.0.0.1:" + oldPort) && texts(panel).contains("den.dnsdynamic.com"));

        // The config dialog's entries take the new name, password and port; confirm clicks its
        // last image button and runs the looper, which restarts the server.
        dialog.findViewById(R.id.conf).performClick();
        ServerConfigDialog conf = (ServerConfigDialog) ShadowDialog.getLatestDialog();
        conf.nameEntry.input.setText("Den");
        conf.passwordEntry.input.setText("other");
        conf.portEntry.input.setText(Integer.toString(port));
        confirm(conf);

        assertTrue(HttpServer.running);
        // The title is fetched without the password and still returns the new name.
        assertEquals("Den", peer(port, "").fetchTitle("127.0.0.1"));
        // The new password now lists the one share.
        assertEquals(1, new RemoteRootFolder(peer(port, "other")).listChildren().size());
        // Connecting to the old port must fail, so the restart closed the old listener.
        try {
            new Socket("127.0.0.1", oldPort).close();
            fail("old port still open");
        } catch (IOException expected) {
        }

        waitFor(() -> texts(panel).contains("http://127.0.0.1:" + port) && texts(panel).contains("den.dnsdynamic.com"));
        // The DDNS service keeps one file per host, and the update must have carried the loopback
        // address.
        File record = new File(ReplacementServer.folder("dnsdynamic"), "den.dnsdynamic.com");
        assertTrue(new String(Files.readAllBytes(record.toPath()), StandardCharsets.UTF_8).contains("127.0.0.1"));
    }

    /** A peer-server location added through ServerEditor browses the running server, copies both ways, makes and deletes a folder, deletes a file. */
    @Test
    public void peerServerLocationCopiesBothWaysMakesAndDeletesFolders() throws Exception {
        // The share is writable here because the test uploads into it and deletes from it.
        AppSettings.instance.transfer.setReadOnly(shared, false);
        startServer();
        // The new location is appended, so its index is the old slot count.
        int slots = AppSettings.instance.slots.size();
        chooseToAdd(new ServerListPopup(), R.string.serverAddT);
        Dialog editor = ShadowDialog.getLatestDialog();
        List<EditText> fields = find(editor.getWindow().getDecorView(), EditText.class);
        // Fields 1 to 3 take host, port and password; field 0 is left as it is.
        fields.get(1).setText("127.0.0.1");
        fields.get(2).setText(Integer.toString(AppSettings.instance.port));
        fields.get(3).setText("secret");
        confirm(editor);
        assertEquals(slots + 1, AppSettings.instance.slots.size());
        ServerEntry slot = AppSettings.instance.slots.get(slots);
        assertEquals(21, slot.file.getType());

        RemoteFolder remoteShare = (RemoteFolder) slot.file.listChildren().get(0);
        // local -> remote, by the copy a drag starts
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        LocalDirectory storage = new LocalDirectory(Environment.getExternalStorageDirectory().getPath(), (LocalDirectory) null);
        write(new File(Environment.getExternalStorageDirectory(), "up.txt"), "upload");
        // A local file is copied into the remote share; 6 is the length of "upload".
        FileManagerActivity.fileActions.transfer(storage.getChild("up.txt", false), remoteShare, 1);
        waitFor(() -> new File(share, "up.txt").length() == 6);
        // remote -> local
        File down = new File(Environment.getExternalStorageDirectory(), "down");
        down.mkdirs();
        FileItem downDir = storage.getChild("down", true);
        List<FileItem> listing = remoteShare.listChildren();
        // Found by name because the upload added up.txt to the listing.
        FileItem remoteA = listing.stream().filter(f -> f.getName().equals("a.txt")).findFirst().get();
        FileManagerActivity.fileActions.transfer(remoteA, downDir, 1);
        waitFor(() -> new File(down, "a.txt").length() == 10);
        assertEquals("0123456789", read(new java.io.FileInputStream(new File(down, "a.txt"))));

        // The true flag asks for a folder item; create makes the folder on the server side.
        FileItem made = remoteShare.getChild("made", true);
        made.create();
        assertTrue(new File(share, "made").isDirectory());
        assertTrue(made.delete());
        assertFalse(new File(share, "made").exists());
        // neither a rename nor a copy may put a file into a read-only share
        File ro = new File(Environment.getExternalStorageDirectory(), "ro");
        ro.mkdirs();
        // This share is added while the server runs and never gets setReadOnly(..., false); the
        // moves below expect it to refuse writes, and listing the root again shows it at index 1.
        AppSettings.instance.transfer.files.add(new LocalDirectory(ro.getPath(), (LocalDirectory) null));
        FileItem roShare = slot.file.listChildren().get(1);
        assertFalse(remoteA.moveTo(roShare.getChild("a.txt", false), false));
        assertFalse(remoteA.moveTo(roShare.getChild("a.txt", false), true));
        assertFalse(new File(ro, "a.txt").exists());
        // a.txt is still in the writable share, so deleting it there succeeds.
        assertTrue(remoteA.delete());
        assertFalse(new File(share, "a.txt").exists());
    }

    /** The rename target of a share is named beside the share, on the server's own path. */
    @Test
    public void peerServerShareIsRenamedInPlace() throws Exception {
        startServer();
        RemoteFolder remoteShare = (RemoteFolder) new RemoteRootFolder(peer(AppSettings.instance.port, "secret")).listChildren().get(0);
        // The child of a share is named beside the share on the server's own file system, not
        // inside it.
        assertEquals(new File(share.getParentFile(), "moved").getPath(), ((RemoteFile) remoteShare.getChild("moved")).path);
    }

    /** A wrong password gets the code's message, an expired session is refused, a read-only share refuses writes and a writable share named like it takes them. */
    @Test
    public void wrongPasswordExpiredSessionAndReadOnlyShareAreRefused() throws Exception {
        // The original share refuses writes in this test.
        AppSettings.instance.transfer.setReadOnly(shared, true);
        // A writable share whose path extends the read-only one's.
        File share2 = new File(share.getPath() + "2");
        // mkdirs also creates share2 itself.
        new File(share2, "sub").mkdirs();
        LocalDirectory shared2 = new LocalDirectory(share2.getPath(), (LocalDirectory) null);
        AppSettings.instance.transfer.files.add(shared2);
        AppSettings.instance.transfer.setReadOnly(shared2, false);
        startServer();
        int port = AppSettings.instance.port;
        try {
            // A wrong password must fail with the message of the setPassOr string.
            new RemoteRootFolder(peer(port, "wrong")).listChildren();
            fail("wrong password accepted");
        } catch (Exception e) {
            assertEquals(FileManagerActivity.instance.getString(R.string.setPassOr), e.getMessage());
        }

        Socket s = new Socket("127.0.0.1", port);
        DataOutputStream out = new DataOutputStream(s.getOutputStream());
        // Raw exchange: a byte 21, a four-byte 5 and the password line, then a byte 22 and the
        // share path line; the reply below is a zero byte, a four-byte session id and another zero
        // byte.
        out.write(21);
        out.writeInt(5);
        out.write("secret\n".getBytes());
        out.write(22);
        out.write((share.getPath() + "\n").getBytes());
        DataInputStream in = new DataInputStream(s.getInputStream());
        assertEquals(0, in.read());
        int id = in.readInt();
        assertEquals(0, in.read());
        s.close();
        Session session = HttpServer.sessionPool.findById(id);
        // Clearing inUse and moving lastUsed 600001 ms into the past lets the session expire
        // without waiting; removeExpired then drops it from the pool.
        session.inUse = false;
        session.lastUsed -= 600001L;
        HttpServer.sessionPool.removeExpired();
        s = new Socket("127.0.0.1", port);
        out = new DataOutputStream(s.getOutputStream());
        // Reusing the dropped session id with the same path gets 21 as the first reply byte
        // instead of the 0 a live session got.
        out.write(22);
        out.writeInt(id);
        out.write((share.getPath() + "\n").getBytes());
        assertEquals(21, s.getInputStream().read());
        s.close();

        RemoteFolder remoteShare = (RemoteFolder) new RemoteRootFolder(peer(port, "secret")).listChildren().get(0);
        try {
            // Making a folder in the read-only share must throw and leave nothing on disk.
            remoteShare.getChild("made", true).create();
            fail("mkdir in a read-only share");
        } catch (Exception e) {
            assertFalse(new File(share, "made").exists());
        }
        try {
            ((RemoteFile) remoteShare.getChild("new.txt", false)).openOutput(3);
            fail("write into a read-only share");
        } catch (Exception e) {
            assertFalse(new File(share, "new.txt").exists());
        }
        ((RemoteFolder) new RemoteRootFolder(peer(port, "secret")).listChildren().get(1)).getChild("sub", true).getChild("made", true).create();
        assertTrue(new File(share2, "sub/made").isDirectory());
    }

    /** Traffic past the transfer limit is cut off, the server stops and says why. */
    @Test
    public void transferLimitStopsTheServer() throws Exception {
        // 200000 'x' characters, 200000 bytes in UTF-8.
        write(new File(share, "big.bin"), new String(new char[200000]).replace('\0', 'x'));
        FileServerDialog dialog = startServer();
        // The byte counters are static and already hold earlier traffic, so the limit is their sum
        // plus 50000, letting only about 50000 more bytes pass.
        AppSettings.instance.limit = ByteLimitInputStream.bytesRead + ByteLimitOutputStream.bytesWritten + 50000;
        RemoteFolder remoteShare = (RemoteFolder) new RemoteRootFolder(peer(AppSettings.instance.port, "secret")).listChildren().get(0);
        FileItem big = remoteShare.getChild("big.bin", false);
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        // Reading stops at the end of the stream or when the cut throws; either way fewer than all
        // 200000 bytes must arrive.
        try (InputStream in = big.openInput(null).stream) {
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0;)
                got.write(b, 0, n);
        } catch (IOException cut) {
        }
        assertTrue(got.size() < 200000);
        // The server stops on its own and then shows an alert titled with the transferLimitT
        // string.
        waitFor(() -> !HttpServer.running);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(FileManagerActivity.instance.getString(R.string.transferLimitT), shadowOf(alert).getTitle().toString());
        assertFalse(dialog.findViewById(R.id.run) == null);
    }

    /**
     * Opens the dialog, clicks run and runs the main looper so the start completes, then checks
     * the server is up.
     */
    private static FileServerDialog startServer() {
        FileServerDialog dialog = openServerDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.run).performClick();
        idle();
        assertTrue(HttpServer.running);
        return dialog;
    }

    /**
     * A connection to the server under test on loopback, with the given password.
     */
    private static ServerConnection peer(int port, String password) {
        ServerConnection server = new ServerConnection(R.string.fileServerName);
        server.host = "127.0.0.1";
        server.port = port;
        server.password = password;
        return server;
    }

    /**
     * Text of every TextView under the group, in layout order.
     */
    private static List<String> texts(ViewGroup group) {
        List<String> texts = new ArrayList<>();
        for (TextView t : find(group, TextView.class))
            texts.add(t.getText().toString());
        return texts;
    }

    /**
     * Binding port 0 lets the system pick an unused port; the socket is closed and only its number
     * returned.
     */
    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
