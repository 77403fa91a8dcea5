/*
 * A folder on an SMB share. It lists children and media previews through jcifs and builds sibling
 * and child items from path strings that keep the trailing slash jcifs uses for folders. Trees are
 * deleted by deleteRecursive and deleteChildren, which call each other. Entries of type TYPE_COMM,
 * TYPE_NAMED_PIPE, TYPE_WORKGROUP, TYPE_PRINTER or TYPE_SERVER are kept out of both listings.
 */
package com.mirivo.touch.smb;

import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbException;

import com.mirivo.touch.FileManagerActivity;
import com.mirivo.touch.files.FileItem;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

public class SmbFolder extends SmbFile 
{

    public SmbFolder(jcifs.smb.SmbFile file, FileItem parent, boolean fetchMetadata) 
    {
        super(file, parent, fetchMetadata);
        // jcifs gives folder names a trailing slash, as in docs/; dropping the last character
        // leaves docs.
        this.name = this.name.substring(0, this.name.length() - 1);
    }
    
    SmbFolder(SmbAddress address) 
    {
        // Root form: there is no jcifs entry or path yet, so getFile builds the server URL.
        super(address);
    }

    /**
     * Deletes f itself when listFiles() gives null or no entries; otherwise hands off to deleteChildren.
     */
    private static boolean deleteRecursive(jcifs.smb.SmbFile f) throws SmbException 
    {
        jcifs.smb.SmbFile[] files = f.listFiles();
        // A null listing counts as empty.
        int n=files==null?0:files.length;
        if (n==0)
        {
        	f.delete();
            return true;
        } 
        else 
        {
            return deleteChildren(f, files,n);
        }
    }

    /**
     * Repeats passes over the children. Each pass tries deleteRecursive on every entry where isDirectory()
     * is true, then lists again. It returns true once the list is empty and f is deleted, and
     * false after a pass that deleted nothing or on SmbException.
     */
    private static boolean deleteChildren(jcifs.smb.SmbFile f, jcifs.smb.SmbFile[] files,int n)
    {
        try 
        {
            do 
            {
                // Reset on every pass, so only a pass that deleted something leads to a new
                // listing and another pass.
                boolean deleted = false;
                for(int x=0;x<n;x++)
                {
                	jcifs.smb.SmbFile child = files[x];
                    if (child.isDirectory() && deleteRecursive(child)) 
                    {
                        deleted = true;
                    }
                }
                if (deleted) 
                {
                    // The listing is refreshed only after a productive pass, and n is recomputed
                    // with it because the loop reads files only up to n.
                    files = f.listFiles();
                    n=files==null?0:files.length;
                    if (n==0)
                    {
                    	f.delete();
                        return true;
                    }
                }
                if (!deleted) 
                {
                    return false;
                }
            } while (true);
        } catch (SmbException e) 
        {
            return false;
        }
    }

    public ArrayList<FileItem> listMedia() throws SmbException 
    {
        // Collects entries where isFile() is true and getType() is none of 64, 16, 2, 32 or 4. With a content
        // type, only image, audio and video count; without one, isMedia decides after a metadata
        // fetch.
        jcifs.smb.SmbFile[] files = getFile().listFiles();
        int n=files==null?0:files.length;
        // The capacity n is the largest number of media items possible.
        ArrayList<FileItem> media = new ArrayList<FileItem>(n);
        for(int i=0;i<n;i++)
        {
        	jcifs.smb.SmbFile f = files[i];
            if (f.isFile()) 
            {
                int t = f.getType();
                if (t != jcifs.smb.SmbFile.TYPE_COMM && t != jcifs.smb.SmbFile.TYPE_NAMED_PIPE && t != jcifs.smb.SmbFile.TYPE_WORKGROUP
                        && t != jcifs.smb.SmbFile.TYPE_PRINTER && t != jcifs.smb.SmbFile.TYPE_SERVER) 
                {
                    String type = f.getContentType();
                    if (type == null) 
                    {
                        SmbFile file = new SmbFile(f, this, true);
                        if (file.isMedia()) 
                        {
                            media.add(file);
                        }
                    } 
                    else if (!type.startsWith("image") && !type.startsWith("audio") && !type.startsWith("video")) 
                    {
                        continue;
                    } 
                    else 
                    {
                        media.add(new SmbFile(f, this, true));
                    }
                }
            }
        }
        int size;
        // Thins the list to at most 4 by removing items near the middle. From 7 items, index 7/2 =
        // 3 drops to 2, leaving 6; then 6/2 = 3 drops to 2, leaving 5; then 5/2 = 2 drops to 1,
        // leaving 4, and the loop stops. The first and last items are never removed.
        while (true) 
        {
            size = media.size();
            if (size <= 4) 
            {
                break;
            }
            int index = size / 2;
            if (index > 1) 
            {
                index--;
            }
            media.remove(index);
        }
        return media;
    }

    @Override
    public FileItem getChild(String name) 
    {
        jcifs.smb.SmbFile newFile;
        try 
        {
            newFile = new jcifs.smb.SmbFile(this.path.substring(0, this.path.lastIndexOf('/', this.path.length() - 2) + 1) + name + "/");
        } catch (MalformedURLException e) 
        {
            throw new IllegalArgumentException(e.getMessage());
        }
        return new SmbFolder(newFile, this.parent, false);
    }

    @Override
    public FileItem getChild(String name, boolean isFolder) 
    {
        try 
        {
            if (isFolder) 
            {
                // Children are appended to this folder's path, which already ends in '/'. A folder
                // child gets its own trailing slash, which jcifs requires for directories.
                return new SmbFolder(new jcifs.smb.SmbFile(this.path + name + "/"), this, false);
            }
            return new SmbFile(new jcifs.smb.SmbFile(this.path + name), this, false);
        } 
        catch (MalformedURLException e) 
        {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /**
     * Lists children, skipping inaccessible ones and non-folders whose getType() is 64, 16, 2, 32 or 4.
     * An item already hidden stays hidden; otherwise isHidden() sets the flag. On SmbAuthException, shows a notice and
     * returns an empty list; SmbException still propagates.
     */
    public ArrayList<FileItem> listChildren() throws SmbException 
    {
        try
        {
            jcifs.smb.SmbFile[] files = getFile().listFiles();
            int n = files==null?0:files.length;
            ArrayList<FileItem> children = new ArrayList<FileItem>(n);
        	for(int index = 0;index<n;index++)
        	{
        		jcifs.smb.SmbFile f = files[index];
                SmbFile file;
                // Directories become SmbFolder objects so their names lose the trailing slash.
                if (f.isDirectory())
                {
                    file = new SmbFolder(f, this, true);
                } 
                else 
                {
                    file = new SmbFile(f, this, true);
                }
                if (!file.isHidden()) 
                {
                    file.setHidden(f.isHidden());
                }
                if (file.isAccessible(this.address)) 
                {
                    // Folders are added without the type check.
                    if (file.isDirectory()) 
                    {
                        children.add(file);
                    } 
                    else 
                    {
                        int t = f.getType();
                        if (!(t == jcifs.smb.SmbFile.TYPE_COMM || t == jcifs.smb.SmbFile.TYPE_NAMED_PIPE || t == jcifs.smb.SmbFile.TYPE_WORKGROUP
                                || t == jcifs.smb.SmbFile.TYPE_PRINTER || t == jcifs.smb.SmbFile.TYPE_SERVER)) 
                        {
                            children.add(file);
                        }
                    }
                }
            }
            return children;
        } catch (SmbAuthException e) 
        {
            this.address.showNotice(e.toString());
            return new ArrayList<FileItem>(0);
        }
    }

    @Override
    public String getBaseName() 
    {
        // The whole folder name is the base name; no extension is split off.
        return getName();
    }

    @Override
    public void create() throws SmbException 
    {
        // For a folder, create makes a directory on the server instead of an empty file.
        getFile().mkdir();
    }

    @Override
    public boolean deleteContents() throws SmbException 
    {
        // On success the folder itself is passed to FileManagerActivity.dropFile.
        if (deleteRecursive(getFile()))
        {
        	FileManagerActivity.dropFile(this);
            return true;
        }
        return false;
    }

    public List listAll() throws SmbException 
    {
        return listChildren();
    }

    @Override
    public List<FileItem> getPreviewItems() throws SmbException 
    {
        // The preview items are the thinned media list.
        return listMedia();
    }

    @Override
    public boolean isDirectory() 
    {
        return true;
    }

}
