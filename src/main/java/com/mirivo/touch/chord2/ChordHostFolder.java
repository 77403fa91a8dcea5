/*
 * Top folder for one peer host. Its path holds the host address and getHost returns that path, so
 * every child it lists names this folder as its host. The constructor fetches the display title
 * from the host. On a ConnectException it shows a no-shared message and clears the path, and
 * loadChildren then throws that message. Other constructor failures propagate to the caller.
 */
package com.mirivo.touch.chord2;

import com.mirivo.touch.R;
import com.mirivo.touch.FileManagerActivity;
import com.mirivo.touch.files.FileItem;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

public class ChordHostFolder extends ChordDirectory {

    ChordHostFolder(FileItem parent, String host) throws Exception {
        super(parent, host, null);
        try {
            name = server.fetchTitle(getHost());
        } catch (ConnectException e) {
            name = FileManagerActivity.instance.getString(R.string.noShared);
            path="";
        }
    }

    @Override
    public ArrayList<FileItem> fetchChildren() {
        return null;
    }

    @Override
    public String getHost()
    {
        return path;
    }

    @Override
    public ArrayList<FileItem> loadChildren() throws Exception {
        // An empty path means the title fetch failed, and the exception text is the message set in
        // the constructor.
        if(path.length()==0)
            throw new Exception(name);
        // Lists the host's "/" and passes this folder as the host for each entry.
        return loadChildrenFrom("/",this);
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
    public boolean equals(Object o) {
        // Two host folders are equal when their host paths match.
        return o instanceof ChordHostFolder? ((ChordHostFolder)o).path.equals(path) : false;
    }

    @Override
    public List getPreviewItems() {
        return fetchChildren();
    }

    @Override
    public List listChildren() throws Exception {
        return loadChildren();
    }
}
