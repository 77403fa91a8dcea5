/*
 * Represents a remote file on an FtpServer, with name, size and modified time taken from a listing
 * entry or copied from another item. Each operation claims a session through server.connect.
 * Opened streams release the session when they are closed; other calls set busy themselves.
 */
package com.mirivo.touch.ftp;

import lombok.SneakyThrows;
import b.a.a.FtpDataTransferException;
import b.a.a.FtpException;
import b.a.a.FtpEntry;

import com.mirivo.touch.files.FileInput;
import com.mirivo.touch.files.FileItem;
import com.mirivo.touch.files.FileOutput;
import com.mirivo.touch.files.Location;
import com.mirivo.touch.io.TransferProgress;

import java.io.IOException;
import java.util.Date;

public class FtpFile extends FileItem
{

	public FtpServer server;

	public FtpFile(FtpEntry file, FileItem parent)
	{
		super(parent);
		this.server = (FtpServer)parent.getLocation();
		this.name = file.getName();
		Date t = file.getModifiedDate();
		// Left unchanged when the listing gives no date.
		if (t != null)
			modified = t.getTime();
		size = file.getSize();
	}

	FtpFile(FtpServer server)
	{
		super(null);
		this.server = server;
	}

	FtpFile(FtpFile copyFrom, String name, FileItem parent)
	{
		super(parent);
		this.server = (FtpServer)parent.getLocation();
		this.name = name;
		this.modified = copyFrom.modified;
		this.size = copyFrom.size;
	}

	@Override
	public FileItem getChild(String name)
	{
		return new FtpFile(this, name, parent);
	}

	@Override
	public FileInput openInput(TransferProgress progress)
	{
		FtpSession session = server.connect();
		// Closing the returned stream completes the RETR and releases the session.
		return new FileInput(session.retrieve(getRemotePath(), offset), size);
	}

	@Override
	public FileOutput openOutput(long offset) throws b.a.a.FtpIllegalReplyException, FtpException, FtpDataTransferException, IOException
	{
		FtpSession session = server.connect();
		// Resumes at the item's stored offset; the argument is not used.
		return new FileOutput(session.store(getRemotePath(), this.offset));
	}

	public String getRemotePath()
	{
		// Built by walking up the parents to the FtpRoot, which returns the server's path. With
		// path "/pub" and a folder "docs", a file "a.txt" maps to "/pub/docs/a.txt".
		return ((FtpDirectory)parent).getRemotePath() + "/" + name;
	}

	@SneakyThrows
	@Override
	public boolean moveTo(FileItem target, boolean copyOnly)
	{
		if (copyOnly)
		{
			// Copying on the server is not supported, so copy requests report failure.
			return false;
		}
		FtpSession session = server.connect();
		String targetPath = ((FtpFile)target).getRemotePath();
		try
		{
			session.rename(getRemotePath(), targetPath);
		}
		catch (FtpException e)
		{
			session.busy = true;
			return false;
		}
		session.busy = true;
		this.name = target.getName();
		return true;
	}

	@SneakyThrows
	@Override
	public boolean exists()
	{
		FtpSession session = server.connect();
		try
		{
			// A successful SIZE reply also refreshes the stored size.
			size = session.fileSize(getRemotePath());
		}
		catch (FtpException e)
		{
			session.disconnect(true);
			return false;
		}
		session.busy = true;
		return true;
	}

	@Override
	public int getType()
	{
		return 25;
	}

	@SneakyThrows
	@Override
	public boolean delete()
	{
		FtpSession session = server.connect();
		// A failed delete propagates from here before super.delete runs.
		session.deleteFile(getRemotePath());
		session.busy = true;
		return super.delete();
	}

	@Override
	public String getSafeName()
	{
		return name;
	}

	@Override
	public Location getLocation()
	{
		return server;
	}
}
