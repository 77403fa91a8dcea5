/*
 * Holds one file server's settings and opens request sockets to it. connect opens a plain or TLS
 * socket. When no session is held, it first runs a handshake that sends the protocol version and
 * password and receives a session id. Otherwise it sends the command followed by the stored id.
 * Every request then carries the path as a newline-terminated line. resetSession clears the id so
 * the next connect handshakes again. The TLS socket factory is built once and shared by all
 * instances.
 */
package com.mirivo.touch.remote;

import com.mirivo.touch.R;
import com.mirivo.fileserver.HttpServer;
import com.mirivo.touch.FileManagerActivity;
import com.mirivo.touch.files.Location;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.AbstractVerifier;
import org.apache.http.conn.ssl.SSLSocketFactory;

public class ServerConnection extends Location {

    private static final int SERVER_VERSION = 5;

    public ServerConnection(int titleId) {
        super(titleId);
    }

    private DataOutputStream handshake(Socket socket) throws IOException {
        DataOutputStream output = new DataOutputStream(socket.getOutputStream());
        output.write(21);
        output.writeInt(SERVER_VERSION);
        output.write(password.getBytes());
        output.write(10);
        output.flush();
        DataInputStream input = new DataInputStream(socket.getInputStream());
        // A nonzero reply is followed by the server's version byte. If that differs from
        // SERVER_VERSION, the error names both versions; otherwise the password was refused, so
        // the session is cleared and a notice shown before throwing.
        int error = input.read();
        if (error == 0)
            sessionId = input.readInt();
        else {
            int version = input.read();
            socket.close();
            if (version != SERVER_VERSION) {
                throw sneakyThrow(new Exception(FileManagerActivity.instance.getString(R.string.serverVersion, version, SERVER_VERSION)));
            } else {
                resetSession();
                showNotice(FileManagerActivity.instance.getString(R.string.setPassOr));
                throw sneakyThrow(new Exception(FileManagerActivity.instance.getString(R.string.setPassOr)));
            }
        }
        return output;
    }

    RemoteFile readEntry(DataInputStream in, RemoteFolder folder) throws IOException {

        String tail = readLine(in);
        RemoteFile result;
        // A trailing slash marks a folder. The slash is dropped unless the entry is just "/", and
        // the size field is read and discarded so the stream stays aligned for the modified time.
        if (tail.endsWith("/")) {
            result = new RemoteFolder(folder, tail.length() > 1 ? tail.substring(0, tail.length() - 1) : tail);
            in.readLong();
        } else {
            result = new RemoteFile(folder, tail);
            result.size = in.readLong();
        }
        result.modified = in.readLong();
        return result;
    }

    protected String readLine(InputStream in) throws IOException {
        byte[] buf = new byte[4096];
        int c = 0;
        int n;
        // Reads bytes up to a newline into a 4096-byte buffer and decodes them as UTF-8. End of
        // stream before the newline clears the session and fails with a password message. A line
        // that fills all 4096 bytes without a newline also fails.
        for (n = 0; n < 4096; n++) {
            c = in.read();
            if (c == '\n')
                break;
            if (c < 0) {
                resetSession();
                throw new IOException(FileManagerActivity.instance.getString(R.string.serverPassFail));
            }
            buf[n] = (byte) c;
        }
        if (n == 4096)
            throw new IOException(FileManagerActivity.instance.getString(R.string.serverReadFail));
        return new String(buf, 0, n, "UTF-8");
    }

    protected Socket openSocket(String host) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
        Socket socket;
        if (useSsl) {
            // Created on first TLS use from the key store that HttpServer loads, then reused.
            if (sslFactory == null) {
                sslFactory = new SSLSocketFactory(HttpServer.loadKeyStore());
                sslFactory.setHostnameVerifier(new PermissiveVerifier());
            }
            socket = sslFactory.createSocket();
            SSLSocket sslSocket = (SSLSocket) socket;
            sslSocket.setWantClientAuth(false);
            socket.connect(new InetSocketAddress(host, port));
            try {
                // The handshake is forced right after connecting so a TLS failure surfaces here;
                // the socket is closed, a notice is shown and the same message is thrown.
                sslSocket.startHandshake();
            } catch (IOException e) {
                socket.close();
                showNotice(FileManagerActivity.instance.getString(R.string.setSSL));
                throw new IOException(FileManagerActivity.instance.getString(R.string.setSSL));
            }
        } else
            socket = SocketFactory.getDefault().createSocket(host, port);
        // Each blocking read on the socket gives up after 30 seconds.
        socket.setSoTimeout(30000);
        return socket;
    }

    public Socket connect(String host, int command, String path) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {

        Socket socket = openSocket(host);
        DataOutputStream output;
        // Because the id is transient, it is left out when the object is serialized, so a restored
        // connection starts at 0 and handshakes.
        if (sessionId == 0) {
            output = handshake(socket);
            output.write(command);
        } else {
            output = new DataOutputStream(socket.getOutputStream());
            output.write(command);
            output.writeInt(sessionId);
        }
        output.write(path.getBytes());
        output.write(10);
        output.flush();
        return socket;
    }

    public void resetSession() {
        sessionId = 0;
    }

    public void writeFlags(OutputStream output) throws IOException {
        output.write(hidden ? 1 : 0);
        output.write(writable ? 1 : 0);
    }

    @Override
    public int getType() {
        return 21;
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ServerConnection) {
            ServerConnection c = (ServerConnection) o;
            // Equal only when port and host match and the base class equality also holds.
            if (c.port == port && c.host.equals(host))
                return super.equals(o);
        }
        return false;
    }

    public String fetchTitle(String host) throws Exception {
        // Sends the single-byte command 28 with no handshake or path, and reads a modified-UTF
        // string only when the status is 0. Any other status ends in a "No title" exception, and
        // the socket is closed in every case.
        Socket socket = openSocket(host);
        String title = null;
        try {
            DataOutputStream output = new DataOutputStream(socket.getOutputStream());
            output.write(28);
            output.flush();
            DataInputStream input = new DataInputStream(socket.getInputStream());
            if (input.read() == 0)
                title = input.readUTF();
            output.close();
            input.close();
        } finally {
            socket.close();
        }
        if (title == null)
            throw new Exception("No title");
        return title;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * The default of 4444 matches the port editor's hint and initial text.
     */
    public int port = 4444;
    public String password = "";
    public boolean useSsl = false;
    public String host = "";
    protected transient int sessionId;

    private static SSLSocketFactory sslFactory;

    private static class PermissiveVerifier extends AbstractVerifier {
        public void verify(String host, String[] cns, String[] subjectAlts) {
        }
    }
}
