/*
 * Stand-in for the FTP client library (package b.a.a): the control connection, which sends
 * command lines and reads (multi-line) replies.
 */
package b.a.a;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class FtpControlChannel
{
	private final Socket socket;
	private final BufferedReader in;
	private final OutputStream out;
	/** Commands sent whose reply has not been read yet; the keep-alive waits for zero. */
	int pending;

	FtpControlChannel(Socket socket) throws IOException
	{
		this.socket = socket;
		in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		out = socket.getOutputStream();
	}

	/** Sends one command line. */
	public synchronized void sendCommand(String command) throws IOException
	{
		out.write((command + "\r\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
		pending++;
	}

	/** Reads one reply. */
	public FtpReply readReply() throws IOException, FtpIllegalReplyException
	{
		ArrayList<String> lines = new ArrayList<String>();
		String line = readLine();
		if (line.length() < 3)
			throw new FtpIllegalReplyException("Bad reply: " + line);
		int code;
		try
		{
			code = Integer.parseInt(line.substring(0, 3));
		}
		catch (NumberFormatException x)
		{
			throw new FtpIllegalReplyException("Bad reply: " + line);
		}
		if (line.length() > 3 && line.charAt(3) == '-')
		{
			// Multi-line reply: ends at the line starting with the same code and a space.
			String end = line.substring(0, 3) + " ";
			lines.add(line.substring(4));
			while (true)
			{
				line = readLine();
				if (line.startsWith(end))
				{
					lines.add(line.substring(4));
					break;
				}
				lines.add(line);
			}
		}
		else
			lines.add(line.length() > 4 ? line.substring(4) : "");
		synchronized (this)
		{
			if (pending > 0)
				pending--;
		}
		return new FtpReply(code, lines.toArray(new String[0]));
	}

	private String readLine() throws IOException
	{
		String line = in.readLine();
		if (line == null)
			throw new IOException("Connection closed by the server");
		return line;
	}

	void close()
	{
		try
		{
			socket.close();
		}
		catch (IOException x)
		{
		}
	}

	boolean isOpen()
	{
		return !socket.isClosed();
	}

	String host()
	{
		return socket.getInetAddress().getHostAddress();
	}
}
