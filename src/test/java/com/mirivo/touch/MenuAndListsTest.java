/*
 * Drives the launcher activity through Robolectric on real files in the external storage, reusing
 * RenameTest's start-up, mode and tile helpers to reach a folder already listed in the grid.
 * Popups are reached through the application shadow's latest popup window, so each lookup reads
 * whatever popup the click before it opened, and the order of clicks decides what a lookup finds.
 * The tests cover the main menu rows, hint popups that can be silenced, the root folders list and
 * its effect on both panels, the share list, and opening a file through OpenFile. Results are read
 * from static state in FileManagerActivity and AppSettings.instance rather than only from views.
 */
package com.mirivo.touch;

import static com.mirivo.touch.AppDriver.hold;
import static com.mirivo.touch.AppDriver.settle;
import static com.mirivo.touch.AppDriver.settleUntil;
import static com.mirivo.touch.AppDriver.tap;
import static com.mirivo.touch.RenameTest.sd;
import static com.mirivo.touch.RenameTest.setMode;
import static com.mirivo.touch.RenameTest.startIn;
import static com.mirivo.touch.RenameTest.tile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mirivo.touch.activity.OpenFile;
import com.mirivo.touch.board.StorageRootThumbnail;
import com.zendara.touch.ad.TouchFileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/** Open a file, the menu, the root folders list, the share list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class MenuAndListsTest {
    /**
     * Returns the popup most recently shown in the application; callers must read it right after
     * the click that opened it, because any later popup takes its place.
     */
    static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /**
     * Clicks the button first, so every call opens the menu again and returns the row container of
     * that new popup; a row index used after it always refers to a freshly opened menu.
     */
    static ViewGroup menuRows(View button) {
        button.performClick();
        return (ViewGroup) latestPopup().getContentView().findViewById(R.id.layout);
    }

    /**
     * Reads the message view of the latest popup, which the tests use on the hint popup that a
     * mode change brings up.
     */
    static String hintShown() {
        return ((TextView) latestPopup().getContentView().findViewById(R.id.msg)).getText().toString();
    }

    /**
     * Holds the view through AppDriver, then settles so main-thread work queued by the press runs
     * before the caller checks its effects.
     */
    static void longPress(View v) throws InterruptedException {
        hold(v);
        settle();
    }

    @Test
    public void menuFullscreenConfigHelpAboutBackAndLowMemory() throws Exception {
        TouchFileManager activity = startIn();
        // The toolbar is taken as the menu button's parent, so hiding the toolbar also hides the
        // button.
        View menu = activity.findViewById(R.id.menu), toolbar = (View) menu.getParent();
        assertEquals(6, menuRows(menu).getChildCount());
        menuRows(menu).getChildAt(0).performClick();
        assertEquals(View.GONE, toolbar.getVisibility());
        // The window flag must be set together with the toolbar being gone: the first menu row
        // switches both.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // Back first leaves fullscreen and restores both the toolbar and the window flag, rather
        // than leaving the screen.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0);

        menuRows(menu).getChildAt(1).performClick();
        ViewGroup config = (ViewGroup) latestPopup().getContentView().findViewById(R.id.layout);
        // The third entry of the settings popup, reached through menu row 1, turns useDefaults
        // off; the popup is dismissed before the next menu is opened.
        config.getChildAt(2).performClick();
        latestPopup().dismiss();
        assertFalse(AppSettings.instance.useDefaults);

        menuRows(menu).getChildAt(3).performClick();
        // Row 3 opens the help dialog and row 4 the about dialog; row 2 is not exercised here.
        assertTrue(ShadowDialog.getLatestDialog() instanceof HtmlDialog);
        menuRows(menu).getChildAt(4).performClick();
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertEquals(activity.getString(R.string.app_name), shadowOf(about).getTitle().toString());
        // The version line is found among every text view in the about dialog's window: it must
        // start with the version string formatted with "1" and then a newline.
        assertTrue(AppDriver.find(about.getWindow().getDecorView(), TextView.class).stream()
                .anyMatch(t -> t.getText().toString().startsWith(activity.getString(R.string.version, "1") + "\n")));

        activity.onLowMemory();
        settle();
        // The low-memory callback reports itself through a toast, which shows up only after
        // settling.
        assertEquals(activity.getString(R.string.lowMem), ShadowToast.getTextOfLatestToast());

        String exitAsk = activity.getString(R.string.exitAsk);
        // Back is pressed up to six times and stops as soon as the latest alert carries the exit
        // question; the bound keeps the loop finite, and the assert after it then fails if the
        // question never appeared.
        for (int i = 0; i < 6 && !exitAsk.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()); i++) {
            activity.onBackPressed();
            settle();
        }
        assertEquals(exitAsk, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void hintDismissedForGoodUntilHintsAreShownAgain() throws Exception {
        TouchFileManager activity = startIn();
        setMode(activity, 1);
        assertEquals(activity.getString(R.string.copyH), hintShown());
        ((CheckBox) latestPopup().getContentView().findViewById(R.id.check)).setChecked(true);
        latestPopup().dismiss();
        // Switching away and back is what brings a mode's hint up again, so each check toggles
        // through mode 0.
        setMode(activity, 0);
        setMode(activity, 1);
        assertNotEquals(activity.getString(R.string.copyH), hintShown());
        // Menu row 1 opens the settings popup; its child 3 is the entry that brings silenced hints
        // back.
        menuRows(activity.findViewById(R.id.menu)).getChildAt(1).performClick();
        ((ViewGroup) latestPopup().getContentView().findViewById(R.id.layout)).getChildAt(3).performClick();
        setMode(activity, 0);
        setMode(activity, 1);
        assertEquals(activity.getString(R.string.copyH), hintShown());
    }

    @Test
    public void rootFoldersListEnablesEditsAndKeepsSlots() throws Exception {
        // A file whose name starts with a dot is made in the storage root before start-up; the
        // grid still counts one entry, so it is left out of the listing until the root's options
        // change.
        new FileOutputStream(new File(Environment.getExternalStorageDirectory(), ".secret.txt")).close();
        TouchFileManager activity = startIn("a.txt");
        assertEquals(1, FileManagerActivity.listAdapter.getCount());
        assertTrue(FileManagerActivity.rightPanel.adapter.getItem(0) instanceof StorageRootThumbnail);

        // Settings entry 1 opens the root folders list, whose popup content is the ListView
        // itself.
        menuRows(activity.findViewById(R.id.menu)).getChildAt(1).performClick();
        ((ViewGroup) latestPopup().getContentView().findViewById(R.id.layout)).getChildAt(1).performClick();
        settle();
        ListView list = (ListView) latestPopup().getContentView();
        // The add button opens a choice list that must offer faceAddT; the alert is dismissed
        // without choosing.
        list.findViewById(R.id.addServerB).performClick();
        assertTrue(Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems())
                .contains(activity.getString(R.string.faceAddT)));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // Ticking the "/" root while the left panel shows a folder lists it in the roots panel; the grid keeps one copy of each file.
        list.getChildAt(2).findViewById(R.id.serverEnabled).performClick();
        settle();
        assertEquals(2, FileManagerActivity.rightPanel.adapter.getCount());
        assertTrue(FileManagerActivity.rightPanel.adapter.getItem(1) instanceof StorageRootThumbnail);
        assertEquals(1, FileManagerActivity.listAdapter.getCount());

        // Clicking list row 1 opens an alert for that root; its neutral button opens an options
        // dialog whose content holds a scroll view wrapping the option rows.
        list.performItemClick(list.getChildAt(1), 1, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        settle();
        ViewGroup scroll = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup options = (ViewGroup) scroll.getChildAt(0);
        // Option six and then the last row are clicked; after that, tapping the right panel's
        // first entry lists the root again, and the wait ends once the grid shows both files,
        // hidden one included.
        options.getChildAt(6).performClick();
        options.getChildAt(options.getChildCount() - 1).performClick();
        tap(FileManagerActivity.rightPanel.listView.getChildAt(0));
        settleUntil(() -> FileManagerActivity.listAdapter.getCount() == 2);

        // A second activity is built and focused to check what survives in AppSettings: the left
        // panel starts with a storage root and slot 0 keeps hidden set.
        Robolectric.buildActivity(TouchFileManager.class).setup().get().onWindowFocusChanged(true);
        settle();
        assertTrue(FileManagerActivity.leftPanel.adapter.getItem(0) instanceof StorageRootThumbnail);
        assertTrue(AppSettings.instance.slots.get(0).file.getLocation().hidden);
    }

    @Test
    public void shareListShowsSelectedItemsWithReadOnlyFlag() throws Exception {
        TouchFileManager activity = startIn("Photos/", "a.txt", "b.txt");
        // Waits until the left panel holds exactly one entry, the one the long press below
        // selects.
        settleUntil(() -> FileManagerActivity.leftPanel.adapter.getCount() == 1);
        setMode(activity, 5);
        longPress(FileManagerActivity.leftPanel.listView.getChildAt(0));
        tap(tile("a.txt"));
        tap(tile("b.txt"));
        activity.findViewById(R.id.okM).performClick();
        assertEquals(3, AppSettings.instance.transfer.files.size());

        Dialog share = ShadowDialog.getLatestDialog();
        String photos = new File(sd, "Photos").getAbsolutePath();
        CheckBox readOnly = (CheckBox) share.findViewById(R.id.readOnly);
        // New shares start read-only.
        assertTrue(readOnly.isChecked());
        // A path below the shared Photos folder takes that folder's read-only flag.
        assertTrue(AppSettings.instance.transfer.isReadOnly(photos + "/x.jpg"));
        // Clicking the box clears read-only for paths under Photos while a.txt stays read-only, so
        // the box changes one shared item here, not every one.
        readOnly.performClick();
        assertFalse(AppSettings.instance.transfer.isReadOnly(photos + "/x.jpg"));
        assertTrue(AppSettings.instance.transfer.isReadOnly(new File(sd, "a.txt").getAbsolutePath()));

        GridView files = (GridView) share.findViewById(R.id.fileView);
        // Clicking a tile in the share dialog's grid takes that item out of the transfer list, and
        // remove takes one more, leaving one of the three.
        files.performItemClick(files.getAdapter().getView(0, null, files), 0, 0);
        assertEquals(2, AppSettings.instance.transfer.files.size());
        share.findViewById(R.id.remove).performClick();
        assertEquals(1, AppSettings.instance.transfer.files.size());
    }

    @Test
    public void longPressOpensFileDirectlyOrThroughChooser() throws Exception {
        TouchFileManager activity = startIn("notes.txt");
        // A long press on a file tile starts OpenFile with an intent that is then replayed into
        // OpenFile activities built here.
        longPress(tile("notes.txt"));
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(OpenFile.class.getName(), open.getComponent().getClassName());
        OpenFile viewer = Robolectric.buildActivity(OpenFile.class, open).create().get();
        // With useDefaults on, OpenFile starts ACTION_VIEW on the file's own path for a result.
        Intent view = shadowOf(viewer).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(new File(sd, "notes.txt").getAbsolutePath(), view.getData().getPath());

        // Turning useDefaults off makes the same intent go through a chooser instead.
        AppSettings.instance.useDefaults = false;
        viewer = Robolectric.buildActivity(OpenFile.class, open).create().get();
        Intent chooser = shadowOf(viewer).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    }
}
