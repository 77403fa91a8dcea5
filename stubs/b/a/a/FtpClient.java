/*
 * Stand-in for the FTP client library that com.mirivo.touch.ftp.FtpSession extends (obfuscated
 * package b.a.a; no served package has this shape). A small working FTP client over sockets with
 * the members the app calls: connect with timeouts, login (USER/PASS, FEAT for REST STREAM and
 * MODE Z), CWD, LIST (Unix and DOS formats), SIZE, RNFR/RNTO, DELE, RMD, MKD, PASV data
 * connections, NOOP keep-alive and QUIT. The protected fields are the ones FtpSession uses for
 * its own STOR/RETR transfers. The classes are FtpClient, FtpConnector, FtpControlChannel,
 * FtpDataConnection, FtpReply, the LIST entry FtpEntry and the exceptions FtpException,
 * FtpIllegalReplyException and FtpDataTransferException. The client's public calls are connect,
 * setType, login, isAuthenticated, isConnected, changeDirectory, fileSize, rename, deleteFile,
 * deleteDirectory, createDirectory, list, disconnect and getConnector; FtpConnector has
 * setConnectionTimeout and setReadTimeout, FtpEntry getName, getType, getSize and getModifiedDate.
 */
package b.a.a;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.InflaterInputStream;

public class FtpClient
{
	/** Idle time after which the keep-alive sends NOOP. */
	static final long NOOP_INTERVAL = 30000L;

	/** The server announced REST STREAM (FEAT). */
	protected boolean restStream;
	/** MODE Z was accepted: data connections are deflate-compressed. */
	protected boolean compressed;
	/** A data transfer is in progress (no keep-alive meanwhile). */
	protected boolean transferring;
	/** Data stream of a download in progress. */
	protected InputStream dataInput;
	/** Data stream of an upload in progress. */
	protected OutputStream dataOutput;
	/** The transfer in progress was aborted. */
	protected boolean aborted;
	/** One more reply (of an abort) is waiting to be read after the transfer replies. */
	protected boolean abortReplyPending;
	/** Lock guarding the transfer flags. */
	protected final Object transferLock = new Object();
	/** The control connection. */
	protected FtpControlChannel channel;

	private final FtpConnector connector = new FtpConnector();
	private boolean connected, authenticated;
	private int type;
	/** The working directory last set with CWD. */
	private String cwd;
	private volatile long lastUse;

	private static final Pattern PASV = Pattern.compile("(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+)");
	private static final Pattern UNIX = Pattern.compile(
			"^([-dlbcps])\\S{9}\\S*\\s+\\d+\\s+\\S+(?:\\s+\\S+)?\\s+(\\d+)\\s+([A-Za-z]{3})\\s+(\\d{1,2})\\s+(\\d{1,2}:\\d{2}|\\d{4})\\s(.*)$");
	private static final Pattern DOS = Pattern.compile(
			"^(\\d{2})-(\\d{2})-(\\d{2,4})\\s+(\\d{1,2}):(\\d{2})([AaPp][Mm])\\s+(<DIR>|\\d+)\\s+(.+)$");
	private static final String MONTHS = "janfebmaraprmayjunjulaugsepoctnovdec";

	/** The connector, whose timeouts apply to the following connects. */
	public FtpConnector getConnector()
	{
		return connector;
	}

	/** Connects to the server and reads its greeting. */
	public void connect(String host, int port) throws IOException, FtpIllegalReplyException, FtpException
	{
		if (connected)
			throw new IllegalStateException("Already connected");
		FtpControlChannel control = new FtpControlChannel(connector.open(host, port));
		FtpReply r;
		try
		{
			do
				r = control.readReply();
			while (r.getCode() >= 100 && r.getCode() < 200);
		}
		catch (IOException | FtpIllegalReplyException x)
		{
			control.close();
			throw x;
		}
		if (r.getCode() != 220)
		{
			control.close();
			throw new FtpException(r);
		}
		channel = control;
		cwd = null;
		connected = true;
		authenticated = false;
		restStream = false;
		compressed = false;
		touch();
		startKeepAlive();
	}

	/** Sets the transfer type (0 auto, 1 text, 2 binary). */
	public void setType(int type)
	{
		this.type = type;
	}

	/** Logs in, then reads the server's features (REST STREAM, MODE Z). */
	public void login(String user, String password) throws IOException, FtpIllegalReplyException, FtpException
	{
		checkConnected();
		authenticated = false;
		FtpReply r = command("USER " + user);
		if (r.getCode() == 331)
			r = command("PASS " + (password == null ? "" : password));
		if (r.getCode() != 230 && r.getCode() != 202)
			throw new FtpException(r);
		authenticated = true;
		restStream = false;
		compressed = false;
		r = command("FEAT");
		if (r.isSuccess())
		{
			boolean modeZ = false;
			for (String line : r.getLines())
			{
				String feature = line.trim().toUpperCase(Locale.US);
				if (feature.equals("REST STREAM"))
					restStream = true;
				else if (feature.equals("MODE Z"))
					modeZ = true;
			}
			if (modeZ && command("MODE Z").isSuccess())
				compressed = true;
		}
	}

	/** True after a successful login. */
	public boolean isAuthenticated()
	{
		return authenticated;
	}

	/** True while the control connection is open. */
	public boolean isConnected()
	{
		return connected && channel.isOpen();
	}

	/** Changes the working directory. */
	public void changeDirectory(String path) throws IOException, FtpIllegalReplyException, FtpException
	{
		cwd = null;
		expect2xx("CWD " + path);
		cwd = path;
	}

	/** Size of a remote file (SIZE, in binary type). */
	public long fileSize(String path) throws IOException, FtpIllegalReplyException, FtpException
	{
		expect2xx("TYPE I");
		FtpReply r = expect2xx("SIZE " + path);
		try
		{
			return Long.parseLong(r.getLines()[0].trim());
		}
		catch (NumberFormatException x)
		{
			throw new FtpIllegalReplyException("Bad SIZE reply: " + r);
		}
	}

	/** Renames (or moves) a remote file or folder. */
	public void rename(String from, String to) throws IOException, FtpIllegalReplyException, FtpException
	{
		FtpReply r = command("RNFR " + from);
		if (r.getCode() != 350)
			throw new FtpException(r);
		expect2xx("RNTO " + to);
	}

	/** Deletes a remote file. */
	public void deleteFile(String path) throws IOException, FtpIllegalReplyException, FtpException
	{
		expect2xx("DELE " + path);
	}

	/**
	 * Removes an empty remote folder. Some servers (Apache FtpServer among them) refuse to remove
	 * the working directory, so the client first moves to its parent when it is the one removed.
	 */
	public void deleteDirectory(String path) throws IOException, FtpIllegalReplyException, FtpException
	{
		if (path.equals(cwd))
		{
			int slash = path.lastIndexOf('/');
			changeDirectory(slash > 0 ? path.substring(0, slash) : "/");
		}
		expect2xx("RMD " + path);
	}

	/** Creates a remote folder. */
	public void createDirectory(String path) throws IOException, FtpIllegalReplyException, FtpException
	{
		expect2xx("MKD " + path);
	}

	/** Lists the working directory (LIST over a passive data connection). */
	public FtpEntry[] list() throws IOException, FtpIllegalReplyException, FtpException, FtpDataTransferException
	{
		expect2xx("TYPE A");
		FtpDataConnection provider = openDataConnection();
		FtpReply r;
		try
		{
			r = command("LIST");
			if (r.getCode() != 150 && r.getCode() != 125)
				throw new FtpException(r);
		}
		catch (IOException | FtpIllegalReplyException | FtpException x)
		{
			provider.release();
			throw x;
		}
		Socket socket;
		try
		{
			socket = provider.getSocket();
		}
		finally
		{
			provider.release();
		}
		ArrayList<String> lines = new ArrayList<String>();
		synchronized (transferLock)
		{
			transferring = true;
		}
		try
		{
			InputStream in = socket.getInputStream();
			if (compressed)
				in = new InflaterInputStream(in);
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			String line;
			while ((line = reader.readLine()) != null)
				lines.add(line);
		}
		catch (IOException x)
		{
			throw new FtpDataTransferException("LIST transfer failed", x);
		}
		finally
		{
			try
			{
				socket.close();
			}
			catch (IOException x)
			{
			}
			synchronized (transferLock)
			{
				transferring = false;
			}
		}
		r = channel.readReply();
		touch();
		if (!r.isSuccess())
			throw new FtpException(r);
		ArrayList<FtpEntry> entries = new ArrayList<FtpEntry>(lines.size());
		for (String line : lines)
		{
			FtpEntry entry = parse(line);
			if (entry != null && !entry.name.equals(".") && !entry.name.equals(".."))
				entries.add(entry);
		}
		return entries.toArray(new FtpEntry[0]);
	}

	/** Disconnects, after QUIT when sendQuit is set. */
	public void disconnect(boolean sendQuit) throws IOException, FtpIllegalReplyException
	{
		checkConnected();
		try
		{
			if (sendQuit)
			{
				channel.sendCommand("QUIT");
				channel.readReply();
			}
		}
		finally
		{
			connected = false;
			authenticated = false;
			channel.close();
		}
	}

	/** Enters passive mode and returns the provider of the announced data connection. */
	protected FtpDataConnection openDataConnection() throws IOException, FtpIllegalReplyException, FtpException
	{
		FtpReply r = command("PASV");
		if (r.getCode() != 227)
			throw new FtpException(r);
		Matcher m = PASV.matcher(String.join(" ", r.getLines()));
		if (!m.find())
			throw new FtpIllegalReplyException("Bad PASV reply: " + r);
		int port = Integer.parseInt(m.group(5)) * 256 + Integer.parseInt(m.group(6));
		// The data connection goes to the host of the control connection; the address in the reply
		// may be one the server cannot be reached at from here.
		return new FtpDataConnection(connector, channel.host(), port);
	}

	/** Marks the connection as just used, restarting the keep-alive's idle time. */
	protected void touch()
	{
		lastUse = System.currentTimeMillis();
	}

	private void checkConnected()
	{
		if (!connected)
			throw new IllegalStateException("Not connected");
	}

	private FtpReply command(String line) throws IOException, FtpIllegalReplyException
	{
		checkConnected();
		synchronized (channel)
		{
			channel.sendCommand(line);
			FtpReply r = channel.readReply();
			touch();
			return r;
		}
	}

	private FtpReply expect2xx(String line) throws IOException, FtpIllegalReplyException, FtpException
	{
		FtpReply r = command(line);
		if (!r.isSuccess())
			throw new FtpException(r);
		return r;
	}

	/**
	 * Sends NOOP on an idle connection. The thread keeps only a weak reference to the client, so it
	 * closes the connection and ends once the client is no longer used.
	 */
	private void startKeepAlive()
	{
		final WeakReference<FtpClient> ref = new WeakReference<FtpClient>(this);
		final FtpControlChannel control = channel;
		Thread t = new Thread("ftp-keepalive")
		{
			@Override
			public void run()
			{
				while (true)
				{
					try
					{
						Thread.sleep(1000);
					}
					catch (InterruptedException x)
					{
						return;
					}
					FtpClient client = ref.get();
					if (client == null)
					{
						control.close();
						return;
					}
					if (!client.connected || client.channel != control || !control.isOpen())
						return;
					synchronized (control)
					{
						if (!client.transferring && control.pending == 0
								&& System.currentTimeMillis() - client.lastUse >= NOOP_INTERVAL)
						{
							try
							{
								control.sendCommand("NOOP");
								control.readReply();
								client.touch();
							}
							catch (Exception x)
							{
								control.close();
								return;
							}
						}
					}
					client = null;
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	/** Parses one LIST line (Unix or DOS format); null for lines that are not entries. */
	static FtpEntry parse(String line)
	{
		Matcher m = UNIX.matcher(line);
		if (m.matches())
		{
			char kind = m.group(1).charAt(0);
			int type = kind == 'd' ? FtpEntry.DIRECTORY : kind == 'l' ? FtpEntry.LINK : FtpEntry.FILE;
			String name = m.group(6);
			if (type == FtpEntry.LINK)
			{
				int arrow = name.indexOf(" -> ");
				if (arrow >= 0)
					name = name.substring(0, arrow);
			}
			int month = MONTHS.indexOf(m.group(3).toLowerCase(Locale.US));
			Date date = null;
			if (month >= 0 && month % 3 == 0)
			{
				Calendar cal = Calendar.getInstance();
				Calendar now = Calendar.getInstance();
				cal.clear();
				String yt = m.group(5);
				int day = Integer.parseInt(m.group(4));
				if (yt.indexOf(':') > 0)
				{
					// Recent entries give the time instead of the year: the most recent such date
					// that is not in the future.
					int colon = yt.indexOf(':');
					cal.set(now.get(Calendar.YEAR), month / 3, day, Integer.parseInt(yt.substring(0, colon)),
							Integer.parseInt(yt.substring(colon + 1)));
					if (cal.getTimeInMillis() > now.getTimeInMillis() + 86400000L)
						cal.add(Calendar.YEAR, -1);
				}
				else
					cal.set(Integer.parseInt(yt), month / 3, day);
				date = cal.getTime();
			}
			return new FtpEntry(name, type, Long.parseLong(m.group(2)), date);
		}
		m = DOS.matcher(line);
		if (m.matches())
		{
			int year = Integer.parseInt(m.group(3));
			if (year < 100)
				year += year < 70 ? 2000 : 1900;
			int hour = Integer.parseInt(m.group(4)) % 12;
			if (m.group(6).equalsIgnoreCase("PM"))
				hour += 12;
			Calendar cal = Calendar.getInstance();
			cal.clear();
			cal.set(year, Integer.parseInt(m.group(1)) - 1, Integer.parseInt(m.group(2)), hour,
					Integer.parseInt(m.group(5)));
			boolean dir = m.group(7).equals("<DIR>");
			return new FtpEntry(m.group(8), dir ? FtpEntry.DIRECTORY : FtpEntry.FILE, dir ? 0L : Long.parseLong(m.group(7)), cal.getTime());
		}
		return null;
	}
}
