/*
 * Stand-in for the FTP client library (package b.a.a): thrown when the server sends a reply that
 * does not follow the FTP reply format.
 */
package b.a.a;

public class FtpIllegalReplyException extends Exception
{
	public FtpIllegalReplyException(String message)
	{
		super(message);
	}
}
