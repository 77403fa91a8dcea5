/*
 * Top-level entry that lists one ChordHostFolder per address in WifiP2pReceiver.peerAddresses. It
 * uses its own ChordEntryFactory, whose title serves as the displayed name. getChild and moveTo
 * only change that title. delete removes the entry from the app settings and the file manager and
 * does not touch any host.
 */
package com.mirivo.touch.chord2;

import com.mirivo.touch.R;
import com.mirivo.touch.AppSettings;
import com.mirivo.touch.FileManagerActivity;
import com.mirivo.touch.WifiP2pReceiver;
import com.mirivo.touch.files.FileItem;

import java.util.ArrayList;
import java.util.List;

public class WifiDirectRoot extends ChordDirectory {
    public WifiDirectRoot() {
        super(new ChordEntryFactory(R.string.wifiDirect));
    }

    @Override
    public ArrayList<FileItem> fetchChildren() {
        return null;
    }

    @Override
    public FileItem getChild(String name) {
        // Stores the name as title and returns this same object, so no new item is built.
        server.title = name;
        return this;
    }

    @Override
    public boolean moveTo(FileItem target, boolean isMove) {
        // No files move; only the title changes, and the call returns true.
        server.title = target.getName();
        return true;
    }

    @Override
    public ArrayList<FileItem> loadChildren() {
        ArrayList<FileItem> items=new ArrayList<>(WifiP2pReceiver.peerAddresses.size());
        for(String host:WifiP2pReceiver.peerAddresses)
        {
            try {
                // ChordHostFolder handles a ConnectException itself, so such a peer is still
                // listed with the no-shared name. Any other failure removes the address and skips
                // it.
                items.add(new ChordHostFolder(this, host));
            } catch (Exception e) {
                WifiP2pReceiver.peerAddresses.remove(host);
                e.printStackTrace();
            }
        }
        // With no peers, or with every peer failing, the noDirect message shows and an empty list
        // is returned.
        if(items.isEmpty())
            FileManagerActivity.showStringResource(R.string.noDirect);
        return items;
    }

    @Override
    public String getBaseName() {
        return getName();
    }

    @Override
    public void create() {
        throw new UnsupportedOperationException(FileManagerActivity.instance.getString(R.string.rootFolder));
    }

    @Override
    public List getPreviewItems() {
        return fetchChildren();
    }

    @Override
    public List listChildren() {
        return loadChildren();
    }
    @Override
    public boolean exists()
    {
        return false;
    }
    
    @Override
    public String getName() {
        return server.title;
    }

    @Override
    public boolean delete() {
        AppSettings.instance.removeSlot(this);
        FileManagerActivity.dropFile(this);
        return true;
    }
}
