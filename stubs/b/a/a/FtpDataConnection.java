/*
 * Stand-in for the FTP client library (package b.a.a): a passive-mode data connection, announced
 * by the server's 227 reply and opened at once, so a server that refuses the transfer command and
 * drops its passive listener leaves no race.
 */
package b.a.a;

import java.net.Socket;

public class FtpDataConnection
{
	private final FtpConnector connector;
	private final String host;
	private final int port;
	private Socket socket;
	private Exception failure;
	private boolean handed;

	FtpDataConnection(FtpConnector connector, String host, int port)
	{
		this.connector = connector;
		this.host = host;
		this.port = port;
		try
		{
			socket = connector.open(host, port);
		}
		catch (Exception x)
		{
			failure = x;
		}
	}

	/** Hands over the data connection. */
	public Socket getSocket() throws FtpDataTransferException
	{
		if (socket == null)
			throw new FtpDataTransferException("Cannot open the data connection to " + host + ":" + port, failure);
		handed = true;
		return socket;
	}

	/** Releases the provider; a socket never handed over is closed. */
	public void release()
	{
		if (!handed && socket != null)
		{
			try
			{
				socket.close();
			}
			catch (Exception x)
			{
			}
		}
	}
}
