/*
 * Stand-in for the FTP client library (package b.a.a): a data connection (PASV) could not be
 * opened or failed during a transfer.
 */
package b.a.a;

public class FtpDataTransferException extends Exception
{
	public FtpDataTransferException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
