package com.mirivo.touch.ftp;

import lombok.SneakyThrows;
import b.a.a.FtpDataTransferException;
import b.a.a.FtpException;
import b.a.a.FtpReply;

import java.io.IOException;
import java.net.Socket;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

class FtpSession extends b.a.a.FtpClient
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
	public TransferOutputStream store(String remote, long resumeOffset) throws b.a.a.FtpIllegalReplyException, FtpException, FtpDataTransferException, IOException
	{
		channel.sendCommand("TYPE I");
		FtpReply rep = channel.readReply();
		touch();
		if (!rep.isSuccess())
			throw new FtpException(rep);

		b.a.a.FtpDataConnection dataConnection = openDataConnection();
		// REST is sent for any positive offset, and also at offset 0 when restStream is set.
		if (restStream || resumeOffset > 0L)
		{
			try
			{
				// Ask for restart.
				channel.sendCommand("REST " + resumeOffset);
				FtpReply r = channel.readReply();
				touch();
				// 501/502 (REST not understood) is tolerated only when starting at offset 0.
				if (r.getCode() != 350 && ((r.getCode() != 501 && r.getCode() != 502) || resumeOffset > 0L))
					throw new FtpException(r);
			}
			catch (Throwable t)
			{
				// The data connection is also released when REST fails, not only after its socket is taken.
				dataConnection.release();
				throw t;
			}
		}

		// The STOR reply is not read here. completeStore reads it (150 or 125) after the data has
		// been sent.
		channel.sendCommand("STOR " + remote);
		try
		{
			dataSocket = dataConnection.getSocket();
		}
		finally
		{
			dataConnection.release();
		}
		synchronized (transferLock)
		{
			this.transferring = true;
			aborted = false;
			abortReplyPending = false;
		}
		dataOutput = dataSocket.getOutputStream();
		// DeflaterOutputStream writes its final block on close, which completeStore does before
		// closing the socket.
		if (compressed)
			dataOutput = new DeflaterOutputStream(dataOutput);
		return new TransferOutputStream(dataOutput, this);

	}

	/**
	 * Closes a store stream and completes transfer
	 * @throws FtpException
	 */
	@SneakyThrows
	protected void completeStore() throws FtpException
	{
		// The data stream and socket are closed first, with close errors ignored. Then the
		// preliminary 150/125 reply and the final 226 reply are read; any other code throws. When
		// abortReplyPending is set, one further reply is read and discarded.
		if (dataOutput != null)
		{
			try
			{
				dataOutput.close();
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
		dataOutput = null;
		synchronized (transferLock)
		{
			this.transferring = false;
			aborted = false;
		}
		FtpReply rep = channel.readReply();
		touch();
		if (rep.getCode() != 150 && rep.getCode() != 125)
			throw new FtpException(rep);
		rep = channel.readReply();
		if (rep.getCode() != 226)
			throw new FtpException(rep);

		if (abortReplyPending)
		{
			channel.readReply();
			abortReplyPending = false;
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
			channel.sendCommand("TYPE I");
			FtpReply rep = channel.readReply();
			touch();
			if (!rep.isSuccess())
				throw new FtpException(rep);

			b.a.a.FtpDataConnection dataConnection = openDataConnection();
			if (restStream || resumeOffset > 0L)
			{
				try
				{
					// Ask for restart.
					channel.sendCommand("REST " + resumeOffset);
					FtpReply r = channel.readReply();
					touch();
					// 501/502 (REST not understood) is tolerated only when starting at offset 0.
					if (r.getCode() != 350 && ((r.getCode() != 501 && r.getCode() != 502) || resumeOffset > 0L))
						throw new FtpException(r);
				}
				catch (Throwable t)
				{
					dataConnection.release();
					throw t;
				}
			}
			// The RETR reply is read later, in completeRetrieve.
			channel.sendCommand("RETR " + remote);
			try
			{
				dataSocket = dataConnection.getSocket();
			}
			finally
			{
				dataConnection.release();
			}
			synchronized (transferLock)
			{
				this.transferring = true;
				aborted = false;
				abortReplyPending = false;
			}
			dataInput = dataSocket.getInputStream();
			if (compressed)
				dataInput = new InflaterInputStream(dataInput);
			return new TransferInputStream(dataInput, this);
		}
		catch (Throwable t)
		{
			throw sneakyThrow(t);
		}
	}

	/**
	 * Closes a retrieve stream and completes transfer
	 * @throws FtpException
	 */
	@SneakyThrows
	protected void completeRetrieve() throws FtpException
	{
		// Same close order and reply sequence as completeStore.
		if (dataInput != null)
		{
			try
			{
				dataInput.close();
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
		dataInput = null;
		synchronized (transferLock)
		{
			this.transferring = false;
			aborted = false;
		}
		FtpReply rep = channel.readReply();
		touch();
		if (rep.getCode() != 150 && rep.getCode() != 125)
			throw new FtpException(rep);
		rep = channel.readReply();
		if (rep.getCode() != 226)
			throw new FtpException(rep);

		if (abortReplyPending)
		{
			channel.readReply();
			abortReplyPending = false;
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
