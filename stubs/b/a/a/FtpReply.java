/*
 * Stand-in for the FTP client library the app's FTP location uses (obfuscated package b.a.a;
 * no served package has this shape): one server reply, its code and its text lines.
 */
package b.a.a;

public class FtpReply
{
	private final int code;
	private final String[] lines;

	FtpReply(int code, String[] lines)
	{
		this.code = code;
		this.lines = lines;
	}

	/** The three-digit reply code. */
	public int getCode()
	{
		return code;
	}

	/** True for a 2xx (completion) reply. */
	public boolean isSuccess()
	{
		return code >= 200 && code < 300;
	}

	/** The text lines of the reply, without the code. */
	public String[] getLines()
	{
		return lines;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder().append(code);
		for (String s : lines)
			sb.append(' ').append(s);
		return sb.toString();
	}
}
