/*
 * Stand-in for the FTP client library (package b.a.a): the server answered a command with a
 * reply that is not the expected one (e.g. 530 on login, 550 on a missing file).
 */
package b.a.a;

public class FtpException extends Exception
{
	private final int code;

	public FtpException(FtpReply reply)
	{
		super(reply.toString());
		code = reply.getCode();
	}

	/** The reply code. */
	public int getCode()
	{
		return code;
	}
}
