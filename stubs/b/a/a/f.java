/*
 * Stand-in for the FTP client library (package b.a.a): a passive-mode data connection, announced
 * by the server's 227 reply and opened when the transfer command has been sent.
 */
package b.a.a;

import java.net.Socket;

public class f
{
	private final e connector;
	private final String host;
	private final int port;
	private Socket socket;

	f(e connector, String host, int port)
	{
		this.connector = connector;
		this.host = host;
		this.port = port;
	}

	/** Opens the data connection. */
	public Socket a() throws k
	{
		try
		{
			socket = connector.open(host, port);
			return socket;
		}
		catch (Exception x)
		{
			throw new k("Cannot open the data connection to " + host + ":" + port, x);
		}
	}

	/** Releases the provider; an opened socket belongs to the caller. */
	public void b()
	{
	}
}
