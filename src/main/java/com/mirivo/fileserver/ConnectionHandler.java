/*
 * Serves one accepted socket on its own thread, with the first byte choosing the protocol. A 'G'
 * hands the stream to HttpRequest and answers requests in a loop, sending a file or a 404 through
 * sendFile and sendHeaders, which read the request field set in run. Any other byte starts a
 * binary command: 28 returns the configured name, 21 logs in and opens a session, and any other
 * command reads a session id first. Each binary command replies with a status byte, 0 for success
 * and 21 for refusal, and then the socket is closed.
 */
package com.mirivo.fileserver;

import com.mirivo.touch.AppSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;

public class ConnectionHandler extends Thread
{
	/**
	 * Reused by every readLine call. A line longer than 4096 bytes makes put throw
	 * BufferOverflowException, which reaches run's catch and closes the socket.
	 */
	private ByteBuffer lineBuffer=ByteBuffer.allocate(4096); //4k line limit
	private Socket socket;
	private HttpRequest request;
	
	public ConnectionHandler(ThreadGroup group,Socket socket)
	{
		super(group,"");
		this.socket=socket;
	}

	/**
	 * Reads bytes up to a line feed and decodes them as UTF-8 without the line feed; a carriage
	 * return before it stays in the result. End of stream before the line feed throws, so a
	 * truncated argument aborts the whole command.
	 */
	private String readLine(InputStream in) throws IOException
	{
		// rewind sets the position back to 0, so the decoded length covers only this line's bytes.
		lineBuffer.rewind();
		while (true)
		{
			int b=in.read();
			if (b==10)
				return new String(lineBuffer.array(),0,lineBuffer.position(),"UTF-8");
			if (b<0)
				throw new IOException("Invalid command");
			lineBuffer.put((byte)b);
		}
	}
	
	/**
	 * Sends a file as an attachment, honouring the parsed range, where a rangeEnd of 0 means the
	 * last byte. For a 1000-byte file with rangeStart 100 and rangeEnd 0, the header is "bytes
	 * 100-999/1000" with status 206 and length 900. With both bounds 0, all 1000 bytes go out
	 * under 200 OK.
	 */
	void sendFile(File file) throws IOException
	{
		StringBuilder extra=new StringBuilder(128);
		String status=null;
		long total=file.length(),length=total;
		if (request.rangeStart>0 || request.rangeEnd>0)
		{
			extra.append("Content-Range: bytes ");
			extra.append(request.rangeStart);
			extra.append("-");
			if (request.rangeEnd==0)
				extra.append(total-1);
			else
				extra.append(request.rangeEnd);
			extra.append("/");
			extra.append(total);
			extra.append("\r\n");
			status="206 Partial Content";
			length=(request.rangeEnd==0 ? total-1 : request.rangeEnd)-request.rangeStart+1;
		}
		extra.append("Content-Disposition: attachment; filename=\"").append(file.getName()).append("\"\r\n");
		
		sendHeaders(HttpServer.getMimeTypeFromPath(file.getName()),status,length,extra);
		FileInputStream in=new FileInputStream(file);
		// The length is narrowed to int here, and the copy starts at rangeStart.
		request.connection.copyStream(in,request.rangeStart,(int)length);
	}
	
	/**
	 * Builds the status line and headers, ending with the blank line, and writes them in one
	 * writeText call. A null status means 200 OK. An ID cookie sent by the client is echoed back;
	 * otherwise a new one carries the session's id. Content-Type is sent only when there is a body
	 * and a mime type.
	 */
	void sendHeaders(String mime,String status,long length,StringBuilder extra) throws IOException
	{
		StringBuilder response=new StringBuilder(512);
		response.append("HTTP/1.1 ");
		if (status!=null)
			appendLine(response,status);
		else
			appendLine(response,"200 OK");
		response.append("Server: ");
		appendLine(response,"FileServer_5");
		response.append("Set-Cookie: ");
		Cookie cookie=request.getCookie("ID");
		if (cookie!=null)
			appendLine(response,cookie.toString());
		else
			appendLine(response,new Cookie("ID",Long.toString(request.getSession().sessionId)).toString());
		if (!request.connection.isKeepAlive())
		{
			response.append("Connection: ");
			appendLine(response,"close");			
		}
		appendLine(response,"Accept-Ranges: bytes");
		if (extra!=null)
			response.append(extra);
		if (length>0 && mime!=null)
		{
			response.append("Content-Type: ");
			appendLine(response,mime);
		}
		response.append("Content-Length: ");
		appendLine(response,Long.toString(length));
		response.append("\r\n");
		request.connection.writeText(response);
	}
	
	void appendLine(StringBuilder sb,String s)
	{
		sb.append(s);
		sb.append("\r\n");
	}
	
	@Override
	public void run()
	{
		try
		{
			boolean append=true;
			InetAddress address=socket.getInetAddress();
			// getInetAddress is null when the socket is not connected, so there is no peer to
			// serve.
			if (address==null)
			{
				socket.close();
				return;
			}
			
			ByteLimitInputStream in=new ByteLimitInputStream(socket.getInputStream());
			int cmd=in.read();
			// The peer closed without sending a byte.
			if (cmd==-1)
			{
				in.close();
				socket.close();
				return;
			}
			
			// Shows the peer's address in the dialog's status line.
			FileServerDialog.postStatus(address.getHostAddress());
			if (cmd=='G')
			{
				request=new HttpRequest(socket,in);
				while (true)
				{
					// Each pass handles one request on the same connection. The loop repeats while
					// prepareNextRequest returns false, so a keep-alive connection can serve
					// several files.
					request.parseRequest();					
					// only GET requests are served
					if (request.methodType!=1)
						break;

					File file=new File(request.path);
					if (file.exists())
						sendFile(file);
					else
						sendHeaders("text/html; charset=UTF-8","404 Not Found",0,null);
					
					if (request.connection.prepareNextRequest())
						break;
				}
				request.closeRequest();
				return;
			}
			else
			{
				ByteLimitOutputStream out=new ByteLimitOutputStream(socket.getOutputStream());
				// server name query
				if (cmd==28)
				{
					// Replies 0 and then the configured server name, without reading any more
					// input.
					out.write(0);
					out.writeString(AppSettings.instance.name);
					in.close();
					out.close();
					socket.close();
					return;
				}
				else
				{
					// For login this is the protocol version; for every other command it is the
					// session id handed out at login.
					int version=in.readInt();
					
					Session session;
					int code;
					// login: protocol version and password, then the actual command
					if (cmd==21)
					{
						String key=readLine(in);
						// An empty configured password accepts any key; otherwise the key must
						// match, and the version must be 5. A refusal writes 21 then 5 and closes.
						if (version!=5 || AppSettings.instance.password.length()!=0 && !AppSettings.instance.password.equals(key))
						{
							out.write(21);
							out.write(5);
							in.close();
							out.close();							
							socket.close();
							return;
						}
						// On success the client gets 0 and its new session id, then sends the real
						// command byte on the same connection.
						out.write(0);
						session=HttpServer.sessionPool.create();
						out.writeInt(session.sessionId);
						cmd=in.read();
					}
					else
						session=HttpServer.sessionPool.findById(version);

					// An unknown session id gets a throwaway Session, so the cases below can still
					// set flags and touch it. Code 21 makes each case read its arguments and then
					// reply 21 without doing the work.
					if (session==null)
					{
						session=new Session();
						code=21;
					}
					else
						code=0;

					switch (cmd)
					{
						case 1:
						{
							File file=new File(readLine(in));
							session.flags=new FileFlags(in);
							String targetPath=readLine(in);
							if (code==21)
								out.write(code);
							else if (AppSettings.instance.transfer.isReadOnly(new File(targetPath).getAbsolutePath()))
								out.write(21);
							else
							{
								try
								{
									FileTransfer.copy(file,targetPath,session.flags);
									out.write(0);
								}
								catch (Exception e)
								{
									out.write(21);
								}
							}
							break;
						}
						case 2:
						{
							File file=new File(readLine(in));
							String newName=readLine(in);
							if (code==21)
								out.write(code);
							else
							{
								// Both the source and the new name must lie outside read-only
								// areas.
								if (AppSettings.instance.transfer.isReadOnly(file.getAbsolutePath()) || AppSettings.instance.transfer.isReadOnly(new File(newName).getAbsolutePath()))
									out.write(21);
								else if (file.renameTo(new File(newName)))
									out.write(0);
								else
									out.write(21);	
							}
							break;
						}
						case 4:
						{
							String pathName=readLine(in);
							session.flags=new FileFlags(in); 
							if (code==21)
								out.write(code);
							else
							{
								// Commands 4 and 18 both delete through FileTransfer.delete with
								// freshly read flags, differing only in the last argument.
								if (FileTransfer.delete(pathName,session,true))
									out.write(0);
								else
									out.write(21);
							}
							break;
						}
						case 14:
							String pathName=readLine(in);
							session.flags=new FileFlags(in); 
							if (code==21)
								out.write(code);
							else
							{
								// As in commands 12, 22, 13 and 16, status 0 is written before
								// FileTransfer writes the payload, so a failure while writing
								// cannot change the reply already sent.
								out.write(0);
								FileTransfer.writePath(pathName,out,session);
							}
							break;
						case 12:
						{
							File file=new File(readLine(in));
							long offset=in.readLong();
							if (code==21)
								out.write(code);
							else
							{
								out.write(0);
								FileTransfer.writeFileContent(file,out,offset);
							}
							break;
						}
						case 22:
							File file=new File(readLine(in));
							if (code==21)
								out.write(code);
							else
							{
								out.write(0);
								FileTransfer.writeFileHeader(file,out);
							}
							break;
						case 20:
							File dir=new File(readLine(in));
							if (code==21)
								out.write(code);
							else
							{
								// Read-only is checked on the parent of the new directory. mkdirs
								// also returns false when the directory already exists, which
								// replies 21.
								if (AppSettings.instance.transfer.isReadOnly(dir.getParent()))
									out.write(21);
								else if (dir.mkdirs())
									out.write(0);
								else
									out.write(21);									
							}
							break;
						case 13:
						{
							String name=readLine(in);
							if (code==21)
								out.write(code);
							else
							{
								out.write(0);
								FileTransfer.writePreviewItems(name,out);								
							}
							break;
						}
						case 16:
						{
							String target=readLine(in);
							if (code==21)
								out.write(code);
							else
							{
								out.write(0);
								FileTransfer.writeThumbnail(target,out);
							}
							break;
						}
						case 11:
						{
							String path=readLine(in);
							long length=in.readLong();
							// append stays true only when the flag byte after the length is 1.
							if (in.read()!=1)
								append=false;
							if (code==21)
								out.write(code);
							else if (AppSettings.instance.transfer.isReadOnly(path))
								out.write(21);
							else
							{
								// Two status bytes go out: the first accepts the upload before any
								// data is read, and the second gives the outcome of saveStream (0,
								// or 21 if it threw).
								out.write(0);
								try
								{
									FileTransfer.saveStream(path,in,length,append);
									out.write(0);
								}
								catch (Exception e)
								{
									out.write(21);
								}
							}
							break;
						}
						case 18:
						{
							String path=readLine(in);
							session.flags=new FileFlags(in);
							if (code==21)
								out.write(code);
							else
							{
								if (FileTransfer.delete(path,session,false))
									out.write(0);
								else
									out.write(21);
							}
							break;
						}
					}
					// Runs after every command, including for a throwaway session, before both
					// streams and the socket are closed.
					session.touch();
					in.close();
					out.close();
					socket.close();
				}
			}
		}
		catch (Exception e)
		{
			// Any failure, such as a short stream or an overlong line, ends the connection; an
			// error while closing is ignored.
			e.printStackTrace();
			try
			{
				socket.close();
			}
			catch (IOException e2)
			{
			}
		}
	}	
}
