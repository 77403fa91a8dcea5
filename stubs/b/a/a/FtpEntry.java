/*
 * Stand-in for the FTP client library (package b.a.a): one entry of a LIST reply.
 */
package b.a.a;

import java.util.Date;

public class FtpEntry
{
	public static final int FILE = 0, DIRECTORY = 1, LINK = 2;

	final String name;
	final int type;
	final long size;
	final Date modified;

	FtpEntry(String name, int type, long size, Date modified)
	{
		this.name = name;
		this.type = type;
		this.size = size;
		this.modified = modified;
	}

	/** Modification date, or null when the listing has none. */
	public Date getModifiedDate()
	{
		return modified;
	}

	public String getName()
	{
		return name;
	}

	/** 0 file, 1 directory, 2 link. */
	public int getType()
	{
		return type;
	}

	public long getSize()
	{
		return size;
	}
}
