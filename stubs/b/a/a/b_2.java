/*
 * Stand-in for the FTP client library that com.mirivo.touch.ftp.FtpSession extends (obfuscated
 * package b.a.a; no served package has this shape). A small working FTP client over sockets with
 * the members the app calls: connect with timeouts, login (USER/PASS, FEAT for REST STREAM and
 * MODE Z), CWD, LIST (Unix and DOS formats), SIZE, RNFR/RNTO, DELE, RMD, MKD, PASV data
 * connections, NOOP keep-alive and QUIT. The protected fields are the ones FtpSession uses for
 * its own STOR/RETR transfers.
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

public class b_2
{
	/** Idle time after which the keep-alive sends NOOP. */
	static final long NOOP_INTERVAL = 30000L;

	/** The server announced REST STREAM (FEAT). */
	protected boolean c;
	/** MODE Z was accepted: data connections are deflate-compressed. */
	protected boolean d;
	/** A data transfer is in progress (no keep-alive meanwhile). */
	protected boolean e;
	/** Data stream of a download in progress. */
	protected InputStream f;
	/** Data stream of an upload in progress. */
	protected OutputStream g;
	/** The transfer in progress was aborted. */
	protected boolean h;
	/** One more reply (of an abort) is waiting to be read after the transfer replies. */
	protected boolean i;
	/** Lock guarding the transfer flags. */
	protected final Object j = new Object();
	/** The control connection. */
	protected l k;

	private final e connector = new e();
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
	public e c()
	{
		return connector;
	}

	/** Connects to the server and reads its greeting. */
	public void a(String host, int port) throws IOException, g, i
	{
		if (connected)
			throw new IllegalStateException("Already connected");
		l channel = new l(connector.open(host, port));
		n r;
		try
		{
			do
				r = channel.b();
			while (r.a() >= 100 && r.a() < 200);
		}
		catch (IOException | g x)
		{
			channel.close();
			throw x;
		}
		if (r.a() != 220)
		{
			channel.close();
			throw new i(r);
		}
		k = channel;
		cwd = null;
		connected = true;
		authenticated = false;
		c = false;
		d = false;
		k();
		startKeepAlive();
	}

	/** Sets the transfer type (0 auto, 1 text, 2 binary). */
	public void a(int type)
	{
		this.type = type;
	}

	/** Logs in, then reads the server's features (REST STREAM, MODE Z). */
	public void a(String user, String password) throws IOException, g, i
	{
		checkConnected();
		authenticated = false;
		n r = command("USER " + user);
		if (r.a() == 331)
			r = command("PASS " + (password == null ? "" : password));
		if (r.a() != 230 && r.a() != 202)
			throw new i(r);
		authenticated = true;
		c = false;
		d = false;
		r = command("FEAT");
		if (r.b())
		{
			boolean modeZ = false;
			for (String line : r.c())
			{
				String feature = line.trim().toUpperCase(Locale.US);
				if (feature.equals("REST STREAM"))
					c = true;
				else if (feature.equals("MODE Z"))
					modeZ = true;
			}
			if (modeZ && command("MODE Z").b())
				d = true;
		}
	}

	/** True after a successful login. */
	public boolean d()
	{
		return authenticated;
	}

	/** True while the control connection is open. */
	public boolean e()
	{
		return connected && k.isOpen();
	}

	/** Changes the working directory. */
	public void a(String path) throws IOException, g, i
	{
		cwd = null;
		expect2xx("CWD " + path);
		cwd = path;
	}

	/** Size of a remote file (SIZE, in binary type). */
	public long b(String path) throws IOException, g, i
	{
		expect2xx("TYPE I");
		n r = expect2xx("SIZE " + path);
		try
		{
			return Long.parseLong(r.c()[0].trim());
		}
		catch (NumberFormatException x)
		{
			throw new g("Bad SIZE reply: " + r);
		}
	}

	/** Renames (or moves) a remote file or folder. */
	public void b(String from, String to) throws IOException, g, i
	{
		n r = command("RNFR " + from);
		if (r.a() != 350)
			throw new i(r);
		expect2xx("RNTO " + to);
	}

	/** Deletes a remote file. */
	public void c(String path) throws IOException, g, i
	{
		expect2xx("DELE " + path);
	}

	/**
	 * Removes an empty remote folder. Some servers (Apache FtpServer among them) refuse to remove
	 * the working directory, so the client first moves to its parent when it is the one removed.
	 */
	public void d(String path) throws IOException, g, i
	{
		if (path.equals(cwd))
		{
			int slash = path.lastIndexOf('/');
			a(slash > 0 ? path.substring(0, slash) : "/");
		}
		expect2xx("RMD " + path);
	}

	/** Creates a remote folder. */
	public void e(String path) throws IOException, g, i
	{
		expect2xx("MKD " + path);
	}

	/** Lists the working directory (LIST over a passive data connection). */
	public j[] i() throws IOException, g, i, k
	{
		expect2xx("TYPE A");
		f provider = j();
		n r;
		try
		{
			r = command("LIST");
			if (r.a() != 150 && r.a() != 125)
				throw new i(r);
		}
		catch (IOException | g | i x)
		{
			provider.b();
			throw x;
		}
		Socket socket;
		try
		{
			socket = provider.a();
		}
		finally
		{
			provider.b();
		}
		ArrayList<String> lines = new ArrayList<String>();
		synchronized (j)
		{
			e = true;
		}
		try
		{
			InputStream in = socket.getInputStream();
			if (d)
				in = new InflaterInputStream(in);
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			String line;
			while ((line = reader.readLine()) != null)
				lines.add(line);
		}
		catch (IOException x)
		{
			throw new k("LIST transfer failed", x);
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
			synchronized (j)
			{
				e = false;
			}
		}
		r = k.b();
		k();
		if (!r.b())
			throw new i(r);
		ArrayList<j> entries = new ArrayList<j>(lines.size());
		for (String line : lines)
		{
			j entry = parse(line);
			if (entry != null && !entry.name.equals(".") && !entry.name.equals(".."))
				entries.add(entry);
		}
		return entries.toArray(new j[0]);
	}

	/** Disconnects, after QUIT when sendQuit is set. */
	public void a(boolean sendQuit) throws IOException, g
	{
		checkConnected();
		try
		{
			if (sendQuit)
			{
				k.a("QUIT");
				k.b();
			}
		}
		finally
		{
			connected = false;
			authenticated = false;
			k.close();
		}
	}

	/** Enters passive mode and returns the provider of the announced data connection. */
	protected f j() throws IOException, g, i
	{
		n r = command("PASV");
		if (r.a() != 227)
			throw new i(r);
		Matcher m = PASV.matcher(String.join(" ", r.c()));
		if (!m.find())
			throw new g("Bad PASV reply: " + r);
		int port = Integer.parseInt(m.group(5)) * 256 + Integer.parseInt(m.group(6));
		// The data connection goes to the host of the control connection; the address in the reply
		// may be one the server cannot be reached at from here.
		return new f(connector, k.host(), port);
	}

	/** Marks the connection as just used, restarting the keep-alive's idle time. */
	protected void k()
	{
		lastUse = System.currentTimeMillis();
	}

	private void checkConnected()
	{
		if (!connected)
			throw new IllegalStateException("Not connected");
	}

	private n command(String line) throws IOException, g
	{
		checkConnected();
		synchronized (k)
		{
			k.a(line);
			n r = k.b();
			k();
			return r;
		}
	}

	private n expect2xx(String line) throws IOException, g, i
	{
		n r = command(line);
		if (!r.b())
			throw new i(r);
		return r;
	}

	/**
	 * Sends NOOP on an idle connection. The thread keeps only a weak reference to the client, so it
	 * closes the connection and ends once the client is no longer used.
	 */
	private void startKeepAlive()
	{
		final WeakReference<b_2> ref = new WeakReference<b_2>(this);
		final l channel = k;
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
					b_2 client = ref.get();
					if (client == null)
					{
						channel.close();
						return;
					}
					if (!client.connected || client.k != channel || !channel.isOpen())
						return;
					synchronized (channel)
					{
						if (!client.e && channel.pending == 0
								&& System.currentTimeMillis() - client.lastUse >= NOOP_INTERVAL)
						{
							try
							{
								channel.a("NOOP");
								channel.b();
								client.k();
							}
							catch (Exception x)
							{
								channel.close();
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
	static j parse(String line)
	{
		Matcher m = UNIX.matcher(line);
		if (m.matches())
		{
			char kind = m.group(1).charAt(0);
			int type = kind == 'd' ? b.a.a.j.DIRECTORY : kind == 'l' ? b.a.a.j.LINK : b.a.a.j.FILE;
			String name = m.group(6);
			if (type == b.a.a.j.LINK)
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
			return new j(name, type, Long.parseLong(m.group(2)), date);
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
			return new j(m.group(8), dir ? b.a.a.j.DIRECTORY : b.a.a.j.FILE, dir ? 0L : Long.parseLong(m.group(7)), cal.getTime());
		}
		return null;
	}
}
