/*
 * Manages the server and storage slots kept in AppSettings through a popup ListView that is sized
 * to the file grid and shown as soon as it is constructed. The footer button opens an add menu.
 * Both a type chosen there and the Edit button on a tapped entry go through openEntry, which picks
 * the editor dialog by type code. Choosing a storage folder instead launches the system tree
 * picker with request code 3, and onResult turns the returned URI into a slot. Dismissing the
 * popup saves the settings and refreshes both file panels.
 */
package com.mirivo.touch.base;

import com.mirivo.touch.R;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.Html;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mirivo.touch.ActivityResultRouter;
import com.mirivo.touch.AppSettings;
import com.mirivo.touch.FileManagerActivity;
import com.mirivo.touch.chord.ChordEditor;
import com.mirivo.touch.chord2.ChordSettingsDialog;
import com.mirivo.touch.drive.DriveConfig;
import com.mirivo.touch.dropbox.DropboxEditor;
import com.mirivo.touch.facebook.FacebookEditor;
import com.mirivo.touch.files.Location;
import com.mirivo.touch.files.PropertiesDialog;
import com.mirivo.touch.ftp.FtpConfigEditor;
import com.mirivo.touch.remote.ServerEditor;
import com.mirivo.touch.smb.SmbEditor;
import com.mirivo.touch.storage.SafRootDirectory;
import com.mirivo.touch.storage.StorageRoot;
import com.mirivo.touch.ui.ServerEntry;
import com.mirivo.touch.ui.ServerListAdapter;

import java.util.ArrayList;
import java.util.List;

public class ServerListPopup extends PopupWindow implements AdapterView.OnItemClickListener, ActivityResultRouter.ResultCallback 
{
    public ServerListAdapter adapter;
    private ListView list;

    /**
     * Pairs a slot type code, as understood by openEntry, with the string resource shown in the
     * add menu.
     */
    private static class AddOption
    {
    	int type;
    	int label;
    	AddOption(int t,int l)
    	{
    		type=t;
    		label=l;
    	}
    }
    
    public ServerListPopup()
    {
        this(null, null);
    }

    public ServerListPopup(Location location,final String title) 
    {
        // The width is the file grid's width less 20 px; the height wraps the list.
        super(FileManagerActivity.fileGrid.getWidth() - 20, LinearLayout.LayoutParams.WRAP_CONTENT);
        this.adapter = new ServerListAdapter(AppSettings.instance.slots);
        setFocusable(true);
        setOutsideTouchable(true);
        this.list = new ListView(FileManagerActivity.instance);
        this.list.setOnItemClickListener(this);
        View header = FileManagerActivity.inflateLayout(R.layout.serverlist_header);
        // The yellow introductory text is put at the top of the header only when AppSettings
        // reports no active slot.
        if (!AppSettings.instance.hasActive()) 
        {
        	TextView about = new TextView(FileManagerActivity.instance);
            about.setPadding(8, 8, 8, 8);
            about.setTextColor(Color.YELLOW);
            about.setAutoLinkMask(Linkify.ALL);
            about.setText(Html.fromHtml(FileManagerActivity.instance.getString(R.string.first)));
            LinearLayout layout = header.findViewById(R.id.layout);
            layout.addView(about, 0);
        }
        // The header cannot be selected and occupies list position 0, which is why onItemClick
        // subtracts one before asking the adapter.
        this.list.addHeaderView(header, this.list, false);
        final View footer = FileManagerActivity.inflateLayout(R.layout.serverlist_footer);
        final Button addServerButton = footer.findViewById(R.id.addServerB);
        this.list.addFooterView(footer, this.list, false);
        this.list.setAdapter(this.adapter);
        
        setContentView(this.list);
        addServerButton.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
                List<AddOption> options = new ArrayList<AddOption>(9);
                // The folder picker needs API 21, where OPEN_DOCUMENT_TREE first exists. The
                // driveAdd option is left out in chinaMode, and chordAddT appears only when the
                // chord setting is on. The order of additions is the order shown.
                if (Build.VERSION.SDK_INT >= 21) 
                {
                    options.add(new AddOption(8, R.string.addFolder));
                }
                options.add(new AddOption(23, R.string.dropAdd));
                if (!AppSettings.instance.chinaMode) 
                {
                    options.add(new AddOption(27, R.string.driveAdd));
                }
                options.add(new AddOption(26, R.string.faceAddT));
               	options.add(new AddOption(24, R.string.smbAddT));
                options.add(new AddOption(25, R.string.ftpAddT));
                if (AppSettings.instance.chord) 
                {
                	options.add(new AddOption(28, R.string.chordAddT));
                }
                options.add(new AddOption(21, R.string.serverAddT));
                showAddMenu(options);
            }
        });
        // When the popup is opened for a location that matches an existing slot, that slot's
        // editor opens at once with the given title.
        if (location != null) 
        {
            ServerEntry slot = AppSettings.instance.findSlot(location);
            if (slot != null) 
            {
                openEntry(location.getType(), slot,title);
            }
        }
        setBackgroundDrawable(new ColorDrawable(Color.MAGENTA));
        // Because the window is shown here, constructing the popup is enough to display it.
        showAtLocation(FileManagerActivity.fileGrid, Gravity.CENTER, 0, 0);
    }

    /**
     * Maps a type code to its editor, and a null slot means a new entry. 24 is the type that
     * SmbAddress and SmbFile report, so SMB entries reach SmbEditor.
     */
    private void openEntry(int type, ServerEntry slot,String title) 
    {
    	Dialog d = null;
    	switch(type)
    	{
    	case 25: d=new FtpConfigEditor(this, slot);break; 
    	case 28: d=new ChordEditor(this, slot);break;
    	case 29: d=new ChordSettingsDialog(this, slot);break;
    	case 27: d=new DriveConfig(this, slot);break;
    	case 24: d=new SmbEditor(this, slot);break;
    	// For type 8 without a slot no dialog is made: the tree picker starts and its answer
    	// arrives in onResult under request code 3. d therefore stays null and no title is set.
    	case 8:
            if (slot == null) 
            {
                Intent req = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
                ActivityResultRouter.startForResult(this, req, 3);
            } 
            else
            {
            	d=new PropertiesDialog(this, slot);
            }
            break;
    	case 23: d=new DropboxEditor(this, slot);break;
    	case 26: d=new FacebookEditor(this, slot);break;
    	case 21: d=new ServerEditor(this, slot);break;
		// Any type not listed gets a PropertiesDialog, the same dialog used for an existing folder
		// slot.
		default: d=new PropertiesDialog(this, slot);break;
    	}
    	// The title is applied only when a dialog was built and a title was passed; the add menu
    	// and the Edit button both pass null.
    	if (d!=null && title!=null)
    	{
    		d.setTitle(title);
    	}
    }
    

    private void showAddMenu(final List<AddOption> options) 
    {
    	String[] labels = new String[options.size()];
    	for(int x = 0;x<options.size();x++)
    	{
    		labels[x] = FileManagerActivity.instance.getResources().getString(options.get(x).label);
    	}
        AlertDialog.Builder builder = new AlertDialog.Builder(FileManagerActivity.instance);
        builder.setTitle(R.string.addNew);
        // -1 starts with nothing checked. Tapping an item closes the chooser and opens a blank
        // editor of that type. which indexes the same options list that built labels, so the two
        // stay aligned.
        builder.setSingleChoiceItems(labels,-1,
                new DialogInterface.OnClickListener() 
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) 
                    {
                    	dialog.cancel();
                    	openEntry(options.get(which).type, null,null);
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public boolean onResult(int requestCode, int resultCode, Intent intent) 
    {
        boolean handled = false;
        // Request 3 counts as handled even when intent is null; in that case nothing is added and
        // the popup stays open. resultCode is not examined.
        if (requestCode == 3) 
        {
            if (intent != null) 
            {
                StorageRoot loc = new StorageRoot(intent.getData());
                // A URI that is already registered reuses its slot instead of adding a duplicate;
                // a new slot is added to slots and saved at once.
                ServerEntry slot = AppSettings.instance.findSlot(loc);
                if (slot == null) 
                {
                    SafRootDirectory file = new SafRootDirectory(loc);
                    slot = new ServerEntry(file);
                    slot.file = file;
                    AppSettings.instance.slots.add(slot);
                    AppSettings.instance.save();
                }
                // Marks the slot checked, then dismiss saves again and refreshes both panels so
                // the folder appears.
                slot.checked = true;
                dismiss();
            }
            handled = true;
        }
        return handled;
    }

    @Override
    public void dismiss() 
    {
        // Order: unregistering first stops further results from arriving here; then the slots are
        // saved, both panels refreshed, and only then is the window closed.
        ActivityResultRouter.unregister(this);
        AppSettings.instance.save();
        FileManagerActivity.leftPanel.refresh();
        FileManagerActivity.rightPanel.refresh();
        super.dismiss();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
    {
        // Subtracts one for the header at position 0. Footer clicks never arrive here because the
        // footer cannot be selected.
        final ServerEntry entry = this.adapter.getItem(position - 1);
        AlertDialog.Builder builder = new AlertDialog.Builder(FileManagerActivity.instance);
        builder.setIcon(ServerEntry.iconFor(entry.file));
        builder.setTitle(entry.file.getName());
        builder.setNeutralButton(R.string.edit, new DialogInterface.OnClickListener() 
        {
            @Override
            public void onClick(DialogInterface dialog, int which) 
            {
                openEntry(entry.file.getType(), entry,null);
                dialog.cancel();
            }
        });
        builder.setNegativeButton(R.string.remove, new DialogInterface.OnClickListener() 
        {
            @Override
            public void onClick(DialogInterface dialog, int which) 
            {
                // The item is told it is being removed before the adapter drops it.
                entry.file.onRemoved();
                adapter.remove(entry);
                dialog.cancel();
            }
        });
        builder.show();
    }

    
}
