package com.mirivo.touch.smb;

import c.d.bb;
import c.d.bc;
import c.d.v;

import com.mirivo.touch.FileManagerActivity;
import com.mirivo.touch.files.FileItem;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

public class SmbFolder extends SmbFile 
{

    public SmbFolder(bc file, FileItem parent, boolean b) 
    {
        super(file, parent, b);
        // Drops the last character of the name; folder paths built by getChild(name, true) end in
        // "/".
        this.name = this.name.substring(0, this.name.length() - 1);
    }
    
    SmbFolder(SmbAddress l) 
    {
        super(l);
    }

    /**
     * Deletes f itself when x() gives null or no entries; otherwise hands off to deleteChildren.
     */
    private static boolean deleteRecursive(bc f) throws bb 
    {
        bc[] files = f.x();
        int n=files==null?0:files.length;
        if (n==0)
        {
        	f.B();
            return true;
        } 
        else 
        {
            return deleteChildren(f, files,n);
        }
    }

    /**
     * Repeats passes over the children. Each pass tries deleteRecursive on every entry where t()
     * is true, then lists again. It returns true once the list is empty and f is deleted, and
     * false after a pass that deleted nothing or on bb.
     */
    private static boolean deleteChildren(bc f, bc[] files,int n)
    {
        try 
        {
            do 
            {
                boolean deleted = false;
                for(int x=0;x<n;x++)
                {
                	bc child = files[x];
                    if (child.t() && deleteRecursive(child)) 
                    {
                        deleted = true;
                    }
                }
                if (deleted) 
                {
                    files = f.x();
                    n=files==null?0:files.length;
                    if (n==0)
                    {
                    	f.B();
                        return true;
                    }
                }
                if (!deleted) 
                {
                    return false;
                }
            } while (true);
        } catch (bb e) 
        {
            return false;
        }
    }

    public ArrayList<FileItem> listMedia() throws bb 
    {
        // Collects entries where u() is true and p() is none of 64, 16, 2, 32 or 4. With a content
        // type, only image, audio and video count; without one, isMedia decides after a metadata
        // fetch.
        bc[] files = getFile().x();
        int n=files==null?0:files.length;
        ArrayList<FileItem> media = new ArrayList<FileItem>(n);
        for(int i=0;i<n;i++)
        {
        	bc f = files[i];
            if (f.u()) 
            {
                int t = f.p();
                if (t != 64 && t != 16 && t != 2 && t != 32 && t != 4) 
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
        // Then removes middle items until at most four remain. For example, with 7 items it
        // removes index 2, then 2, then 1, keeping the original items 0, 4, 5 and 6.
        int size;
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
        bc newFile;
        try 
        {
            newFile = new bc(this.path.replace(getSafeName(), name));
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
                // Folder children get a trailing "/" on the path; files do not.
                return new SmbFolder(new bc(this.path + name + "/"), this, false);
            }
            return new SmbFile(new bc(this.path + name), this, false);
        } 
        catch (MalformedURLException e) 
        {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /**
     * Lists children, skipping inaccessible ones and non-folders whose p() is 64, 16, 2, 32 or 4.
     * An item already hidden stays hidden; otherwise v() sets the flag. On v, shows a notice and
     * returns an empty list; bb still propagates.
     */
    public ArrayList<FileItem> listChildren() throws bb 
    {
        try
        {
            bc[] files = getFile().x();
            int n = files==null?0:files.length;
            ArrayList<FileItem> children = new ArrayList<FileItem>(n);
        	for(int index = 0;index<n;index++)
        	{
        		bc f = files[index];
                SmbFile file;
                if (f.t())
                {
                    file = new SmbFolder(f, this, true);
                } 
                else 
                {
                    file = new SmbFile(f, this, true);
                }
                if (!file.isHidden()) 
                {
                    file.setHidden(f.v());
                }
                if (file.isAccessible(this.address)) 
                {
                    if (file.isDirectory()) 
                    {
                        children.add(file);
                    } 
                    else 
                    {
                        int t = f.p();
                        if (!(t == 64 || t == 16 || t == 2 || t == 32 || t == 4)) 
                        {
                            children.add(file);
                        }
                    }
                }
            }
            return children;
        } catch (v e) 
        {
            this.address.showNotice(e.toString());
            return new ArrayList<FileItem>(0);
        }
    }

    @Override
    public String getBaseName() 
    {
        return getName();
    }

    @Override
    public void create() throws bb 
    {
        getFile().E();
    }

    @Override
    public boolean deleteContents() throws bb 
    {
        // On success the folder itself is passed to FileManagerActivity.addFile.
        if (deleteRecursive(getFile()))
        {
        	FileManagerActivity.addFile(this);
            return true;
        }
        return false;
    }

    @Override
    public List listAll() throws bb 
    {
        return listChildren();
    }

    @Override
    public List list2() throws bb 
    {
        return listMedia();
    }

    @Override
    public boolean isDirectory() 
    {
        return true;
    }

}
