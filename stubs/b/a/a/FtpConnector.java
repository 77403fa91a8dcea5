/*
 * Stand-in for the FTP client library (package b.a.a): opens the control and data sockets with
 * the configured timeouts.
 */
package b.a.a;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class FtpConnector
{
	private int connectTimeout = 10;
	private int readTimeout = 10;

	/** Connect timeout in seconds. */
	public void setConnectionTimeout(int seconds)
	{
		connectTimeout = seconds;
	}

	/** Read timeout in seconds. */
	public void setReadTimeout(int seconds)
	{
		readTimeout = seconds;
	}

	Socket open(String host, int port) throws IOException
	{
		Socket s = new Socket();
		try
		{
			s.connect(new InetSocketAddress(host, port), connectTimeout * 1000);
			s.setSoTimeout(readTimeout * 1000);
		}
		catch (IOException x)
		{
			s.close();
			throw x;
		}
		return s;
	}
}
