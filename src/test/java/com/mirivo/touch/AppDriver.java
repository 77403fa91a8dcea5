package com.mirivo.touch;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.mirivo.fileserver.FileServerDialog;
import com.mirivo.touch.base.ServerListPopup;
import com.mirivo.touch.board.FileAdapter;
import com.mirivo.touch.board.FileItem;
import com.zendara.touch.ad.TouchFileManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

/** Helpers the tests share to drive the started app: the main looper, views, taps, the root folders list and files. */
public final class AppDriver {
    private AppDriver() {
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, then checks the condition, up to 500 times 20 ms apart. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.call())
                return;
            Thread.sleep(20);
        }
        fail("condition not reached");
    }

    /** Runs the main looper 5 times, 20 ms apart, so loaders on other threads can post back. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            idle();
            Thread.sleep(20);
        }
    }

    /** Settles up to 100 times until the condition holds. */
    public static void settleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) settle();
        assertTrue(condition.getAsBoolean());
    }

    /** The views of the given type in the tree under root, in layout order. */
    public static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root))
            found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                found.addAll(find(((ViewGroup) root).getChildAt(i), type));
        return found;
    }

    /** Clicks the dialog's last image button, its confirm button. */
    public static void pressLastButton(Dialog dialog) {
        List<ImageButton> buttons = find(dialog.getWindow().getDecorView(), ImageButton.class);
        buttons.get(buttons.size() - 1).performClick();
    }

    /** Clicks the dialog's last image button and runs the main looper. */
    public static void confirm(Dialog dialog) {
        pressLastButton(dialog);
        idle();
    }

    /** A finger's tap on the view. */
    public static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** A finger held on the view for 700 ms, past the long-press timeout, then lifted. */
    public static void hold(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** The adapter's tile of the given name, or null. */
    public static FileItem tile(FileAdapter adapter, String name) {
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i).file.getName().equals(name))
                return adapter.getItem(i);
        return null;
    }

    /** A tap on a panel tile, as the panel's touch listener sees it: opens the folder. */
    public static void open(FolderPanel panel, String name) {
        FileItem item = tile(panel.adapter, name);
        tap(panel.adapter.getView(panel.adapter.getPosition(item), null, panel.listView));
    }

    /**
     * Starts the app through its first focus gain, enables the storage root (the second row) in the
     * first-run root folders list and closes the list, settling after each step.
     */
    public static TouchFileManager startAndTickStorageRoot() throws InterruptedException {
        TouchFileManager activity = Robolectric.buildActivity(TouchFileManager.class).setup().get();
        activity.onWindowFocusChanged(true);
        settle();
        PopupWindow roots = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ListView) roots.getContentView()).getChildAt(1).findViewById(R.id.serverEnabled).performClick();
        roots.dismiss();
        settle();
        return activity;
    }

    /** The list view of the topmost window, such as the first-run root folders list. */
    public static ListView topListView() {
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        View popup = windows.get(windows.size() - 1);
        while (!(popup instanceof ListView)) popup = ((ViewGroup) popup).getChildAt(0);
        return (ListView) popup;
    }

    /** Ticks the root of the given name in the root folders list. */
    public static void tickRoot(ServerListPopup popup, String name) {
        ListView list = (ListView) popup.getContentView();
        for (int i = 0; i < popup.adapter.getCount(); i++)
            if (popup.adapter.getItem(i).file.getName().equals(name))
                popup.adapter.getView(i, null, list).findViewById(R.id.serverEnabled).performClick();
    }

    /** Opens the root folders list's add menu and clicks the row with the given label. */
    public static void chooseToAdd(ServerListPopup popup, int label) {
        popup.getContentView().findViewById(R.id.addServerB).performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        String add = FileManagerActivity.instance.getString(label);
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++)
            if (add.equals(menu.getListView().getAdapter().getItem(i).toString()))
                shadowOf(menu).clickOnItem(i);
    }

    /** Opens the file server dialog, declining the Wi-Fi Direct offer if it comes first. */
    public static FileServerDialog openServerDialog() {
        FileManagerActivity.instance.showNetworkDialog();
        idle();
        if (WifiP2pReceiver.netListener == null || !WifiP2pReceiver.netListener.isShowing())
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        return WifiP2pReceiver.netListener;
    }

    /** The child of the folder with the given name. */
    public static com.mirivo.touch.files.FileItem child(com.mirivo.touch.files.FileItem dir, String name) throws Exception {
        for (com.mirivo.touch.files.FileItem f : dir.listChildren())
            if (f.getName().equals(name))
                return f;
        throw new AssertionError(name);
    }

    /** Writes the text as UTF-8, making the parent folders. */
    public static File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    public static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /** Reads the stream to its end as UTF-8 and closes it. */
    public static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0;)
            out.write(b, 0, n);
        in.close();
        return out.toString("UTF-8");
    }

    /** Deletes the file or folder tree. */
    public static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                delete(child);
        file.delete();
    }
}
