/*
 * The top directory of a configured FTP server slot. Its remote path is the server's base path and
 * its name is the server's title, so renaming only changes the title. Deleting removes the slot
 * from settings and does not touch anything on the server.
 */
package com.mirivo.touch.ftp;

import com.mirivo.touch.R;
import com.mirivo.touch.AppSettings;
import com.mirivo.touch.FileManagerActivity;
import com.mirivo.touch.files.FileItem;

import java.util.ArrayList;
import java.util.List;

public class FtpRoot extends FtpDirectory
{

	public FtpRoot(FtpServer location)
	{
		super(location);
	}

	@Override
	public ArrayList<FileItem> listFilesSample()
	{
		// Returns null, not an empty list, so callers of getPreviewItems must handle null.
		return null;
	}

	@Override
	public FileItem getChild(String name)
	{
		server.title = name;
		return this;
	}

	@Override
	public String getRemotePath()
	{
		return server.path;
	}

	@Override
	public boolean moveTo(FileItem target, boolean copyOnly)
	{
		server.title = target.name;
		return true;
	}

	@Override
	public void create()
	{
		throw new UnsupportedOperationException(FileManagerActivity.instance.getString(R.string.rootFolder));
	}

	@Override
	public List getPreviewItems()
	{
		return listFilesSample();
	}

	@Override
	public boolean exists()
	{
		// Reports false without contacting the server.
		return false;
	}

	@Override
	public String getName()
	{
		return server.title;
	}

	@Override
	public boolean delete()
	{
		AppSettings.instance.removeSlot(this);
		FileManagerActivity.dropFile(this);
		return true;
	}
}
