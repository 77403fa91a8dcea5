/*
 * Represents a file on a remote file server and carries out each operation as a separate socket
 * request. Each request connects through the owning ServerConnection with a numeric command and
 * the path, then reads a one-byte status. A status of 0 means success; 21 makes the method reset
 * the session and send the request once more, which forces connect to handshake again. Checked
 * network and crypto exceptions are rethrown unchecked so the overrides keep the base class
 * signatures. The server is taken from the parent's location, so the public constructor needs a
 * parent whose location is a ServerConnection.
 */
package com.mirivo.touch.remote;

import com.mirivo.touch.R;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.mirivo.touch.FileManagerActivity;
import com.mirivo.touch.files.FileInput;
import com.mirivo.touch.files.FileItem;
import com.mirivo.touch.files.FileOutput;
import com.mirivo.touch.files.Location;
import com.mirivo.touch.io.TransferProgress;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

public class RemoteFile extends FileItem {

    public RemoteFile(FileItem folder, String path) {
        super(folder);
        server = (ServerConnection) folder.getLocation();
        this.path = path;
        int length = path.length();
        int slash = path.lastIndexOf('/');
        // The name is the text after the last slash. The exception is a path that ends in a slash
        // and has a colon as its second character, such as "C:/", which keeps everything before
        // the slash, giving "C:".
        if (slash == length - 1 && path.charAt(1) == ':')
            name = path.substring(0, slash);
        else
            name = path.substring(slash + 1);
    }

    protected RemoteFile(ServerConnection server) {
        super(null);
        this.server = server;
    }

    public String getHost() {
        return server.host;
    }

    @Override
    public boolean moveTo(FileItem file, boolean copy) {
        RemoteFile to = (RemoteFile) file;
        int result;
        if (copy) {
            result = sendCopyCommand(getHost(), this, to);
            if (result == 21) {
                server.resetSession();
                result = sendCopyCommand(getHost(), this, to);
            }
        } else {
            result = sendMoveCommand(file);
            if (result == 21) {
                server.resetSession();
                result = sendMoveCommand(file);
            }
        }
        if (result == 0) {
            if (!copy) {
                parent = to.parent;
                path = to.path;
                name = to.getName();
            }
            return true;
        }
        return false;
    }

    @Override
    public Uri getUri() {
        StringBuilder sb = new StringBuilder(30 + path.length());
        sb.append("http");
        if (server.useSsl)
            sb.append("s");
        sb.append("://")
                .append(getHost())
                .append(":")
                .append(server.port);
        if (!path.startsWith("/"))
            sb.append("/");
        return Uri.parse(sb.append(Uri.encode(path, "/")).toString());
    }

    @Override
    public boolean exists() {
        try {
            Socket socket = server.connect(getHost(), 22, path);
            DataInputStream input = new DataInputStream(socket.getInputStream());
            if (input.read() == 21) {
                socket.close();
                server.resetSession();
                socket = server.connect(getHost(), 22, path);
                input = new DataInputStream(socket.getInputStream());
                input.read();
            }
            // The reply is parsed as a directory entry whose size and modified time are copied
            // into this object. The file counts as existing only with a positive time and a
            // non-negative size.
            RemoteFile info = server.readEntry(input, (RemoteFolder) parent);
            try {
                socket.close();
            } catch (Exception ex) {
            }
            modified = info.modified;
            size = info.size;
            return (info.modified > 0 && info.size > -1);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public int getType() {
        return 21;
    }

    @Override
    public Location getLocation() {
        return server;
    }

    @Override
    public Bitmap getThumbnail() throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
        Socket socket = server.connect(getHost(), 16, path);
        InputStream input = socket.getInputStream();
        int code = input.read();
        if (code == 21) {
            socket.close();
            server.resetSession();
            socket = server.connect(getHost(), 16, path);
            input = socket.getInputStream();
            code = input.read();
        }
        Bitmap result = null;
        // Any status other than 0 after the retry yields null; on 0 the rest of the stream is
        // decoded as an image.
        if (code == 0)
            result = BitmapFactory.decodeStream(input);
        try {
            socket.close();
        } catch (Exception ex) {
        }
        return result;
    }

    @Override
    public String getSafeName() {
        return getName();
    }

    @Override
    public FileInput openInput(TransferProgress progress) {
        try {
            Socket socket = server.connect(getHost(), 12, path);
            (new DataOutputStream(socket.getOutputStream())).writeLong(offset);
            DataInputStream input = new DataInputStream(socket.getInputStream());
            int error = input.read();
            if (error == 21) {
                socket.close();
                server.resetSession();
                socket = server.connect(getHost(), 12, path);
                (new DataOutputStream(socket.getOutputStream())).writeLong(offset);
                input = new DataInputStream(socket.getInputStream());
                error = input.read();
            }
            if (error != 0) {
                socket.close();
                throw new Exception(toString() + " open for read failed");
            }
            long size = input.readLong();
            // When the server reports a size different from the one held here, the difference is
            // added to the progress total; 1000 known and 1200 reported adds 200.
            if (this.size != size && progress != null)
                progress.addFileSize(size - this.size);
            // The socket stays open, and the returned FileInput reads the file body from it.
            return new FileInput(input, size);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public FileOutput openOutput(long size) throws Exception {
        Socket socket = server.connect(getHost(), 11, path);
        DataOutputStream output = new DataOutputStream(socket.getOutputStream());
        // The expected size is followed by a flag byte, 1 when offset is positive and 0 otherwise,
        // and both are written again on a retry.
        output.writeLong(size);
        if (offset > 0)
            output.write(1);
        else
            output.write(0);
        int error = socket.getInputStream().read();
        if (error == 21) {
            socket.close();
            server.resetSession();
            socket = server.connect(getHost(), 11, path);
            output = new DataOutputStream(socket.getOutputStream());
            output.writeLong(size);
            if (offset > 0)
                output.write(1);
            else
                output.write(0);
            error = socket.getInputStream().read();
        }
        if (error != 0) {
            socket.close();
            throw new Exception(FileManagerActivity.instance.getString(R.string.checkWrite));
        }
        // The socket is left open and handed to StreamTask, whose close reads the final status.
        return new StreamTask(output, server, socket);
    }

    @Override
    public boolean delete() {
        try {
            int code = sendDeleteCommand(getHost(), path, server);
            if (code == 21) {
                server.resetSession();
                code = sendDeleteCommand(getHost(), path, server);
            }
            if (code != 0)
                throw new Exception(FileManagerActivity.instance.getString(R.string.checkWrite));
            // Only after the server confirms with 0 does the base class deletion run and supply
            // the return value.
            return super.delete();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public FileItem getChild(String name) {
        // Replaces the last segment of this path with name and keeps this item's parent;
        // "/docs/a.txt" with "b.txt" gives "/docs/b.txt".
        return new RemoteFile(parent, path.substring(0, path.lastIndexOf('/') + 1) + name);
    }

    private int sendMoveCommand(FileItem file) {
        try {
            Socket socket = server.connect(getHost(), 2, path);
            OutputStream output = socket.getOutputStream();
            // The destination path is sent as a newline-terminated line. Unlike copy and delete,
            // no flag bytes are written first.
            output.write(((RemoteFile) file).path.getBytes());
            output.write(10);
            int code = socket.getInputStream().read();
            try {
                socket.close();
            } catch (IOException ex) {
            }
            return code;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private static int sendCopyCommand(String host, RemoteFile from, RemoteFile to) {
        try {
            Socket socket = from.server.connect(host, 1, from.path);
            OutputStream output = socket.getOutputStream();
            // The two setting flag bytes precede the destination path line.
            from.server.writeFlags(output);
            output.write(to.path.getBytes());
            output.write(10);
            int code = socket.getInputStream().read();
            try {
                socket.close();
            } catch (Exception ex) {
            }
            return code;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private static int sendDeleteCommand(String host, String path, ServerConnection server) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
        Socket socket = server.connect(host, 4, path);
        OutputStream output = socket.getOutputStream();
        // The request body is only the two flag bytes; the path already went in the header written
        // by connect.
        server.writeFlags(output);
        int code = socket.getInputStream().read();
        try {
            socket.close();
        } catch (Exception ex) {
        }
        return code;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public String path;
    public ServerConnection server;
}
