/*
 * Wraps the data stream of an FTP upload so that closing it finishes the STOR and then releases or
 * drops the session; writes and flushes pass straight through.
 */
package com.mirivo.touch.ftp;

import java.io.IOException;
import java.io.OutputStream;

public class TransferOutputStream extends OutputStream
{
	private OutputStream target;

	FtpSession session;

	TransferOutputStream(OutputStream target, FtpSession connection)
	{
		this.target = target;
		this.session = connection;
	}

	@Override
	public void close() throws IOException
	{
		// Closing the target first ends the upload data. A failed completion disconnects the
		// session rather than leaving it for reuse.
		target.close();
		try
		{
			session.completeStore();
			session.busy = true;
		}
		catch (Exception e)
		{
			try
			{
				session.disconnect(false);
			}
			catch (Exception x)
			{
			}
			throw new IOException(e.toString());
		}
	}

	@Override
	public void flush() throws IOException
	{
		target.flush();
	}

	@Override
	public void write(int b) throws IOException
	{
		target.write(b);
	}

	@Override
	public void write(byte[] b) throws IOException
	{
		target.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		target.write(b, off, len);
	}
}
