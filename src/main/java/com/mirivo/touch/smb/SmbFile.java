/*
 * A file on an SMB share. It wraps a jcifs SmbFile and keeps the file's URL in path, so the jcifs
 * object can be rebuilt lazily. The public constructor takes an already listed jcifs entry and a
 * parent whose Location must be an SmbAddress. The package constructor makes an item with no path,
 * for which getFile builds the server root URL. Operations go through getFile and pass checked
 * exceptions on as unchecked throws through sneakyThrow.
 */
package com.mirivo.touch.smb;

import jcifs.smb.SmbException;

import com.mirivo.touch.files.FileInput;
import com.mirivo.touch.files.FileItem;
import com.mirivo.touch.files.FileOutput;
import com.mirivo.touch.files.Location;
import com.mirivo.touch.io.TransferProgress;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

public class SmbFile  extends FileItem 
{
	public SmbAddress address;
	
    /**
     * Being transient, a restored copy may lack it; getFile then rebuilds it from path.
     */
    private transient jcifs.smb.SmbFile file;
    String path;
    boolean readOnly = false;

    public SmbFile(jcifs.smb.SmbFile file, FileItem parent,boolean fetchMetadata) 
    {
        super(parent);
        this.file = file;
        this.path = file.getPath();
        // Throws ClassCastException if the parent's location is not an SmbAddress.
        this.address = (SmbAddress) parent.getLocation();
        this.name = this.file.getName();
        // Without metadata, size, modified and readOnly keep their defaults. If the fetch throws
        // SmbException, size and modified become -1 and readOnly keeps its current value.
        if (fetchMetadata)
        {
            try {
                this.size = this.file.length();
                this.modified = this.file.lastModified();
                this.readOnly = !this.file.canWrite();
            } catch (SmbException e) {
                this.modified = -1;
                this.size = -1;
            }
        }
    }
    
    SmbFile(SmbAddress address) 
    {
        super(null);
        this.address = address;
    }

    public jcifs.smb.SmbFile getFile() 
    {
        // When path is null, as after the address-only constructor, toFile falls back to buildUrl,
        // which is the server root.
        if (this.file == null) 
        {
            this.file = this.address.toFile(this.path);
        }
        return this.file;
    }

    @Override
    public FileItem getChild(String name) 
    {
        jcifs.smb.SmbFile file;
        try 
        {
            // Makes a sibling: swaps the last segment of the path for name and keeps the same parent.
            file = new jcifs.smb.SmbFile(this.path.substring(0, this.path.lastIndexOf('/') + 1) + name);
        } 
        catch (MalformedURLException e) 
        {
            throw new IllegalArgumentException(e.getMessage());
        }
        return new SmbFile(file, this.parent, false);
    }

    @Override
    public FileInput openInput(TransferProgress progress) 
    {
        try
        {
            InputStream is = getFile().getInputStream();
            // To resume, offset bytes are skipped, and the call fails if the stream skips fewer;
            // the size passed on is still the whole file length.
            if (offset > 0 && is.skip(offset) != offset)
                throw new UnsupportedOperationException("Resume not supported on " + getLocation().title);
            return new FileInput(is, this.size);
        }
        catch (IOException e)
        {
            throw sneakyThrow(e);
        }
    }
    
    @Override
    public FileOutput openOutput(long append) throws IOException
    {
        return new FileOutput(getFile().getOutputStream());
    }

    @Override
    public Location getLocation() 
    {
        return this.address;
    }

    @Override
    public boolean moveTo(FileItem dest, boolean replace) 
    {
        try 
        {
            // dest must be an SmbFile; otherwise the cast fails and that exception is rethrown.
            jcifs.smb.SmbFile destFile = new jcifs.smb.SmbFile(((SmbFile) dest).path);
            if (replace) 
            {
                getFile().copyTo(destFile);
            } 
            else 
            {
            	getFile().renameTo(destFile);
            }
            // Afterwards this object points at the destination, since file, path and name all
            // follow dest.
            this.file = destFile;
            this.path = destFile.getPath();
            this.name = dest.getName();
            return true;
        } 
        catch (Throwable t) 
        {
            throw sneakyThrow(t);
        }
    }

    @Override
    public int getType() 
    {
        return 24;
    }

    @Override
    public boolean isReadOnly() 
    {
        return this.readOnly;
    }

    @Override
    public void create() throws SmbException 
    {
        getFile().createNewFile();
    }

    @Override
    public boolean exists() 
    {
        try
        {
            return getFile().exists();
        }
        catch (SmbException e)
        {
            throw sneakyThrow(e);
        }
    }

    @Override
    public boolean delete() 
    {
        try
        {
            getFile().delete();
        }
        catch (SmbException e)
        {
            throw sneakyThrow(e);
        }
        // The base class's delete runs only after the remote delete has succeeded.
        return super.delete();
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T 
    {
        // The cast is unchecked and erased, so the original exception object is thrown unchanged.
        // The declared return type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }

}
