/*
 * Runs a two-panel file manager: a left and a right folder panel around a central grid of file
 * tiles, with a toolbar holding a mode spinner, an OK button and a menu button. Static fields
 * expose the activity, its adapters and its panels to other classes. Those classes post work
 * through messageHandler, and handleMessage runs it on the main thread: code 11 shows a toast, 12
 * reloads the active panel, 14 removes a tile and 15 shows a conflict dialog.
 * AppSettings.instance.mode (0 to 5) decides what tapping a tile, dragging and OK do. onCreate
 * must run before any static helper, because the helpers dereference fields set there, and the
 * panels are opened only once the first window focus provides real view sizes.
 */
package com.mirivo.touch;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.gesture.GestureOverlayView;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.mirivo.fileserver.FileServerDialog;
import com.mirivo.fileserver.HttpServer;
import com.mirivo.touch.activity.OpenFile;
import com.mirivo.touch.base.HintPopup;
import com.mirivo.touch.base.IconMenu;
import com.mirivo.touch.base.ServerListPopup;
import com.mirivo.touch.board.FileAdapter;
import com.mirivo.touch.files.FileItem;
import com.mirivo.touch.files.Location;
import com.mirivo.touch.io.FileConflictThread;
import com.mirivo.touch.io.ProcessListDialog;
import com.mirivo.touch.io.TaskMessenger;
import com.mirivo.touch.io.TransferProgress;
import com.mirivo.touch.io.TransferStarter;
import com.mirivo.touch.ui.CheckButton;
import com.mirivo.touch.view.LinearLayoutEx;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileManagerActivity extends Activity implements GestureOverlayView.OnGestureListener, Handler.Callback,
        View.OnTouchListener
{
    /**
     * Listens for connectivity changes, is registered at the end of onCreate and unregistered in
     * onDestroy; its static netListener holds the file server dialog.
     */
    public static WifiP2pReceiver connectivityReceiver;
    public static GridView fileGrid;
    public static FileAdapter listAdapter;
    public static LeftFolderPanel leftPanel;
    public static RightFolderPanel rightPanel;
    public static WakeLockHelper wakeLocks;
    /**
     * Set in onCreate; showStringResource and the toast in handleMessage read it, so they fail if
     * called before onCreate.
     */
    public static FileManagerActivity instance;
    public static StorageReceiver storageReceiver;
    public static HintPopup hintHelper;
    public static DateFormat dateFormat;

    /**
     * A single shared starter used for renames in showRenameDialog and for deletion of the
     * selection in onOkPressed.
     */
    public static TransferStarter fileActions = new TransferStarter();
    public static WindowManager windowManager;

    
    public static DragHandler dragHelper;
    private static LayoutInflater inflater;
    private static Toast toast;
    private static ImageButton okButton;
    /**
     * Pixel threshold from the moveSens dimension; a finger must move farther than this on either
     * axis before onTouch starts a drag.
     */
    public static int moveSensitivity;
    private static GestureOverlayView gestureOverlay;
    /**
     * Replaced on every ACTION_DOWN; the UP, MOVE and CANCEL branches of onTouch call it without a
     * null check, so they rely on a DOWN having come first.
     */
    private static LongPressTimer pressTask;
    /**
     * Backing list of grid tiles handed to listAdapter in onCreate; 200 is only the initial
     * capacity.
     */
    ArrayList<com.mirivo.touch.board.FileItem> items = new ArrayList<com.mirivo.touch.board.FileItem>(200);
    /**
     * Built in onCreate on the main thread with this activity as its callback, so messages sent
     * from any thread are handled by handleMessage on the main looper.
     */
    protected static Handler messageHandler;
    private boolean isDragging = false;
    /**
     * lastX and lastY are shared by onGesture and onTouch; in onGesture a lastX of 0 marks that no
     * earlier sample exists for the current gesture.
     */
    private float lastX;
    private float lastY;
    /**
     * False until onWindowFocusChanged has measured the views and opened both panels;
     * onCreateOptionsMenu ignores the menu key until then.
     */
    private boolean panelsReady = false;
    private View toolView;
    /**
     * Flipped by OK in modes 0 and 1 and then applied to every grid tile by selectAllItems.
     */
    private boolean allSelected = false;
    /**
     * Set once an edge swipe has toggled a panel, so each gesture toggles at most one panel;
     * cleared in onGestureEnded.
     */
    private boolean swiping = false;
    private boolean leftPanelOpen = true;
    private boolean rightPanelOpen = true;
    /**
     * leftEdge and rightEdge are x positions that split the overlay into left-panel, grid and
     * right-panel zones for onGesture; both stay 0 until onWindowFocusChanged sets them.
     */
    private int leftEdge;
    private int rightEdge;
    /**
     * The paint of the grid's background drawable, taken in onCreate, so its alpha and shader
     * control what is drawn behind the tiles.
     */
    private Paint fadePaint;
    /**
     * True while a horizontal drag over the grid is changing the column width; during that time
     * the grid is disabled and edge swipes are ignored.
     */
    private boolean resizing = false;
    /**
     * Grid position captured when a resize starts, restored by onGestureEnded once the adapter
     * offset is reset.
     */
    private int firstVisible;
    /**
     * The folder panel most recently passed to setActivePanel; requestRefresh reloads this panel.
     */
    FolderPanel activePanel;
    LinearLayout.LayoutParams gridLayoutParams;
    
    public RotateAnimator workIndicator;

    /**
     * Show action button only while something is selected
     */
    public static void updateOkButton() 
    {
    	// Modes 3 and 4 call this after each toggle, so OK is offered only when at least one tile
    	// in the grid or in either panel is selected.
    	if(anySelected()) {
    		okButton.setVisibility(View.VISIBLE);
    	}
    	else {
    		okButton.setVisibility(View.INVISIBLE);
    	}
    }

    private void openFile(View v)
    {
        // Reached from a long press in onTouch. The tile's tag holds a board FileItem, and its
        // inner file object is passed to OpenFile under the extra key "file".
        v.playSoundEffect(android.view.SoundEffectConstants.CLICK);
        FileItem file = ((com.mirivo.touch.board.FileItem) v.getTag()).file;
        Intent intent = new Intent(this, OpenFile.class);
        intent.putExtra("file", file);
        startActivity(intent);
    }

    public static void slidePanel(View view, int deltaX, int visibility)
    {
        // deltaX is a multiple of the view's width: 0 animates to the resting place, -1 moves it
        // one width left and 1 one width right. For a 300 px panel, -1 ends the animation at x =
        // -300, and setFillAfter keeps it there.
        TranslateAnimation translateAnimation = new TranslateAnimation(0, view.getWidth() * deltaX, 0, 0);
        translateAnimation.setDuration(500);
        translateAnimation.setFillAfter(true);
        view.startAnimation(translateAnimation);
        // Visibility is set right after the animation starts, not when it finishes.
        view.setVisibility(visibility);
    }

    /**
     * Drop the location's tiles from all caches
     */
    public static void dropLocation(Location location)
    {
        // The grid cache's monitor guards all three caches; dropFile, reloadTile, removePath and
        // onLowMemory lock the same object, so the three caches change together.
        synchronized(listAdapter.imageCache) 
        {
            listAdapter.imageCache.removeByFolder(location);
            leftPanel.adapter.imageCache.removeByFolder(location);
            rightPanel.adapter.imageCache.removeByFolder(location);
        }
    }
    
    /**
     * Drop a deleted file from all caches and remove its tile
     */
    public static void dropFile(FileItem file)
    {
        // b ends up true only if some cache held the file; only then is a tile-removal message
        // posted.
        boolean b = true;
        synchronized (listAdapter.imageCache)
        {
            boolean inLeft = false;
            if (file.isDirectory()) 
            {
                // A directory can be cached by either panel. inLeft records the left hit, and if
                // the right cache did not hold it, b falls back to that hit. Example: a folder
                // cached only on the left gives inLeft true, the right removal false, so b = true.
                if(leftPanel.adapter.imageCache.removeFile(file))
                	inLeft = true;
                if(!rightPanel.adapter.imageCache.removeFile(file))
                	b = inLeft;

                // The trailing slash limits the prefix to the directory's contents, so "/a/b/"
                // covers "/a/b/c.jpg" and not the sibling "/a/bc". removePath takes the same
                // monitor again, which Java allows because monitors are reentrant.
                removePath(file.getPath() + "/");
                // The grid cache's answer is ignored here; for a directory, only the panel caches
                // decide whether a message is posted.
                listAdapter.imageCache.removeFile(file);
            } else {
                b = listAdapter.imageCache.removeFile(file);
            }
            if (b) {
                // Code 14 removes the tile on the main thread, since adapters must not change from
                // the calling thread.
                messageHandler.sendMessage(Message.obtain(messageHandler, 14, file));
            }
        }
    }
    
    /**
     * Reload the file's cached tile; level 0 drops its bitmap
     */
    public static void reloadTile(FileItem file, int level) 
    {
        synchronized (listAdapter.imageCache)
        {
            // Directories belong to the panel caches. The right cache is tried only when the left
            // cache reports that it did not hold the file.
            if (file.isDirectory())
            {
                if (!leftPanel.adapter.imageCache.setItemState(file, level)) {
                    rightPanel.adapter.imageCache.setItemState(file, level);
                }
            }
            else {
                listAdapter.imageCache.setItemState(file, level);
            }
        }
    }

    /**
     * Collect all selected files
     */
    private static void collectSelected(FileAdapter adapter) 
    {
    	// Clears each selected tile's flag and moves its file into the shared transfer list. The
    	// contains check keeps each file once, even when it is selected in several of the three
    	// adapters collected by onOkPressed.
    	com.mirivo.touch.board.FileItem file;
        for (int i = 0; i < adapter.getCount();i++) 
        {
            file = adapter.getItem(i);
            if (file.getSelected()) 
            {
                file.setSelected(false);
                if (!AppSettings.instance.transfer.files.contains(file.file)) {
                    AppSettings.instance.transfer.files.add(file.file);
                }
            }
        }
    }
    
    /**
     * Let the task show its dialog on the UI thread
     */
    public static void postTask(FileConflictThread task) 
    {
        // Callable from the conflict task's own thread; code 15 makes handleMessage call
        // showDialog on the main thread.
        messageHandler.sendMessage(Message.obtain(messageHandler, 15, task));
    }

    /**
     * Display error message
     */
    public static synchronized void showError(Exception e)
    {
    	// Synchronized on the class. Exceptions without a message fall back to toString so the
    	// toast is never empty.
    	e.printStackTrace();
        String message = e.getMessage();
        if (message == null)
        {
        	message = e.toString();
        }
        showMessage(message);
    }

    /**
     * Display inform message
     */
    public static void showMessage(String value)
    {
    	// Only posts code 11, so worker threads can call it; handleMessage builds or reuses the
    	// toast on the main thread.
    	messageHandler.sendMessage(Message.obtain(messageHandler, 11, value));
    }
    
    /**
     * Display message
     */
    public static void showStringResource(int stringResource)
    {
        showMessage(instance.getResources().getText(stringResource).toString());
    }

    /**
     * Set selection to active
     */
    private void toggleSelection(View pressedButton)
    {
        com.mirivo.touch.board.FileItem file;
        pressedButton.playSoundEffect(android.view.SoundEffectConstants.CLICK);
        file = (com.mirivo.touch.board.FileItem) pressedButton.getTag();
        
        // The mode decides what a short tap does. In modes 0 to 2 the OK button is not updated; in
        // mode 3 only files, not folders, can be toggled; in mode 5 only files whose isLegacy is
        // true can be toggled, and other taps show the shareW message.
        switch(AppSettings.instance.mode)
        {
        	case 0:
        	case 1:
        	{
        		file.setSelected(!file.getSelected());
        		break;
        	}
        	case 2:
        	{
        		file.setSelected(!file.getSelected());
        		// In mode 2 a tap opens the rename dialog for this one tile, after flipping its
        		// selection.
        		showRenameDialog(file);
        		break;
        	}
        	case 3:
        	{
        		if(!file.file.isDirectory())
        		{
	        		file.setSelected(!file.getSelected());
	        		updateOkButton();
        		}
        		break;
        	}
        	case 4:
        	{
        		file.setSelected(!file.getSelected());
        		updateOkButton();
        		break;
        	}
        	case 5:
        	{
        		if(file.file.isLegacy())
        		{
	        		file.setSelected(!file.getSelected());
	        		updateOkButton();
        		}
        		else
        		{
        			showStringResource(R.string.shareW);
        		}
        		break;
        	}
        }
    }

    /**
     * Refresh the file's tile after a move or rename: its name, and no selection
     */
    public static void refreshTile(FileItem file) 
    {
    	// Files only appear in the grid adapter. A directory may be listed by either panel, so
    	// both panel adapters get the update.
    	if(file.isDirectory())
    	{
            leftPanel.adapter.sendUpdate(file);
            rightPanel.adapter.sendUpdate(file);
    	}
    	else
    	{
    		listAdapter.sendUpdate(file);
    	}
    }

    /**
     * Remove files at path
     */
    public static void removePath(String path)
    {
        synchronized (listAdapter.imageCache)
        {
            listAdapter.imageCache.removeByPathPrefix(path);
            leftPanel.adapter.imageCache.removeByPathPrefix(path);
            rightPanel.adapter.imageCache.removeByPathPrefix(path);
        }
    }

    public static View inflateLayout(int id) {
        // With a null root the inflated view is not attached to a parent; the caller adds it where
        // needed.
        return inflater.inflate(id, null);
    }
    private void onSubMenuSelected(int i) 
    {
        // These indices come from the configuration menu built in onOptionSelected case 1, whose
        // rows are added in this order: label, folder row, check row, help row. Index 1 opens the
        // server list and index 3 clears stored hints; other indices do nothing.
        switch (i) 
        {
            case 3:
            {
                hintHelper.clearHints();
                break;
            }
            case 1:
            {
                new ServerListPopup();
                break;
            }
        }
    }
    /**
     * Any file selected?
     */
    public static boolean anySelected()
    {
        // The grid is checked first and returns on the first selected tile; the panels are asked
        // only when no grid tile is selected.
        for (int a = 0; a < listAdapter.getCount(); a++) {
            if (listAdapter.getItem(a).getSelected()) return true;
        }

        return leftPanel.hasSelection() || rightPanel.hasSelection();
    }

    private void onOptionSelected(int i) 
    {
        // Indices follow the row order in openOptionsMenu: 0 fullscreen, 1 configuration, 2
        // content sharing, 3 help, 4 about, 5 exit.
        switch (i)
        {
            case 0:
            {
                // Hiding the toolbar and setting the fullscreen flag go together; onBackPressed
                // undoes both when the toolbar is gone.
                toolView.setVisibility(View.GONE);
                getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
                break;
            }
            case 1:
            {
                // Starts from the saved useDefaults value; the menu's onDismissed writes the
                // checked state back and saves, so the choice persists only once the menu closes.
                final CheckButton checkButton = new CheckButton(R.string.askD,
                        R.string.askDm, AppSettings.instance.useDefaults);
                IconMenu optionList = new IconMenu(toolView.findViewById(R.id.menu)) 
                {
                    @Override
                    public void onDismissed() 
                    {
                        AppSettings.instance.useDefaults = checkButton
                                .isChecked();
                        AppSettings.instance.save();
                    }

                    @Override
                    protected void onItemSelected(int i) 
                    {
                        onSubMenuSelected(i);
                    }
                };
                
                TextView label = new TextView(this);
                label.setText(R.string.config);
                label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                optionList.addRowView(label);
                
                optionList.addIconRowRes(R.drawable.folder, R.string.rootFolders);
                optionList.addRowView(checkButton.view);
                optionList.addIconRowRes(android.R.drawable.ic_menu_help, R.string.showHint);
                optionList.show();
                break;
            }
            case 2:
            {
                // Sharing needs files in the transfer list first, which onOkPressed fills in mode
                // 5.
                if (AppSettings.instance.transfer.files.isEmpty()) {
                    showStringResource(R.string.shareEmpty);
                    break;
                }
                showNetworkDialog();
                break;
            }
            case 3:
            {
                HtmlDialog htmlDialog = new HtmlDialog(this, R.string.helpText);
                htmlDialog.setTitle(getString(R.string.help));
                htmlDialog.showCentered();
                break;
            }
            case 4:
            {
                PackageInfo packageInfo;
                try 
                {
                    packageInfo = this.getPackageManager().getPackageInfo(
                            this.getPackageName(), 0);
                    // The dialog text is HTML, so "<br>" puts the about text on a new line below
                    // the version string built from the package's versionName.
                    HtmlDialog htmlDialog = new HtmlDialog(this, getString(
                            R.string.version, packageInfo.versionName)
                            + "<br>" + getString(R.string.aboutA));
                    
                    htmlDialog.setTitle(getString(R.string.app_name));
                    htmlDialog.show();
                } 
                catch (PackageManager.NameNotFoundException nameNotFoundException) 
                {
                	// When the package info cannot be read, the error is only logged and no dialog
                	// appears.
                	nameNotFoundException.printStackTrace();
                }
                break;
            }
            case 5:
            {
                finish();
                break;
            }
        }
    }
    private void resizeColumns(int deltaX) 
    {
        // The width is clamped to 100..256. Example: at 240 with deltaX 30 the sum 270 becomes
        // 256, so reduceMaxHeight receives 16; at 256 any positive delta changes nothing and the
        // grid is left alone.
        int newSize = AppSettings.instance.columnWidth + deltaX;
        if (newSize < 100) {
            newSize = 100;
        } else if (newSize > 256) {
            newSize = 256;
        }
        if (newSize != AppSettings.instance.columnWidth) {
            LinearLayoutEx.reduceMaxHeight((newSize - AppSettings.instance.columnWidth));
            fileGrid.setColumnWidth(newSize);
            AppSettings.instance.columnWidth = newSize;
            // updateAll makes every tile take the new width.
            listAdapter.updateAll();
        }
    }

    /**
     * Request to update
     */
    public static void requestRefresh() {
        // Code 12 reloads the active panel, but only if it has a current location.
        messageHandler.sendMessage(Message.obtain(messageHandler, 12));
    }
    static void cancelGesture() 
    {
        try 
        {
            // Any exception here, including one thrown before the overlay exists, is swallowed.
            gestureOverlay.cancelGesture();
        } 
        catch (Exception e)
        {
        }
    }

    /**
     * Select all items
     */
    private void selectAllItems() 
    {
        for (int i = 0; i < listAdapter.getCount(); i++) 
        {
            // Only grid tiles are changed; selections in the panels stay as they are.
            listAdapter.getItem(i).setSelected(allSelected);
        }
    }

    public void showNetworkDialog() 
    {
    	AlertDialog.Builder builder;
        // The server dialog is created once and kept on WifiP2pReceiver, so later calls and finish
        // reuse the same instance.
        if (WifiP2pReceiver.netListener == null) 
        {
            WifiP2pReceiver.netListener = new FileServerDialog(instance);
        }
        // A running server skips the network check and shows the dialog directly.
        if (HttpServer.running) 
        {
            WifiP2pReceiver.netListener.show();
        } 
        else 
        {
            // A network type of 0 opens the system Wi-Fi picker and tells the user there is no
            // network. Type 1 asks first: yes opens the picker, no shows the server dialog anyway.
            // Any other type shows it at once.
            int network = WifiP2pReceiver.getNetworkType();
            if (network == 0) 
            {
                startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
                showStringResource(R.string.noNetwork);
            } 
            else if (network == 1) 
            {
                builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.noWifi)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() 
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int arg1) 
                            {
                                FileManagerActivity.this.startActivity(new Intent(
                                        "android.net.wifi.PICK_WIFI_NETWORK"));
                            }
                        }).setNegativeButton(android.R.string.no,
                        new DialogInterface.OnClickListener() 
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int arg1) 
                            {
                                WifiP2pReceiver.netListener.show();
                            }
                        });
                builder.create().show();
            } 
            else 
            {
                WifiP2pReceiver.netListener.show();
            }
        }
    }

    /**
     * Show drag drop hint
     */
    private void showHint() {
        // Shown when a panel is slid shut, under the hint key "slide".
        hintHelper.showHint("slide", R.string.showF, fileGrid);
    }
    private void updateLeftPanel() 
    {
        // Opening animates the panel back to its resting place; closing slides it one width to the
        // left, hides it and shows the hint.
        int n = leftPanelOpen ? View.VISIBLE : View.GONE;
        if (leftPanelOpen) 
        {
            slidePanel(gestureOverlay.findViewById(R.id.fp1), 0, n);
        } 
        else 
        {
            slidePanel(gestureOverlay.findViewById(R.id.fp1), -1, n);
            showHint();
        }
    }
    private void updateRightPanel() 
    {
        // Mirrors updateLeftPanel, but a closed right panel slides one width to the right.
        int n = rightPanelOpen ? View.VISIBLE : View.GONE;
        if (rightPanelOpen) 
        {
            slidePanel(gestureOverlay.findViewById(R.id.fp2), 0, n);
        } 
        else 
        {
            slidePanel(gestureOverlay.findViewById(R.id.fp2), 1, n);
            showHint();
        }
    }

    /**
     * Set mode and update ui
     */
    void setMode(int i) 
    {
        // The mode is stored before the UI changes, because toggleSelection, onOkPressed and
        // onTouch all read it from AppSettings.
        AppSettings.instance.mode = i;
        switch (i) 
        {
            case 0:
            {
                // In modes 0 and 1 OK is always visible, with the selected background, because it
                // toggles select-all instead of acting on a selection.
                okButton.setBackgroundResource(R.color.file_selected_backg);
                okButton.setVisibility(View.VISIBLE);
                hintHelper.showHint("moveM", R.string.moveH, fileGrid);
                break;
            }
            case 1:
            {
                okButton.setBackgroundResource(R.color.file_selected_backg);
                okButton.setVisibility(View.VISIBLE);
                hintHelper.showHint("copyM", R.string.copyH, fileGrid);
                break;
            }
            case 2:
            {
                okButton.setVisibility(View.INVISIBLE);
                clearSelection();
                hintHelper.showHint("rnM", R.string.rn, fileGrid);
                break;		
            }
            case 3:
            {
                // Mode 3 keeps any existing selection and shows OK only if something is already
                // selected.
                okButton.setBackgroundResource(0);
                updateOkButton();
                hintHelper.showHint("rnmM", R.string.rnm, fileGrid);
                break;
            }
            case 4:
            {
                // clearSelection also hides OK; in mode 4 a later toggle brings it back.
                okButton.setBackgroundResource(0);
                clearSelection();
                hintHelper.showHint("delM", R.string.del, fileGrid);
                break;
            }
            case 5:
            {
                okButton.setVisibility(android.view.View.INVISIBLE);
                okButton.setBackgroundResource(0);
                clearSelection();
                hintHelper.showHint("shareM", R.string.share, fileGrid);
                break;
            }
        }
        // When no slot is active after a mode change, the slots are refreshed and the server list
        // popup opens.
        if (!AppSettings.instance.hasActive()) 
        {
            AppSettings.instance.refreshSlots();
            new ServerListPopup();
        }
    }
    void setFadeGradient(RadialGradient radialGradient) 
    {
        // Full alpha makes the panel's radial highlight visible behind the grid.
        fadePaint.setAlpha(255);
        fadePaint.setShader(radialGradient);
    }
    void setActivePanel(FolderPanel folderPanel) 
    {
        // Tiles of the previous folder are dropped before the new panel fills the grid. The fade
        // is turned off only when neither panel is inside a folder.
        listAdapter.clear();
        if (!leftPanel.isInFolder() && !rightPanel.isInFolder()) {
            fadePaint.setAlpha(0);
        }
        activePanel = folderPanel;
    }

    /**
     * Prompt for a new name
     */
    void showRenameDialog(final com.mirivo.touch.board.FileItem item) 
    {
        new NameDialog(this, item, R.string.renamefi) {
            @Override
            void onNameEntered(String newName) {
            	// A null item comes from mode 3's OK action and applies the name through
            	// renameSelected. Otherwise only the given tile's file is renamed.
            	if(item == null)
            	{
            		fileActions.renameSelected(newName);
            	}
            	else
            	{
	                fileActions.startRename(item.file, newName);
            	}
            }
        }.show();
    }

    /**
     * Let the media scanner index the given paths
     */
    public void scanFiles(List<String> localPaths)  
    {
        // Null MIME types let the scanner infer each type from the file; the completion callback
        // does nothing.
        MediaScannerConnection.scanFile(this,
        		localPaths.toArray(new String[0]),
                null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
					public void onScanCompleted(String s, Uri uri) {
                    }
                });
    }
    
    public void scanFile(String localPath) 
    {
        scanFiles(Arrays.asList(new String[] {
        		localPath
        }));
    }

    /**
     * Save settings
     */
    public void saveAll() 
    {
        // Both panels save their state before the settings are written; finish calls this before
        // it ends the process.
        leftPanel.saveState();
        rightPanel.saveState();
        AppSettings.instance.save();
    }

    /**
     * Run the action of the current mode
     */
    void onOkPressed() 
    {
        // Mode 2 has no OK action here, and setMode hides the button in that mode.
        switch (AppSettings.instance.mode) 
        {
            case 0:
            case 1:
            {
                // Each press flips allSelected and applies it, so presses alternate between
                // selecting every grid tile and clearing them.
                if (allSelected)
                {
                    allSelected = false;
                    selectAllItems();
                } 
                else 
                {
                    allSelected = true;
                    selectAllItems();
                }
                break;
            }
            case 3:
            {
                // A null item makes the rename dialog apply the name to the whole selection.
                showRenameDialog(null);
                break;
            }
            case 4:
            {
                fileActions.deleteSelection();
                break;
            }
            case 5: 
            {
                // Selections from the left panel, right panel and grid are moved into the transfer
                // list, and their flags cleared, before the share dialog opens.
                collectSelected(leftPanel.adapter);
                collectSelected(rightPanel.adapter);
                collectSelected(listAdapter);
                new ShareDialog(this).show();
                break;
            }
        }
    }

    /**
     * Clear current list selection
     */
    void clearSelection() 
    {
        // Clears all three adapters and hides OK in one step; setMode relies on this in modes 2, 4
        // and 5.
        listAdapter.deselectAll();
        leftPanel.adapter.deselectAll();
        rightPanel.adapter.deselectAll();
        okButton.setVisibility(View.INVISIBLE);
    }

    
    @Override
    public void finish() 
    {
        // A running file server is stopped before settings are saved.
        if (WifiP2pReceiver.netListener != null) {
            WifiP2pReceiver.netListener.stopIfRunning();
        }

        saveAll();
        super.finish();
        // super.finish() closes the activity and System.exit(0) then ends the process, so no
        // static field here outlives it.
        System.runFinalization();
        System.exit(0);
    }

    @Override
	public boolean handleMessage(Message message) 
    {
    	FileItem file;
    	FileConflictThread cThread;
    	
        // Runs on the main thread for every message sent through messageHandler.
        switch (message.what) 
        {
        	//inform user
        	case 11:
        	{
	            // One Toast is reused, so a new message replaces the shown text instead of
	            // queueing behind the previous one.
	            if (toast == null) 
	            {
	                toast = Toast.makeText(instance, message.obj.toString(), Toast.LENGTH_LONG);
	            } 
	            else 
	            {
	                toast.setText(message.obj.toString());
	            }
	
	            toast.show();
	            break;
        	}
        	//refresh
        	case 12:
        	{
                if (activePanel.state.current != null) {
                    activePanel.reloadFiles();
                }
                break;
        	}
        	//remove file
        	case 14:
        	{
	            file = (FileItem) message.obj;
	            
	            // Directories are removed from both panel adapters and files from the grid,
	            // matching where refreshTile and dropFile look for them.
	            if (file.isDirectory()) 
	            {
	                leftPanel.adapter.removeItem(file);
	                rightPanel.adapter.removeItem(file);
	            } 
	            else 
	            {
	                listAdapter.removeItem(file);
	            }

	            // In mode 4 OK may have to disappear once the last selected tile is gone.
	            if (AppSettings.instance.mode == 4) {
	                updateOkButton();
	            }
	            break;
        	}
        	//show dialog
        	case 15:
        	{
        	    cThread = (FileConflictThread) message.obj;
        	    cThread.showDialog();
	            break;
        	}
        }

        // Returning true for every code, unknown ones included, marks the message as handled.
        return true;
    }
    
    protected boolean isChinaModeDefault() 
    {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        if(!ActivityResultRouter.dispatch(requestCode, resultCode, data))
        {
        }
    }

    @Override
    public void onBackPressed() 
    {
        // Each press undoes one step, in this order: reopen the right panel, then the left panel,
        // then leave fullscreen, then return to the previous history entry, and only then ask
        // whether to exit.
        if(!rightPanelOpen) 
        {
            rightPanelOpen = true;
            updateRightPanel();
        } 
        else 
        {
            if(!leftPanelOpen) 
            {
                leftPanelOpen = true;
                updateLeftPanel();
            } 
            else 
            {
                if(toolView.getVisibility() == View.GONE) 
                {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    toolView.setVisibility(View.VISIBLE);
                } 
                else 
                {
                    if(AppSettings.instance.history.hasEntries()) 
                    {
                        AppSettings.instance.history.pop().reopen();
                    } 
                    else 
                    {
                    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        // The exit dialog cannot be cancelled by touching outside it; yes runs the
                        // default back handling, which closes the activity.
                        builder.setMessage(R.string.exitAsk).setCancelable(
                                false).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() 
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                FileManagerActivity.super.onBackPressed();
                            }
                        }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() 
                        {
                            @Override
                            public void onClick(DialogInterface dialog,int id) 
                            {
                                dialog.cancel();
                            }
                        });
                        
                        
                        AlertDialog alertDialog = builder.create();
                        // A dark grey background at alpha 180 of 255 lets the screen show faintly
                        // through the dialog.
                        Drawable transparent = new ColorDrawable(Color.DKGRAY);
                        transparent.setAlpha(180);
                        alertDialog.getWindow().setBackgroundDrawable(transparent);
                        alertDialog.show();
                    }
                }
            }
        }
    }
    @Override
    public void onCreate(Bundle bundle) 
    {
        super.onCreate(bundle);
        
        // The receiver, the progress messenger, the wake locks, the handler and instance are set
        // first, because code run later from here can post messages or use the activity.
        connectivityReceiver = new WifiP2pReceiver(this);
        TransferProgress.messenger = new TaskMessenger();
        wakeLocks = new WakeLockHelper(this);
        messageHandler = new Handler(this);
        instance = this;

        AppSettings.init(this);
        hintHelper = new HintPopup(this);
        storageReceiver = new StorageReceiver();

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        dateFormat = android.text.format.DateFormat.getDateFormat(this);
        moveSensitivity = getResources().getDimensionPixelSize(R.dimen.moveSens);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // The overlay wraps the whole main layout, so gestures anywhere on screen reach onGesture;
        // the gesture trail is not drawn.
        gestureOverlay = new GestureOverlayView(this);
        gestureOverlay.setGestureVisible(false);
        gestureOverlay.addView(inflater.inflate(R.layout.main, null));
        
        setContentView(gestureOverlay);
        // The toolbar is inserted at index 0 of dragLayer, above the other content.
        toolView = inflater.inflate(R.layout.toolbar, null);
        ((LinearLayout) this.findViewById(R.id.dragLayer)).addView(toolView, 0);
        workIndicator = new RotateAnimator(toolView.findViewById(R.id.work));
        workIndicator.view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
		        // A click builds a ProcessListDialog and stores it as the indicator's tag.
		        workIndicator.view.setTag(new ProcessListDialog());
            }
        });
        
        /** Hide action bar */
        ActionBar actionBar = getActionBar();
        if(actionBar != null) {
        	actionBar.hide();
        }
        
        gestureOverlay.addOnGestureListener(this);
        okButton = (ImageButton) toolView.findViewById(R.id.okM);
        okButton.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View arg0) 
            {
                onOkPressed();
            }
        });
        toolView.findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View arg0)
            {
                openOptionsMenu();
            }
        });
        
        Spinner spinner = (Spinner) toolView.findViewById(R.id.modeSp);
        // Spinner positions index modes_array and are passed to setMode unchanged, so the array
        // order must match the mode numbers used across this class.
        ArrayAdapter<CharSequence> spAdapter = ArrayAdapter.createFromResource(this, R.array.modes_array, android.R.layout.simple_spinner_item);
        spAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
        {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) 
            {
            	setMode(pos);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) 
            {
            }
        });
        
        // Every grid tile reports touches to onTouch.
        listAdapter = new FileAdapter(this, items);
        listAdapter.setTouchListener(this);
        dragHelper = new DragHandler(this);
        fileGrid = (GridView) this.findViewById(R.id.fileView);
        ShapeDrawable backgroundFiller = new ShapeDrawable(new RectShape());
        fileGrid.setBackgroundDrawable(backgroundFiller);
        gridLayoutParams = (LinearLayout.LayoutParams) fileGrid.getLayoutParams();
        // The grid's background paint doubles as the fade paint, so setFadeGradient and
        // setActivePanel change what is drawn behind the grid.
        fadePaint = backgroundFiller.getPaint();
        fileGrid.setColumnWidth(AppSettings.instance.columnWidth);
        fileGrid.setClickable(false);
        fileGrid.setFocusable(false);
        fileGrid.setAdapter(listAdapter);
        // Restores the saved mode; the spinner's listener then runs setMode with it.
        spinner.setSelection(AppSettings.instance.mode);
        okButton.setVisibility(View.INVISIBLE);
        // Panels are built after the grid and its adapter exist, and are linked to each other.
        // panelsReady is cleared so the first window focus opens them.
        leftPanel = new LeftFolderPanel(this);
        rightPanel = new RightFolderPanel(this);
        leftPanel.otherPanel = rightPanel;
        rightPanel.otherPanel = leftPanel;
        panelsReady = false;
        storageReceiver.register(this);
        connectivityReceiver.register(this);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        // The system menu is replaced by the IconMenu; returning false stops the platform menu
        // from showing. Before the panels are ready the key does nothing.
        if (panelsReady) {
            openOptionsMenu();
        }
    
        return false;
    }
    
    @Override
    protected void onDestroy()
    {
        // Undoes the register calls made at the end of onCreate.
        unregisterReceiver(storageReceiver);
        unregisterReceiver(connectivityReceiver);
        super.onDestroy();
    }
    
    /**
     * Swipes at the edges toggle the folder panels, horizontal drags over the grid resize its columns
     */
    @Override
    public void onGesture(GestureOverlayView view, MotionEvent event) 
    {
        boolean rightward;
        float newX = event.getX();
        float newY = event.getY();
        
        // A lastX of 0 is the reset marker set when a gesture starts or ends, so the first event
        // only records its position.
        if (lastX == 0) 
        {
            lastX = newX;
            lastY = newY;
        } 
        else 
        {
            if (newX < leftEdge) 
            {
                // Movement is compared per event, not from the gesture's start, because lastX is
                // updated on every event. A swipe toggles the left panel only against its state:
                // with the panel open, a leftward move gives rightward false, which differs from
                // true, so the panel closes; a rightward move on an open panel does nothing.
                if (!resizing && !swiping && Math.abs(newX - lastX) > AppSettings.instance.sensitivity) 
                {
                    rightward = newX > lastX;
                    if(leftPanelOpen != rightward) 
                    {
                    	swiping = true;
                        leftPanelOpen = !leftPanelOpen;
                        updateLeftPanel();
                    }
                }
            }
            else 
            {
                if(newX > rightEdge) 
                {
                    if(!resizing && !swiping && Math.abs(newX - lastX) > AppSettings.instance.sensitivity) 
                    {
                        // Mirror of the left zone: a rightward move closes an open right panel and
                        // a leftward one opens a closed one.
                        boolean leftward = newX < lastX;
                        if(rightPanelOpen != leftward) 
                        {
                        	swiping = true;
                            rightPanelOpen = !rightPanelOpen;
                            updateRightPanel();
                        }
                    }
                } 
                else 
                {
                    // A resize needs horizontal movement above the sensitivity while vertical
                    // movement stays below it; once resizing, edge swipes are blocked until the
                    // gesture ends.
                    if(!swiping && Math.abs(newX - lastX) > AppSettings.instance.sensitivity && Math.abs(newY - lastY) < AppSettings.instance.sensitivity) 
                    {
                        if(!resizing) 
                        {
                            // On the first resize step the grid is disabled and the adapter offset
                            // is set to the first visible position, so the same tiles stay in view
                            // while the width changes.
                            fileGrid.setEnabled(false);
                            firstVisible = fileGrid.getFirstVisiblePosition();
                            listAdapter.offset = firstVisible;
                            resizing = true;
                        }
                        // The cast comes before the division, so steps truncate toward zero. A 50
                        // px move gives (50 - 10) / 8 = 5, a 20 px move gives 1, and a 30 px move
                        // to the left gives -40 / 8 = -5.
                        resizeColumns(((int) (newX - 10 - lastX)) / 8);
                    }
                }
            }
            lastX = newX;
            lastY = newY;
        }
    }

    @Override
    public void onGestureCancelled(GestureOverlayView overlay, MotionEvent event) 
    {
        // A cancelled gesture gets the same cleanup as one that ended normally.
        onGestureEnded(overlay, event);
    }

    @Override
    public void onGestureEnded(GestureOverlayView view, MotionEvent event) 
    {
        // Resets the shared position and swipe state. After a resize, the adapter offset is
        // removed and the grid scrolled back to the position saved when resizing began.
        lastY = 0;
        lastX = 0;
        swiping = false;
        if (resizing) 
        {
            listAdapter.offset = 0;
            if (firstVisible > 0) {
                fileGrid.setSelection(firstVisible);
                // Invalidation makes the grid rebuild every tile for the new width and offset.
                listAdapter.notifyDataSetInvalidated();
            }
            resizing = false;
        }
        // Re-enabled in every case, since a resize disables the grid.
        fileGrid.setEnabled(true);
    }

    @Override
    public void onGestureStarted(GestureOverlayView view, MotionEvent event) {
        // Clearing lastX makes the first onGesture call only record a position.
        lastY = 0;
        lastX = 0;
    }
    @Override
    public void onLowMemory() 
    {
        // All three image caches are emptied to free memory before the user is told, under the
        // lock that dropFile and removePath hold.
        synchronized (listAdapter.imageCache) {
            listAdapter.imageCache.clear();
            leftPanel.adapter.imageCache.clear();
            rightPanel.adapter.imageCache.clear();
        }
        super.onLowMemory();
        showStringResource(R.string.lowMem);
    }
    @Override
    public boolean onTouch(View view, MotionEvent event)
    {
        // Only single-pointer events are consumed; multi-touch returns false and passes through.
        if (event.getPointerCount() == 1) 
        {
        	switch (event.getAction()) 
            {
	        	case MotionEvent.ACTION_DOWN:
	        	{
	                // Each press gets a new timer. If it fires before release, the tile's file is
	                // opened and the later ACTION_UP does not toggle the selection.
	                pressTask = new LongPressTimer(view) 
	                {
	                    @Override
	                    void onLongPress(View pressedButton) 
	                    {
	                        openFile(pressedButton);
	                    }
	                };
	                // Writes the same lastX and lastY fields that onGesture uses.
	                lastX = event.getX();
	                lastY = event.getY();
	                break;
	        	}

	        	case MotionEvent.ACTION_UP:
	        	{
	                pressTask.cancel();
	
	                // A tap toggles the selection only if no drag started, the long press did not
	                // fire, and the press lasted more than 30 ms.
	                if ((!(isDragging || pressTask.finished)) && ((event.getEventTime()
	                        - event.getDownTime()) > 30)) 
	                {
	                    toggleSelection(view);
	                }
	                isDragging = false;
	
	                break;
	        	}

	        	case MotionEvent.ACTION_MOVE:
	        	{
	                // A drag begins only after 200 ms down and a move beyond moveSensitivity on
	                // either axis, and only in modes 0 and 1; starting one cancels the long-press
	                // timer.
	                if ((isDragging != true)
	                        && (event.getEventTime() - event.getDownTime()) > 200
	                        && ((Math.abs(lastX - event.getX()) > moveSensitivity) 
	                                || (Math.abs(lastY	- event.getY()) > moveSensitivity)))
	                {
	                    switch (AppSettings.instance.mode) 
	                    {
	                        case 0:
	                        case 1:
	                        {
	                            pressTask.cancel();
	                            isDragging = true;
	                            dragHelper.beginDrag(view);
	                            break;
	                        }
	                    }
	                }
	                break;
	        	}

	        	case MotionEvent.ACTION_CANCEL:
	        	{
	                // Resets the drag state so the next press starts fresh.
	                pressTask.cancel();
	                isDragging = false;
	                break;
	        	}
            }
            return true;
        }

        return	false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) 
    {
        super.onWindowFocusChanged(hasFocus);
        // Views have real sizes only once the window gains focus, so edges and gradients are
        // computed here, once.
        if(hasFocus && !panelsReady) 
        {
            panelsReady = true;
            try 
            {
                // The middle zone is the grid. Example: a 200 px left panel and an 880 px grid
                // give leftEdge 200 and rightEdge 1080.
                leftEdge = gestureOverlay.findViewById(R.id.fp1).getWidth();
                rightEdge = fileGrid.getWidth() + leftEdge;
                int color = this.getResources().getColor(R.color.panelS);
                // Each panel's highlight is a radial gradient with radius equal to the grid
                // height, centred on the grid's top corner next to that panel, fading from the
                // panelS colour.
                leftPanel.highlight = new RadialGradient(0, 0,
                        fileGrid.getHeight(), color, 0, Shader.TileMode.CLAMP);
                rightPanel.highlight = new RadialGradient(
                        fileGrid.getWidth(), 0,
                        fileGrid.getHeight(), color, 0, Shader.TileMode.CLAMP);
                // The right panel is opened last exactly when its saved state says it is inside a
                // folder; otherwise the left panel is opened last.
                if(!rightPanel.state.inFolder) 
                {
                    rightPanel.open(rightPanel.state.current, false, true);
                    leftPanel.open(leftPanel.state.current, false, true);
                }
                else 
                {
                    leftPanel.open(leftPanel.state.current, false, true);
                    rightPanel.open(rightPanel.state.current, false, true);
                }
            } 
            catch (Exception e) 
            {
                // On any failure, panelsReady is cleared so the next focus gain tries again.
                panelsReady = false;
            }
        }
    }
    @Override
    public void openOptionsMenu() 
    {
        // The order of the rows added below gives the indices that onOptionSelected switches on;
        // adding, removing or reordering a row shifts them.
        IconMenu optionList = new IconMenu(toolView.findViewById(R.id.menu)) 
        {
            @Override
            protected void onItemSelected(int i) {
                onOptionSelected(i);
            }
        };
        
        optionList.addIconRowRes(R.drawable.fullscreen, R.string.fullscreen);
        optionList.addIconRowRes(R.drawable.config, R.string.config);
        optionList.addIconRowRes(R.drawable.rmd, R.string.contentShare);
        optionList.addIconRowRes(android.R.drawable.ic_menu_help, R.string.help);
        optionList.addIconRowRes(R.drawable.tfm, R.string.about);
        optionList.addIconRowRes(R.drawable.exit, R.string.exit);
        optionList.show();
    }
}
