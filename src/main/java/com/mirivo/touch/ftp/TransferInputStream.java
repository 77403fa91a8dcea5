/*
 * Wraps the data stream of an FTP download so that closing it also finishes the transfer on the
 * control connection. All other calls pass straight to the wrapped stream.
 */
package com.mirivo.touch.ftp;

import java.io.IOException;
import java.io.InputStream;

public class TransferInputStream extends InputStream
{
	private InputStream source;
	private FtpSession session;

	TransferInputStream(InputStream source, FtpSession connection)
	{
		this.source = source;
		this.session = connection;
	}

	@Override
	public int available() throws IOException
	{
		return source.available();
	}

	@Override
	public void close() throws IOException
	{
		// On success the session is released for reuse by FtpServer.connect. On any failure it is
		// disconnected, with disconnect errors ignored, and the error is rethrown as an
		// IOException.
		source.close();
		try
		{
			session.completeRetrieve();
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
	public void mark(int readlimit)
	{
		source.mark(readlimit);
	}

	@Override
	public boolean markSupported()
	{
		return source.markSupported();
	}

	@Override
	public int read() throws IOException
	{
		return source.read();
	}

	@Override
	public int read(byte[] b) throws IOException
	{
		return source.read(b);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		return source.read(b, off, len);
	}

	@Override
	public synchronized void reset() throws IOException
	{
		source.reset();
	}

	@Override
	public long skip(long n) throws IOException
	{
		return source.skip(n);
	}
}
