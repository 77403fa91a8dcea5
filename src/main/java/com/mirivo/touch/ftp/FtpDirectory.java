/*
 * Represents a remote FTP directory and implements listing, previews, creation, existence checks
 * and recursive deletion over sessions from FtpServer.connect. Each operation claims a session
 * with connect and usually sets busy to true when done, which lets connect hand the same session
 * out again. A session that is not released is replaced on the next connect. Child FtpFile and
 * FtpDirectory objects are built from listing entries, and remote paths come from chaining parents
 * up to the root.
 */
package com.mirivo.touch.ftp;

import lombok.SneakyThrows;
import b.a.a.FtpException;
import b.a.a.FtpEntry;

import com.mirivo.touch.FileManagerActivity;
import com.mirivo.touch.files.FileItem;

import java.util.ArrayList;
import java.util.List;

public class FtpDirectory extends FtpFile
{

	/**
	 * Session used by listChildren, kept so that onRemoved can disconnect it.
	 */
	private transient FtpSession session;

	public FtpDirectory(FtpEntry file, FileItem parent)
	{
		super(file, parent);
		size = -1L;
	}

	FtpDirectory(FtpServer server)
	{
		super(server);
	}

	FtpDirectory(FtpDirectory copyFrom, String name, FileItem parent)
	{
		super(copyFrom, name, parent);
	}

	@Override
	public void onRemoved()
	{
		try
		{
			session.disconnect(true);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Removes dir recursively. Subdirectories (type 1) are always descended; files (type 0) are
	 * deleted only when allContents is set; then dir itself is removed. A file that fails to
	 * delete is skipped. Each removed item is passed to FileManagerActivity.dropFile. Returns true
	 * only if dir itself was removed.
	 */
	@SneakyThrows
	private static boolean deleteTree(FtpSession connection, FtpDirectory dir, boolean allContents)
	{
		String remotePath = dir.getRemotePath();
		// Entering dir is needed only so that list() returns its contents. Deletes use full remote
		// paths, so the recursion changing the working directory does not affect later calls.
		connection.changeDirectory(remotePath);
		FtpEntry[] files = connection.list();
		int n = files == null ? 0 : files.length;
		for (int i = 0; i < n; i++)
		{
			FtpEntry file = files[i];
			int type = file.getType();
			if (type == FtpEntry.DIRECTORY)
			{
				FtpDirectory subDir = new FtpDirectory(file, dir);
				if (subDir.isAccessible(dir.server))
				{
					if (deleteTree(connection, subDir, allContents))
					{
						FileManagerActivity.dropFile(subDir);
					}
				}
			}
			else if (allContents && type == FtpEntry.FILE)
			{
				FtpFile sub = new FtpFile(file, dir);
				if (sub.isAccessible(dir.server))
				{
					try
					{
						connection.deleteFile(sub.getRemotePath());
					}
					catch (FtpException e)
					{
						continue;
					}
					FileManagerActivity.dropFile(sub);
				}
			}
		}
		try
		{
			connection.deleteDirectory(remotePath);
		}
		catch (FtpException e)
		{
			return false;
		}
		FileManagerActivity.dropFile(dir);
		return true;
	}

	@SneakyThrows
	public ArrayList<FileItem> listFilesSample()
	{
		// Waits for any running worker and any earlier sample thread of this server to finish
		// before claiming a session, then registers this thread as the sample worker.
		server.attachWorker(Thread.currentThread());
		FtpSession connection = server.connect();
		FtpEntry[] files;
		try
		{
			connection.changeDirectory(getRemotePath());
			files = connection.list();
		}
		catch (FtpException e)
		{
			connection.busy = true;
			throw e;
		}
		connection.busy = true;
		int n = files == null ? 0 : files.length;
		ArrayList<FileItem> result = new ArrayList<FileItem>(n);
		for (int i = 0; i < n; i++)
		{
			FtpEntry file = files[i];
			if (file.getType() == FtpEntry.FILE)
			{
				FtpFile item = new FtpFile(file, this);
				if (item.isMedia())
					result.add(item);
			}
		}
		// Trims the media files to at most four by repeatedly removing one near the middle, which
		// keeps the ends. For example, seven items a..g lose c, then d, then b, leaving a, e, f,
		// g.
		while (true)
		{
			int size = result.size();
			if (size <= 4)
				return result;
			int half = size / 2;
			result.remove(half > 1 ? half - 1 : half);
		}
	}

	@SneakyThrows
	public ArrayList<FileItem> listChildren()
	{
		session = server.connect();
		session.changeDirectory(getRemotePath());
		FtpEntry[] files;
		// A failing listing is retried once on a freshly claimed session, after the first is
		// disconnected; a second failure propagates.
		try
		{
			files = session.list();
		}
		catch (FtpException e)
		{
			session.disconnect(false);
			session = server.connect();
			session.changeDirectory(getRemotePath());
			files = session.list();
		}
		session.disconnect(true);
		int n = files == null ? 0 : files.length;
		ArrayList<FileItem> result = new ArrayList<FileItem>(n);
		for (int i = 0; i < n; i++)
		{
			FileItem item;
			FtpEntry file = files[i];
			int type = file.getType();
			if (type == FtpEntry.DIRECTORY)
			{
				item = new FtpDirectory(file, this);
			}
			else if (type == FtpEntry.FILE)
			{
				item = new FtpFile(file, this);
			}
			else
			{
				// Entries that are neither directories nor plain files are skipped.
				item = null;
			}
			if (item != null && item.isAccessible(server))
			{
				result.add(item);
			}
		}
		return result;
	}

	@Override
	public String getBaseName()
	{
		return name;
	}

	@SneakyThrows
	@Override
	public void create() throws FtpException
	{
		FtpSession connection = server.connect();
		try
		{
			connection.createDirectory(getRemotePath());
		}
		catch (FtpException e)
		{
			connection.busy = true;
			throw e;
		}
		connection.busy = true;
	}

	@Override
	public FileItem getChild(String name)
	{
		// Returns a sibling, not a child: the new directory shares this one's parent and copies
		// its modified time and size.
		return new FtpDirectory(this, name, parent);
	}

	@Override
	public FileItem getChild(String name, boolean folder)
	{
		// Unlike the one-argument form, this builds the new item inside this directory.
		return folder ? new FtpDirectory(this, name, this) : new FtpFile(this, name, this);
	}

	@Override
	public List getPreviewItems()
	{
		return listFilesSample();
	}

	public List getChildren()
	{
		return listChildren();
	}

	@SneakyThrows
	@Override
	public boolean exists()
	{
		FtpSession connection = server.connect();
		try
		{
			// The directory counts as existing exactly when the server accepts changing into it.
			connection.changeDirectory(getRemotePath());
		}
		catch (FtpException e)
		{
			connection.busy = true;
			return false;
		}
		connection.busy = true;
		return true;
	}

	@Override
	public boolean deleteContents()
	{
		FtpSession connection = server.connect();
		// With allContents false no file is deleted, so any directory that still holds files fails
		// to be removed and the result is false.
		boolean success = deleteTree(connection, this, false);
		connection.busy = true;
		if (success)
			FileManagerActivity.dropFile(this);
		return success;
	}

	@Override
	public boolean isDirectory()
	{
		return true;
	}

	@Override
	public boolean delete()
	{
		FtpSession connection = server.connect();
		// Deletes files as well as subdirectories, then this directory itself.
		boolean success = deleteTree(connection, this, true);
		connection.busy = true;
		return success;
	}

}
