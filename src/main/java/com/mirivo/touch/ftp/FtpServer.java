package com.mirivo.touch.ftp;

import com.mirivo.touch.R;
import b.a.a.FtpException;

import com.mirivo.touch.FileManagerActivity;
import com.mirivo.touch.files.Location;

/**
 * FTP connection profile. Transient fields are excluded from Java serialization.
 */
public class FtpServer extends Location
{

	int port = 21;
	String user = "";
	String host = "";
	String path = "/";
	String password;
	private transient FtpSession session;
	private transient boolean connected;
	private transient Thread sampleWorker;

	public FtpServer(int titleId)
	{
		super(titleId);
		visible = false;
	}

	public synchronized FtpSession connect()
	{
		try
		{
			// Synchronized so that checking and claiming the cached session is atomic. It is
			// reused only if released (busy) and isConnected() is true, and busy is cleared when it is
			// handed out. Otherwise a new session is opened and logged in.
			if (session == null || !session.busy || !session.isConnected())
			{
				session = new FtpSession();
				b.a.a.FtpConnector connector = session.getConnector();
				connector.setConnectionTimeout(30);
				connector.setReadTimeout(60);
				session.connect(host, port);
				session.setType(2);
				String login;
				String password;
				// An empty user name logs in as anonymous with password "anonymous".
				if (user.length() < 1)
				{
					login = "anonymous";
					password = "anonymous";
				}
				else
				{
					login = user;
					password = this.password;
				}
				try
				{
					session.login(login, password);
				}
				catch (FtpException e)
				{
					session.disconnect(false);
					showNotice(FileManagerActivity.instance.getString(R.string.ftpLogin, title));
					throw e;
				}
				connected = session.isAuthenticated();
			}
			else
				session.busy = false;
			return session;
		}
		catch (Throwable t)
		{
			throw sneakyThrow(t);
		}
	}

	/**
	 * Waits for worker and the previously attached thread to end before recording t. Interruptions
	 * are ignored.
	 */
	void attachWorker(Thread t)
	{
		if (worker != null)
		{
			try
			{
				worker.join();
			}
			catch (InterruptedException e)
			{
			}
		}
		if (sampleWorker != null)
		{
			try
			{
				sampleWorker.join();
			}
			catch (InterruptedException e)
			{
			}
		}
		if (t != null)
			sampleWorker = t;
	}

	@Override
	public int getType()
	{
		return 25;
	}

	@Override
	public boolean isEditable()
	{
		// Reflects isAuthenticated() from the last fresh login only.
		return connected;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof FtpServer)
		{
			FtpServer o = (FtpServer)obj;
			// The password is not compared. Matching host, port, user and path still defer to
			// Location.equals.
			if (host.equals(o.host) && port == o.port && user.equals(o.user) && path.equals(o.path))
				return super.equals(obj);
		}
		return false;
	}

	// Rethrows any exception, checked or not, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}

}
