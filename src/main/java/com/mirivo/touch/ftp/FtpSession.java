package com.mirivo.touch.ftp;

import lombok.SneakyThrows;
import b.a.a.i;
import b.a.a.k;
import b.a.a.n;

import java.io.IOException;
import java.net.Socket;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

class FtpSession extends b.a.a.b_2
{

	/**
	 * True while the session is idle and FtpServer.connect may hand it out again; connect clears
	 * it.
	 */
	boolean busy = false;

	/**
	 * Data connection of the transfer in progress, closed by completeStore or completeRetrieve.
	 */
	Socket dataSocket;

	/**
	 * Opens a binary upload of the given remote file, optionally restarting at an offset.
	 * The transfer is completed when the returned stream is closed.
	 * @param remote  The remote file path.
	 * @param resumeOffset  The offset sent with REST.
	 */
	public TransferOutputStream store(String remote, long resumeOffset) throws b.a.a.g, i, k, IOException
	{
		k.a("TYPE I");
		n rep = k.b();
		k();
		if (!rep.b())
			throw new i(rep);

		b.a.a.f dtpf = j();
		// REST is sent for any positive offset, and also at offset 0 when c is set.
		if (c || resumeOffset > 0L)
		{
			try
			{
				// Ask for restart.
				k.a("REST " + resumeOffset);
				n r = k.b();
				k();
				// 501/502 (REST not understood) is tolerated only when starting at offset 0.
				if (r.a() != 350 && ((r.a() != 501 && r.a() != 502) || resumeOffset > 0L))
					throw new i(r);
			}
			catch (Throwable t)
			{
				// dtpf.b() also runs when REST fails, not only after the data socket is obtained.
				dtpf.b();
				throw t;
			}
		}

		// The STOR reply is not read here. completeStore reads it (150 or 125) after the data has
		// been sent.
		k.a("STOR " + remote);
		try
		{
			dataSocket = dtpf.a();
		}
		finally
		{
			dtpf.b();
		}
		synchronized (j)
		{
			this.e = true;
			h = false;
			i = false;
		}
		g = dataSocket.getOutputStream();
		// DeflaterOutputStream writes its final block on close, which completeStore does before
		// closing the socket.
		if (d)
			g = new DeflaterOutputStream(g);
		return new TransferOutputStream(g, this);

	}

	/**
	 * Closes a store stream and completes transfer
	 * @throws i
	 */
	@SneakyThrows
	protected void completeStore() throws i
	{
		// The data stream and socket are closed first, with close errors ignored. Then the
		// preliminary 150/125 reply and the final 226 reply are read; any other code throws. When
		// i is set, one further reply is read and discarded.
		if (g != null)
		{
			try
			{
				g.close();
			}
			catch (Throwable t)
			{
			}
		}
		try
		{
			dataSocket.close();
		}
		catch (Throwable t)
		{
		}
		g = null;
		synchronized (j)
		{
			this.e = false;
			h = false;
		}
		n rep = k.b();
		k();
		if (rep.a() != 150 && rep.a() != 125)
			throw new i(rep);
		rep = k.b();
		if (rep.a() != 226)
			throw new i(rep);

		if (i)
		{
			k.b();
			i = false;
		}
	}

	/**
	 * Opens a binary download of the given remote file, optionally restarting at an offset.
	 * The transfer is completed when the returned stream is closed.
	 * @param remote
	 * @param resumeOffset
	 */
	public TransferInputStream retrieve(String remote, long resumeOffset)
	{
		// All checked exceptions leave through sneakyThrow, so they reach callers undeclared.
		try
		{
			k.a("TYPE I");
			n rep = k.b();
			k();
			if (!rep.b())
				throw new i(rep);

			b.a.a.f dtpf = j();
			if (c || resumeOffset > 0L)
			{
				try
				{
					// Ask for restart.
					k.a("REST " + resumeOffset);
					n r = k.b();
					k();
					// 501/502 (REST not understood) is tolerated only when starting at offset 0.
					if (r.a() != 350 && ((r.a() != 501 && r.a() != 502) || resumeOffset > 0L))
						throw new i(r);
				}
				catch (Throwable t)
				{
					dtpf.b();
					throw t;
				}
			}
			// The RETR reply is read later, in completeRetrieve.
			k.a("RETR " + remote);
			try
			{
				dataSocket = dtpf.a();
			}
			finally
			{
				dtpf.b();
			}
			synchronized (j)
			{
				this.e = true;
				h = false;
				i = false;
			}
			f = dataSocket.getInputStream();
			if (d)
				f = new InflaterInputStream(f);
			return new TransferInputStream(f, this);
		}
		catch (Throwable t)
		{
			throw sneakyThrow(t);
		}
	}

	/**
	 * Closes a retrieve stream and completes transfer
	 * @throws i
	 */
	@SneakyThrows
	protected void completeRetrieve() throws i
	{
		// Same close order and reply sequence as completeStore.
		if (f != null)
		{
			try
			{
				f.close();
			}
			catch (Throwable t)
			{
			}
		}
		try
		{
			dataSocket.close();
		}
		catch (Throwable t)
		{
		}
		f = null;
		synchronized (j)
		{
			this.e = false;
			h = false;
		}
		n rep = k.b();
		k();
		if (rep.a() != 150 && rep.a() != 125)
			throw new i(rep);
		rep = k.b();
		if (rep.a() != 226)
			throw new i(rep);

		if (i)
		{
			k.b();
			i = false;
		}
	}

	// Rethrows any exception, checked or not, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// Declared to return RuntimeException so callers can write "throw sneakyThrow(t)" and the
		// compiler treats that path as ending.
		throw (T) thrown;
	}

}
