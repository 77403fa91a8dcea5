/*
 * Tests Chord channel locations and the Wi-Fi Direct root against ChordNode peers started in the
 * same process, the app's own HTTP file server, and a Wi-Fi P2P manager shadow. Each test starts
 * the activity with Wi-Fi reported as connected or not, drives dialogs through AppDriver, and
 * reads results from AppSettings.instance and static receiver state. Folder listings run on a
 * thread of their own while waitFor keeps idling the main looper, so callbacks the listing posts
 * there can complete. tearDown stops every peer made by node, shuts Chord down, stops the network
 * listener and broadcasts Wi-Fi P2P as disabled, since that state is static and would otherwise
 * carry into the next test.
 */
package com.mirivo.touch.chord;

import static com.mirivo.touch.AppDriver.chooseToAdd;
import static com.mirivo.touch.AppDriver.confirm;
import static com.mirivo.touch.AppDriver.find;
import static com.mirivo.touch.AppDriver.idle;
import static com.mirivo.touch.AppDriver.openServerDialog;
import static com.mirivo.touch.AppDriver.settle;
import static com.mirivo.touch.AppDriver.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.EditText;

import com.mirivo.fileserver.ChordManager;
import com.mirivo.fileserver.FileServerDialog;
import com.mirivo.fileserver.HttpServer;
import com.mirivo.touch.AppSettings;
import com.mirivo.touch.FileManagerActivity;
import com.mirivo.touch.R;
import com.mirivo.touch.WifiP2pReceiver;
import com.mirivo.touch.base.ServerListPopup;
import com.mirivo.touch.chord2.ChordEntryFactory;
import com.mirivo.touch.chord2.WifiDirectRoot;
import com.mirivo.touch.files.FileItem;
import com.mirivo.touch.files.LocalDirectory;
import com.mirivo.touch.remote.RemoteFile;
import com.mirivo.touch.ui.ServerEntry;
import com.samsung.android.sdk.chord.ChordChannel;
import com.samsung.android.sdk.chord.ChordNode;
import com.zendara.touch.ad.TouchFileManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiP2pManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class ChordTest {
    /**
     * Every node made by node, kept so tearDown can stop each of them.
     */
    private final List<ChordNode> peers = new ArrayList<>();

    @After
    public void tearDown() {
        for (ChordNode peer : peers)
            peer.stop();
        ChordManager.shutdown();
        // The listener is stopped only if one was made, and is nulled either way so no later test
        // finds it.
        if (WifiP2pReceiver.netListener != null)
            WifiP2pReceiver.netListener.stopIfRunning();
        WifiP2pReceiver.netListener = null;
        // A disabled-state broadcast followed by idling lets the receivers handle the change
        // before the next test starts.
        Intent off = new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        off.putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_DISABLED);
        RuntimeEnvironment.getApplication().sendBroadcast(off);
        idle();
    }

    /** With Chord on the running server joins the channel; a location added through ChordEditor lists the nodes on it, titled by their server's name, and browses a node's shares; removing it leaves the channel; the server dialog switches the channel. */
    @Test
    public void chordLocationListsNodesBrowsesSharesLeavesAndSwitches() throws Exception {
        start(true);
        assertTrue(AppSettings.instance.chord);
        share();
        // The port is set before the server starts, so the server listens on it and the address
        // peers are given names it.
        AppSettings.instance.port = 4444;
        FileServerDialog server = startServer();
        ChordChannel peerChannel = peer("Chord");
        // The peer's channel counts one joined node once the app's own node, running because the
        // server started with Chord on, is on the same channel.
        waitFor(() -> peerChannel.getJoinedNodes().size() == 1);

        ServerEntry slot = addLocation("Chord");
        // A quiet span of 0 is enough here because the node already joined before listing.
        List<FileItem> nodes = list(slot.file, 0);
        assertEquals(1, nodes.size());
        assertEquals(AppSettings.instance.name, nodes.get(0).getName());
        List<FileItem> shares = list(nodes.get(0), 0);
        assertEquals("share", shares.get(0).getName());
        // renaming a share names its sibling on the node, not a path under the node's name
        assertEquals(new File(Environment.getExternalStorageDirectory(), "moved").getPath(), ((ChordFile) shares.get(0).getChild("moved")).path);
        FileItem a = list(shares.get(0), 0).get(0);
        assertEquals("a.txt", a.getName());
        assertEquals(10, a.getSize());

        ServerListPopup popup = new ServerListPopup();
        // A row position in ServerListPopup is the slot's index plus one; the negative button of
        // the alert this click opens removes the location, and with it the app leaves the channel.
        popup.onItemClick(null, null, AppSettings.instance.slots.indexOf(slot) + 1, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> peerChannel.getJoinedNodes().isEmpty());
        assertFalse(AppSettings.instance.slots.contains(slot));

        ChordChannel team = peer("Team");
        // The server dialog's conf button opens its settings; the second text field there holds
        // the channel, and confirming moves the app's node to "Team".
        server.findViewById(R.id.conf).performClick();
        Dialog conf = ShadowDialog.getLatestDialog();
        find(conf.getWindow().getDecorView(), EditText.class).get(1).setText("Team");
        confirm(conf);
        assertEquals("Team", AppSettings.instance.channel);
        waitFor(() -> team.getJoinedNodes().size() == 1);
    }

    /** A node joining the location's channel is listed (the app's Chord start is slower than the 3 s it waits); a node leaving drops out of the listing, which then shows the code's message; joining again adds no second slot for the channel. */
    @Test
    public void joiningNodeAddsNoSecondSlotAndLeavingNodeDropsOut() throws Exception {
        start(true);
        ServerEntry slot = addLocation("Team");
        ChordNode peer = node();
        // The peer joins before listing, and the 3500 ms quiet span keeps the main looper still
        // for longer than the location's own wait.
        peer.joinChannel("Team", listener());
        List<FileItem> nodes = list(slot.file, 3500);
        assertEquals(1, nodes.size());

        peer.leaveChannel("Team");
        // The location's channel is reached through ChordStorage, so the wait ends when the app
        // itself has seen the peer leave.
        waitFor(() -> ((ChordStorage) slot.file.getLocation()).getChannel().getJoinedNodes().isEmpty());
        assertTrue(list(slot.file, 0).isEmpty());
        waitFor(() -> FileManagerActivity.instance.getString(R.string.noChord).equals(ShadowToast.getTextOfLatestToast()));
        peer.joinChannel("Team", listener());
        waitFor(() -> ((ChordStorage) slot.file.getLocation()).getChannel().getJoinedNodes().size() == 1);
        settle();
        // After the peer joins again, exactly one slot has a ChordStorage location, so a join does
        // not add a slot for a channel that has one.
        assertEquals(1, AppSettings.instance.slots.stream().filter(s -> s.file.getLocation() instanceof ChordStorage).count());
    }

    /** With no network, opening a Chord location fails with the code's no-network message (the panel's loader shows it) and offers the Wi-Fi picker. */
    @Test
    public void noNetworkShowsTheMessage() throws Exception {
        TouchFileManager app = start(false);
        ServerEntry slot = addLocation("Chord");
        // The listing must throw; list unwraps the cause, so the message compared is the one the
        // code threw.
        try {
            list(slot.file, 0);
            fail("listed without a network");
        } catch (Exception e) {
            assertEquals(FileManagerActivity.instance.getString(R.string.noNetwork), e.getMessage());
        }
        // Besides failing, opening the location starts the system Wi-Fi picker.
        assertEquals("android.net.wifi.PICK_WIFI_NETWORK", shadowOf(app).getNextStartedActivity().getAction());
    }

    /** The device's Wi-Fi P2P stand-in: Robolectric's shadow, which has no peer list, plus one peer. */
    @Implements(WifiP2pManager.class)
    public static class OnePeer extends ShadowWifiP2pManager {
        @Implementation
        protected void requestPeers(WifiP2pManager.Channel c, WifiP2pManager.PeerListListener listener) {
            WifiP2pDevice device = new WifiP2pDevice();
            device.deviceAddress = "02:00:00:00:00:01";
            ArrayList<WifiP2pDevice> devices = new ArrayList<>();
            devices.add(device);
            listener.onPeersAvailable(new WifiP2pDeviceList(devices));
        }
    }

    /** A Wi-Fi Direct peer connects and sends its address over TCP 8976; ChordSettingsDialog sets password, SSL and port and refuses an empty port; a failing host drops out; the Wi-Fi Direct root lists the host titled by its server's name and browses its shares. */
    @Test
    @Config(shadows = OnePeer.class)
    public void wifiDirectPeerIsListedAndBrowsed() throws Exception {
        // Wi-Fi is reported as disconnected; the group below runs over the loopback address.
        start(false);
        share();
        // The server is given a password, so the editor below must be given the same one for
        // browsing to succeed.
        AppSettings.instance.password = "secret";
        startServer();

        WifiP2pManager manager = (WifiP2pManager) FileManagerActivity.instance.getSystemService(Context.WIFI_P2P_SERVICE);
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.isGroupOwner = true;
        info.groupOwnerAddress = InetAddress.getLoopbackAddress();
        // The connection info is set for the receiver's own p2p channel, read from its private
        // field, so the connection-changed broadcast finds a formed group with this device as
        // owner at loopback.
        shadowOf(manager).setConnectionInfo(ReflectionHelpers.<WifiP2pManager.Channel>getField(FileManagerActivity.connectivityReceiver, "p2pChannel"), info);
        FileManagerActivity.instance.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION));
        waitFor(WifiP2pReceiver::isConnected);
        // the peer, a client of this group, sends its addresses
        waitFor(() -> {
            // The connect fails until the app's listener is up; the IOException it throws counts
            // as not yet in waitFor, which then retries.
            try (Socket s = new Socket(InetAddress.getLoopbackAddress(), 8976)) {
                DataOutputStream out = new DataOutputStream(s.getOutputStream());
                out.writeShort(1);
                out.writeUTF("127.0.0.1");
            }
            return true;
        });
        waitFor(() -> WifiP2pReceiver.peerAddresses.contains("127.0.0.1"));
        // The set holds only the address sent, so sending it produced a single entry.
        assertEquals(1, WifiP2pReceiver.peerAddresses.size());

        ServerEntry slot = null;
        // The last slot whose file is a WifiDirectRoot is used; with none, slot stays null and the
        // popup gets position 0.
        for (ServerEntry s : AppSettings.instance.slots)
            if (s.file instanceof WifiDirectRoot)
                slot = s;
        ServerListPopup popup = new ServerListPopup();
        popup.onItemClick(null, null, AppSettings.instance.slots.indexOf(slot) + 1, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        Dialog editor = ShadowDialog.getLatestDialog();
        List<EditText> fields = find(editor.getWindow().getDecorView(), EditText.class);
        // The second text field takes the password and the third the port; the first check box
        // toggles SSL, which the asserts below show turns useSsl on.
        fields.get(1).setText("secret");
        fields.get(2).setText(Integer.toString(AppSettings.instance.port));
        find(editor.getWindow().getDecorView(), CheckBox.class).get(0).performClick();
        confirm(editor);
        // The root's location is the settings object the editor writes, so the asserts read what
        // confirming stored.
        ChordEntryFactory settings = (ChordEntryFactory) slot.file.getLocation();
        assertEquals("secret", settings.password);
        assertEquals(AppSettings.instance.port, settings.port);
        assertTrue(settings.useSsl);
        // a host that fails (SSL against this plain server) drops out of the listing
        assertTrue(list(slot.file, 0).isEmpty());
        // The address is put back into peerAddresses so the next listing has a host to reach.
        WifiP2pReceiver.peerAddresses.add("127.0.0.1");
        // this server runs without SSL; the port field starts empty each time
        popup.onItemClick(null, null, AppSettings.instance.slots.indexOf(slot) + 1, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        editor = ShadowDialog.getLatestDialog();
        find(editor.getWindow().getDecorView(), EditText.class).get(2).setText(Integer.toString(AppSettings.instance.port));
        // One more click turns useSsl off, so the box starts from the stored value rather than
        // unchecked.
        find(editor.getWindow().getDecorView(), CheckBox.class).get(0).performClick();
        confirm(editor);
        assertFalse(settings.useSsl);
        // an empty port field is refused and keeps the stored port
        popup.onItemClick(null, null, AppSettings.instance.slots.indexOf(slot) + 1, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        // Confirming with the port field left empty is refused; the editor stays showing and is
        // dismissed below.
        confirm(ShadowDialog.getLatestDialog());
        assertEquals(AppSettings.instance.port, settings.port);
        ShadowDialog.getLatestDialog().dismiss();

        List<FileItem> hosts = list(slot.file, 0);
        assertEquals(1, hosts.size());
        assertEquals(AppSettings.instance.name, hosts.get(0).getName());
        FileItem share = list(hosts.get(0), 0).get(0);
        assertEquals("share", share.getName());
        // As with Chord, a child named under a share points at the share's sibling in the external
        // storage, not a path below the share.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "moved").getPath(), ((RemoteFile) share.getChild("moved")).path);
        assertEquals("a.txt", list(share, 0).get(0).getName());
    }

    /** Starts the app; Chord's nodes need Wi-Fi. */
    private static TouchFileManager start(boolean wifi) {
        // Only the Wi-Fi network info is set, connected or disconnected as asked, before the
        // activity is built so start-up sees it.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(wifi ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, wifi ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        return Robolectric.buildActivity(TouchFileManager.class).setup().get();
    }

    private static void share() throws Exception {
        // Makes a "share" folder holding a.txt with ten bytes and adds it to the transfer list,
        // which the server then serves; the first test checks that size.
        File share = new File(Environment.getExternalStorageDirectory(), "share");
        share.mkdirs();
        write(new File(share, "a.txt"), "0123456789");
        AppSettings.instance.transfer.files.add(new LocalDirectory(share.getPath(), (LocalDirectory) null));
    }

    private static FileServerDialog startServer() {
        // Clicks run in the server dialog and idles; on failure the assert message is the latest
        // alert's message, or "null" when no alert was shown.
        FileServerDialog dialog = openServerDialog();
        dialog.findViewById(R.id.run).performClick();
        idle();
        assertTrue(String.valueOf(ShadowAlertDialog.getLatestAlertDialog() == null ? null : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()), HttpServer.running);
        return dialog;
    }

    /** Adds a Chord location through the add menu and ChordEditor. */
    private static ServerEntry addLocation(String channel) {
        // The new slot is expected at the old size as index, so locations are appended at the end
        // of the slot list.
        int slots = AppSettings.instance.slots.size();
        chooseToAdd(new ServerListPopup(), R.string.chordAddT);
        Dialog editor = ShadowDialog.getLatestDialog();
        assertTrue(editor instanceof ChordEditor);
        // The second text field of ChordEditor holds the channel name.
        find(editor.getWindow().getDecorView(), EditText.class).get(1).setText(channel);
        confirm(editor);
        assertEquals(slots + 1, AppSettings.instance.slots.size());
        ServerEntry slot = AppSettings.instance.slots.get(slots);
        assertEquals(28, slot.file.getType());
        return slot;
    }

    private ChordNode node() {
        // Each node is registered in peers before it starts, so tearDown stops it even if a later
        // step fails.
        ChordNode peer = new ChordNode(RuntimeEnvironment.getApplication());
        peers.add(peer);
        peer.start(0, new ChordNode.StatusListener() {
            public void onStopped(int reason) {
            }

            public void onStarted(String nodeName, int reason) {
            }
        });
        return peer;
    }

    private ChordChannel peer(String channel) {
        // The returned channel lets the tests watch which nodes joined it.
        return node().joinChannel(channel, listener());
    }

    private static ChordChannel.NodeListener listener() {
        return new ChordChannel.NodeListener() {
            public void onNodeJoined(String node, String channel) {
            }

            public void onNodeLeft(String node, String channel) {
            }
        };
    }

    /** Lists a folder on a thread of its own, as the panel's loader does; the main looper runs after quietMs. */
    private static List<FileItem> list(FileItem folder, long quietMs) throws Exception {
        // The listing runs on a plain thread because it can block on network work the main looper
        // must answer; sleeping quietMs first keeps the looper still for that long.
        FutureTask<List<FileItem>> task = new FutureTask<>(folder::listChildren);
        new Thread(task).start();
        Thread.sleep(quietMs);
        waitFor(task::isDone);
        try {
            // An ExecutionException is unwrapped so callers see the listing's own exception and
            // message.
            return task.get();
        } catch (ExecutionException e) {
            throw (Exception) e.getCause();
        }
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 1000 rounds of idling, checking and a 20 ms sleep, about 20 s of sleeping in all;
        // an IOException from the condition counts as not yet, while any other exception ends the
        // wait.
        for (int i = 0; i < 1000; i++) {
            idle();
            try {
                if (condition.call())
                    return;
            } catch (java.io.IOException notYet) {
            }
            Thread.sleep(20);
        }
        // The failure message carries the latest toast, which is where the app reports what went
        // wrong.
        fail("condition not reached; last toast: " + ShadowToast.getTextOfLatestToast());
    }
}
