/*
 * Drives one of two folder panels. A panel shows either the storage roots or the subfolders of the
 * current folder, and the files of the active folder go into the activity's shared file grid.
 * Buttons, menu rows and taps set three static request fields shared by both panels, then call
 * refresh(true). That method checks permissions, records history, picks the entry and starts a
 * FileLoader thread. The loader lists children off the UI thread and posts them through
 * ListUpdater, which fills both lists and restores scroll positions. saveState persists everything
 * through FolderState, and subclasses supply the popup background and active colours.
 */
package com.mirivo.touch;

import android.Manifest;
import android.content.Intent;
import android.graphics.RadialGradient;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import com.mirivo.touch.activity.GetPermissions;
import com.mirivo.touch.base.ServerListPopup;
import com.mirivo.touch.base.TextMenu;
import com.mirivo.touch.board.FolderThumbnail;
import com.mirivo.touch.board.SortedThumbnailAdapter;
import com.mirivo.touch.board.StorageRootThumbnail;
import com.mirivo.touch.ui.ServerEntry;

import java.util.ArrayList;
import java.util.List;

public abstract class FolderPanel implements View.OnTouchListener, GetPermissions.PermissionCallback {

    public SortedThumbnailAdapter adapter;  //folder contents (only folders)
    public ListView listView;
    /**
     * Passed to the adapter as its item list.
     */
    List<com.mirivo.touch.board.FileItem> items = new ArrayList<com.mirivo.touch.board.FileItem>(20);
    /**
     * Start point of the current gesture, compared against later moves to detect a drag.
     */
    private float downX, downY;
    /**
     * Set once a drag begins; it suppresses the tap-to-open on ACTION_UP and is reset on UP and
     * CANCEL.
     */
    private boolean dragged;
    /**
     * Copied from forceReload on each refresh(true). recordHistory only writes when it is true, so
     * folders opened from the history menu are not added again.
     */
    private boolean historyWanted = true;
    private ImageButton addButton;
    View panelView;
    private RotateAnimator progress;
    private Button backButton;
    private String stateFile;
    public FolderState state;                               //current page of folder panel
    /**
     * One runnable per panel. publish overwrites its fields, so if two results arrive before it
     * runs, only the later one is applied.
     */
    private ListUpdater listUpdater = new ListUpdater();
    private ArrayList<RecentHistory.PanelHistoryEntry> menuEntries = new ArrayList<RecentHistory.PanelHistoryEntry>(6); //history rows of the home menu
    private FileLoader loader;
    FileManagerActivity activity;
    /**
     * The opposite panel. refresh records its history when it held the open folder, and
     * deactivates it.
     */
    FolderPanel otherPanel;
    /**
     * Handed to the activity as the fade gradient whenever this panel becomes active.
     */
    RadialGradient highlight;

    /**
     * Static, so both panels share it: every navigation sets these request fields and then calls
     * refresh(true), which reads them.
     */
    private static RecentHistory.HistoryEntry selectedEntry;    //entry opened by the next refresh
    /**
     * inFolder false means the request leaves the open folder, so that folder's position is
     * recorded first. forceReload ends up in historyWanted.
     */
    private static boolean forceReload, inFolder;
    /**
     * Only one gesture timer exists at a time; ACTION_UP and ACTION_CANCEL expect that ACTION_DOWN
     * created it.
     */
    private static LongPressTimer pressTimer;

    /**
     * Loads the saved state from the private file named by stateId. It then wires the back, home
     * (tap and long press) and new-folder buttons and binds the folder list. otherPanel and
     * highlight are not set here.
     */
    FolderPanel(FileManagerActivity act, int id, int homeId, int newFolderId, String stateId) {
        activity = act;
        stateFile = stateId;
        state = FolderState.load(activity, stateFile);
        panelView = activity.findViewById(id);
        progress = new RotateAnimator(panelView.findViewById(R.id.work));
        backButton = (Button) panelView.findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Animation panelAnimation = panelView.getAnimation();
                // A press is ignored while the panel animation is still running.
                if (panelAnimation != null && !panelAnimation.hasEnded()) return;
                forceReload = true;
                // Inside a folder, back goes to its parent, or to the root list when there is no
                // parent. Otherwise it reloads the current entry in folder mode.
                if (state.inFolder) {
                    selectedEntry = state.current.file.parent == null ? null : new RecentHistory.HistoryEntry(state.current.file.parent);
                    inFolder = true;
                } else {
                    selectedEntry = state.current;
                    inFolder = false;
                }
                refresh(true);
            }
        });

        adapter = new SortedThumbnailAdapter(act, items);
        adapter.setTouchListener(this);
        listView = (ListView) panelView.findViewById(R.id.list);
        listView.setAdapter(adapter);

        final ImageButton homeButton = (ImageButton) act.findViewById(homeId);
        // A long press shows a popup menu whose selection is handled by handleMenuAction.
        homeButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                TextMenu menu = new TextMenu(getPopupBackground(), v) {
                    @Override
                    protected void onItemSelected(int index) {
                        handleMenuAction(index);
                    }
                };
                menu.addTextRes(R.string.loadRoot);
                menu.addTextRes(R.string.setToHome);
                // The menu has two fixed items (root, set home), so history items start at index
                // 2. Duplicate display names are listed once; menuEntries keeps the listed entries.
                ArrayList<String> unique = new ArrayList<String>(6);
                menuEntries.clear();
                for (RecentHistory.PanelHistoryEntry e : AppSettings.instance.history.entries) {
                    String name = e.file.getName();
                    if (!unique.contains(name)) {
                        unique.add(name);
                        menuEntries.add(e);
                        menu.addText(name);
                    }
                }
                menu.show();
                return true;
            }
        });
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap jumps to the saved home entry; a null home shows the root list.
                selectedEntry = state.home;
                forceReload = true;
                inFolder = false;
                refresh(true);
            }
        });
        addButton = (ImageButton) act.findViewById(newFolderId);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createFolder();
            }
        });
    }

    /**
     * home menu: root, set as home and the history entries
     */
    private void handleMenuAction(int which) {
        // 0 opens the root list, 1 makes the current entry home, and 2 or more picks the listed
        // history entry (which - 2).
        switch (which) {
            case 0:
                selectedEntry = null;               //start here in root
                inFolder = true;
                forceReload = false;
                refresh(true);
                break;
            case 1:
                // Only changes state.home; the change is written out at the next saveState.
                state.home = state.current;
                FileManagerActivity.showStringResource(R.string.setHomeMsg);
                break;
            default:
                // Example: with the menu rows root, set home, A and B, index 3 picks
                // menuEntries.get(1), which is B.
                selectedEntry = menuEntries.get(which - 2);           //select from history
                inFolder = true;
                forceReload = false;
                refresh(true);
                break;
        }
    }

    /**
     * Interrupts a running loader and hides the spinner, then fills the list with one thumbnail
     * per checked slot.
     */
    private void listRoots() {
        if (loader != null && loader.isRunning()) loader.interrupt();
        progress.hide();
        adapter.clear();
        List<ServerEntry> roots = AppSettings.instance.refreshSlots();
        for (ServerEntry s : roots) {
            if (s.checked) adapter.add(new StorageRootThumbnail(s.file));
        }
    }

    private void createFolder() {
        // With no current folder the root list is shown, so the button opens the server list popup
        // instead of asking for a name.
        if (state.current == null) {
            new ServerListPopup();
        } else {
            NameDialog dialog = new NameDialog(activity, null, state.current.file.getNewFolderMessage()) {
                @Override
                void onNameEntered(String name) {
                    FolderThumbnail folder = new FolderThumbnail(state.current.file);
                    FileManagerActivity.fileActions.startNewFolder(folder.file, name, adapter);
                }
            };
            dialog.builder.setIcon(R.drawable.folder_add);
            dialog.show();
        }
    }

    /**
     * Drawable used behind this panel's home menu.
     */
    abstract int getPopupBackground();

    /**
     * Runs from the long-press timer. Outside mode 5, a storage root shows its location notice
     * instead. Otherwise the global mode decides: 0, 1 and 4 toggle selection, and 4 also updates
     * the OK button. Mode 2 opens a rename dialog, 3 shows a message, and 5 toggles only legacy
     * items.
     */
    void onItemClicked(View view) {
        view.playSoundEffect(SoundEffectConstants.CLICK);
        final com.mirivo.touch.board.FileItem item = (com.mirivo.touch.board.FileItem) view.getTag();
        if (AppSettings.instance.mode == 5 || !(item instanceof StorageRootThumbnail)) {
            switch (AppSettings.instance.mode) {
                case 0:
                case 1:
                    item.setSelected(!item.getSelected());
                    break;
                case 2:
                    new NameDialog(activity, item, R.string.renamefo) {
                        @Override
                        void onNameEntered(String newName) {
                            FileManagerActivity.fileActions.startRename(item.file, newName);
                        }
                    }.show();
                    break;
                case 3:
                    FileManagerActivity.showStringResource(R.string.noRename);
                    break;
                case 4:
                    item.setSelected(!item.getSelected());
                    FileManagerActivity.updateOkButton();
                    break;
                case 5:
                    if (item.file.isLegacy()) {
                        item.setSelected(!item.getSelected());
                        FileManagerActivity.updateOkButton();
                    } else {
                        FileManagerActivity.showStringResource(R.string.shareW);
                    }
                    break;
                default:
                    break;
            }
        } else {
            item.file.getLocation().showNotice(null);
        }
    }

    /**
     * Entry from history
     */
    void open(RecentHistory.HistoryEntry entry, boolean forceLoad, boolean inFolder) {
        selectedEntry = entry;
        // this.inFolder writes the shared static field, not a per-panel one.
        this.inFolder = inFolder;
        forceReload = forceLoad;
        refresh(true);
    }

    /**
     * Lists the roots again after the slots change, in a panel that shows them
     */
    public void refresh() {
        // Acts only while the root list is shown; a panel inside a folder is left alone.
        if (state.current == null) listRoots();
    }

    /**
     * Opens the selected entry, or the root list if there is none
     */
    public void refresh(boolean checkPermission) {
        // Location types below 10 ask for external storage read permission, and the rest ask for
        // internet. When ensurePermissions returns false, the refresh stops here, and onResult
        // later calls refresh(false), which skips this check.
        if (selectedEntry != null && checkPermission) {
            int kind = selectedEntry.file.getLocation().getType();
            String permission = kind < 10 ? Manifest.permission.READ_EXTERNAL_STORAGE :
                    kind == 8 ? null : Manifest.permission.INTERNET;
            if (permission != null && !GetPermissions.ensurePermissions(this, permission))
                return;
        }
        // A request that leaves folder mode first records the open folder, in this panel or else
        // in the other one. It uses the historyWanted value left by the previous refresh, because
        // the flag is updated only after this step.
        if (!inFolder) {
            if (isInFolder())
                recordHistory();
            else if (otherPanel.isInFolder())
                otherPanel.recordHistory();
        }
        // recordHistory() records this folder in history only if the request asked for a forced
        // reload.
        historyWanted = forceReload;
        // Set before setActive so that setActive(false) on the root path flips it back and clears
        // the back text, while setActive(true) only applies the gradient.
        state.inFolder = true;

        RecentHistory.HistoryEntry entry = selectedEntry;
        // Entries with both positions at zero, such as those made by a tap or by back, are swapped
        // for a matching history entry so their saved scroll positions come back. find returns the
        // same entry when nothing matches.
        if (entry != null && entry.posFile == 0 && entry.posFolder == 0) {
            entry = AppSettings.instance.history.find(entry, this);
        }
        state.current = entry;
        if (entry == null) {
            backButton.setVisibility(View.GONE);
            setActive(false);
            listRoots();
        } else {
            backButton.setText(".." + entry.file.getName());
            backButton.setVisibility(View.VISIBLE);
            setActive(true);
            // The loader starts or links itself inside its constructor.
            loader = new FileLoader(entry);
        }
        // The root list always allows adding, because the button then opens the server popup.
        // Inside a folder, adding is allowed when the location gives a positive new-folder
        // message.
        if (entry == null || entry.file.getNewFolderMessage() > 0)
            addButton.setVisibility(View.VISIBLE);
        else
            addButton.setVisibility(View.INVISIBLE);
        // Leaves this panel as the only active one and tells the activity which panel that is.
        otherPanel.setActive(false);
        activity.setActivePanel(this);
    }

    /**
     * Stores the current folder together with the folder-list and file-grid scroll positions. The
     * refresh callers reach it only after isInFolder confirms there is a current entry.
     */
    void recordHistory() {
        if (historyWanted) {
            RecentHistory.HistoryEntry entry = state.current;
            AppSettings.instance.history.add(entry.file, listView.getFirstVisiblePosition(), this, FileManagerActivity.fileGrid.getFirstVisiblePosition());
        }
    }

    @Override
    public void onResult(boolean success) {
        if (success) {
            refresh(false);
        }
    }

    public void reloadFiles() {
        // Empties the shared file grid, then reloads the current folder; it needs a non-null
        // current entry.
        FileManagerActivity.listAdapter.clear();
        loader = new FileLoader(state.current);
    }

    /**
     * When the panel is deactivated, the back button shows the folder name without the ".."
     * prefix, or nothing on the root list.
     */
    void setActive(boolean yes) {
        if (state.inFolder != yes) {
            state.inFolder = yes;
            if (!yes)
                backButton.setText(state.current == null ? "" : state.current.file.getName());
        }
        if (yes) activity.setFadeGradient(highlight);
    }

    public boolean hasSelection() {
        // Stops at the first selected item; an empty list gives false.
        boolean selected = false;
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).getSelected()) {
                selected = true;
                break;
            }
        }
        return selected;
    }

    /**
     * Background thread that lists one folder. When swapWorker returns another loader, the two
     * link to each other through next, and this thread is not started; the running one delivers to
     * both.
     */
    public class FileLoader extends Thread {
        private List<com.mirivo.touch.files.FileItem> files;
        private boolean cancelled = false;
        private RecentHistory.HistoryEntry entry;
        private FileLoader next;

        FileLoader(RecentHistory.HistoryEntry entry) {
            // If a loader is running, it is interrupted and the list is kept until the new result
            // arrives. With none running, the list is cleared and the spinner shown.
            if (loader != null && loader.isRunning()) loader.interrupt();
            else {
                adapter.clear();
                progress.show();
            }
            this.entry = entry;
            setPriority(Thread.MAX_PRIORITY);
            next = entry.file.getLocation().swapWorker(this);
            if (next == null) start();
            else next.next = this;
        }

        /**
         * worker -> GUI thread
         */
        void publish(List<com.mirivo.touch.files.FileItem> files, RecentHistory.HistoryEntry entry) {
            // The lock pairs with the synchronized ListUpdater.run, so the UI thread never reads a
            // half-written files and entry pair.
            synchronized (listUpdater) {
                listUpdater.files = files;
                listUpdater.entry = entry;
            }
            listView.post(listUpdater);
        }

        public boolean isRunning() {
            // Counts as running while this thread or its linked loader is alive.
            return isAlive() || next != null && next.isAlive();
        }

        @Override
        public boolean equals(Object o) {
            // Two loaders are equal when they load equal entries.
            if (o instanceof FileLoader) {
                FileLoader loader = (FileLoader) o;
                return loader.entry.equals(entry);
            }
            return false;
        }

        @Override
        public void interrupt() {
            cancelled = true;
            progress.hide();
            // With a linked loader set, only the flag and the spinner change. The location load is
            // cancelled and the thread interrupted only when next is null.
            if (next == null) {
                entry.file.cancelLoad();
                super.interrupt();
            }
        }

        @Override
        public void run() {
            try {
                // On failure files stays null, which ListUpdater handles by reopening the newest
                // history entry. When WifiP2pReceiver reports type 0, the Wi-Fi picker screen is
                // also opened and a message shown.
                files = entry.file.listChildren();
            } catch (Exception e) {
                FileManagerActivity.showError(e);
                int networkType = WifiP2pReceiver.getNetworkType();
                if (networkType == 0) {
                    FileManagerActivity.instance.startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
                    FileManagerActivity.showStringResource(R.string.noNetwork);
                }
            }
            // A cancelled loader skips its own list but still passes the result to its linked
            // loader.
            if (!isInterrupted()) {
                if (!cancelled) publish(files, entry);
                if (next != null) {
                    //deliver the result to the attached loader too
                    next.publish(files, entry);
                }
            }
        }
    }

    /**
     * Handles result from collector thread, add items to UI thread
     */
    private class ListUpdater implements Runnable {
        RecentHistory.HistoryEntry entry;
        List<com.mirivo.touch.files.FileItem> files;

        @Override
        public synchronized void run() {
            // Runs on the UI thread and rebuilds the folder list from the last published result.
            progress.hide();
            adapter.clear();
            // Null files means the load failed.
            if (files == null) {
                if (AppSettings.instance.history.hasEntries())
                    AppSettings.instance.history.pop().reopen();
                else if (state.inFolder) FileManagerActivity.listAdapter.clear();
            } else {
                for (com.mirivo.touch.files.FileItem f : files) {
                    // Folders go to this panel; files go to the shared grid only while this panel
                    // is in folder mode.
                    if (f.isDirectory()) adapter.addItem(f);
                    else if (state.inFolder) FileManagerActivity.listAdapter.addItem(f);
                }
                // Both lists are sorted here only when the location reports isSupported as false.
                if (!entry.file.getLocation().isSupported()) {
                    FileManagerActivity.listAdapter.sortItems();
                    adapter.sortItems();
                }
                // Scroll positions are restored only when they are above 0 and the list has more
                // than one row.
                if (entry.posFolder > 0 && adapter.getCount() > 1)
                    listView.setSelection(entry.posFolder);
                if (state.inFolder && entry.posFile > 0 && FileManagerActivity.listAdapter.getCount() > 1)
                    FileManagerActivity.fileGrid.setSelection(entry.posFile);
            }
        }
    }

    /**
     * Copies the current scroll positions into the entry before serializing, so ListUpdater can
     * restore them after the next load.
     */
    public void saveState() {
        if (state.current != null) {
            state.current.posFolder = listView.getFirstVisiblePosition();
            if (state.inFolder) state.current.posFile = FileManagerActivity.fileGrid.getFirstVisiblePosition();
        }
        state.save(activity, stateFile);
    }

    public void onResume() {
        // Only a panel with no current folder is refreshed, which lists the roots; a panel inside
        // a folder keeps its content.
        if (state.current == null) {
            selectedEntry = null;               //start here in root
            forceReload = false;
            inFolder = false;
            refresh(true);
        }
    }

    boolean isInFolder() {
        return state.inFolder && state.current != null;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Multi-touch, and any touch that starts during a panel animation, returns false so the
        // list handles it.
        if (event.getPointerCount() != 1) return false;
        boolean handled = true;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Animation animate = panelView.getAnimation();
                if (animate != null && !animate.hasEnded()) return false;
                listView.setEnabled(true);
                // Holding for 600 ms without lifting counts as a long press and runs
                // onItemClicked.
                pressTimer = new LongPressTimer(view) {
                    @Override
                    void onLongPress(View v) {
                        onItemClicked(v);
                    }
                };
                downX = event.getX();
                downY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                pressTimer.cancel();
                // A short tap opens the tapped folder. It must last over 30 ms, with no drag and
                // no long press fired. forceReload is set so that this folder is recorded in
                // history when it is left.
                if (!dragged && !pressTimer.finished && event.getEventTime() - event.getDownTime() > 30) {
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    selectedEntry = new RecentHistory.HistoryEntry(((com.mirivo.touch.board.FileItem) view.getTag()).file);
                    forceReload = true;
                    inFolder = false;
                    refresh(true);
                }
                dragged = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                pressTimer.cancel();
                dragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // A drag starts only after 200 ms and a move past moveSensitivity on either axis,
                // and only in modes 0 and 1; starting it cancels the long press.
                if (!dragged && event.getEventTime() - event.getDownTime() > 200 &&
                        (Math.abs(downX - event.getX()) > FileManagerActivity.moveSensitivity || Math.abs(downY - event.getY()) > FileManagerActivity.moveSensitivity)) {
                    switch (AppSettings.instance.mode) {
                        case 0:
                        case 1:
                            pressTimer.cancel();
                            dragged = true;
                            FileManagerActivity.dragHelper.beginDrag(view);
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
        return handled;
    }
}
