/*
 * Represents a folder on a remote host, reached through the shared server connection, and lists,
 * creates and deletes it with short socket exchanges. Each exchange opens a socket with
 * server.connect, may write the connection's flags, and reads a one-byte status. A status of 21
 * resets the session and repeats the exchange once; any other non-zero status is then a failure.
 * Listings are decoded entry by entry by the connection's readEntry, so the connection must be a
 * ChordEntryFactory. getPreviewItems uses fetchChildren, whose entry count is one byte, and
 * listChildren uses loadChildrenFrom, whose count is a four-byte int.
 */
package com.mirivo.touch.chord2;

import com.mirivo.touch.R;
import android.graphics.Bitmap;

import com.mirivo.touch.FileManagerActivity;
import com.mirivo.touch.files.FileItem;
import com.mirivo.touch.remote.ServerConnection;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

public class ChordDirectory extends ChordFile {

    public ChordDirectory(FileItem parent, String path, ChordHostFolder host) {
        super(parent, path, host);
    }

    /**
     * Builds a directory that has only a connection and no path or host; WifiDirectRoot uses it to
     * carry its own ChordEntryFactory.
     */
    ChordDirectory(ChordEntryFactory factory) {
        super(factory);
    }

    /**
     * Sends 20 with the path and returns the first byte the server answers, or -1 if the stream
     * ends first. Nothing is written, and close failures are ignored, so only the status matters.
     */
    private static int sendMkdirCommand(String host, String location, ServerConnection server) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
        Socket ss = server.connect(host, 20, location);
        InputStream in = ss.getInputStream();
        int status = in.read();
        try {
            ss.close();
        } catch (Exception e) {
        }
        return status;
    }

    /**
     * Works like sendMkdirCommand but sends 18, and writes the connection's flags before it reads
     * the one status byte.
     */
    private static int sendDelete(String host, String location, ServerConnection server) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
        Socket ss = server.connect(host, 18, location);
        OutputStream out = ss.getOutputStream();
        server.writeFlags(out);
        InputStream in = ss.getInputStream();
        int status = in.read();
        try {
            ss.close();
        } catch (Exception e) {
        }
        return status;
    }

    public ArrayList<FileItem> fetchChildren() throws Exception {
        Socket ss = server.connect(getHost(), 13, path);
        DataInputStream in = new DataInputStream(ss.getInputStream());
        int status = in.read();
        // A status of 21 closes this socket, resets the session and opens a second connection.
        // Only one retry is made; any non-zero status after it fails below.
        if (status == 21) {
            ss.close();
            server.resetSession();
            ss = server.connect(getHost(), 13, path);
            in = new DataInputStream(ss.getInputStream());
            status = in.read();
        }
        if (status != 0)
        {
            ss.close();
            throw new Exception("Internal Chord Server error");
        }
        ArrayList<FileItem> items;
        try {
            // The count is one unsigned byte, so it lies in 0..255. If the stream has ended, read
            // gives -1 and the ArrayList constructor throws, but the finally block still closes
            // the socket.
            int count = in.read();
            items = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                // Each entry consumes its own name, size and time fields, so the entries must be
                // read in order from the same stream.
                items.add(((ChordEntryFactory) server).readEntry(in, this,host));
            }
        } finally {
            try {
                ss.close();
            } catch (Exception e) {
            }
        }
        return items;
    }

    @Override
    public FileItem getChild(String name) {
        // Builds a sibling, not a child: the name replaces everything after the last '/'. For
        // example, path "/a/b" with "c" gives "/a/c", and a path with no '/' gives just the name.
        // The new directory keeps this one's parent.
        return new ChordDirectory(parent, path.substring(0, path.lastIndexOf('/') + 1)+name, host);
    }

    @Override
    public FileItem getChild(String name, boolean isDirectory) {
        // Here the name goes below this path, so "/a/b" with "c" gives "/a/b/c", and the result's
        // parent is this directory.
        return isDirectory ? new ChordDirectory(this, path+"/"+name, host)
                : new ChordFile(this, path+"/"+name,host);
    }

    /**
     * Lists the given path on this directory's host. The host parameter, not the field, is handed
     * to each entry, which lets ChordHostFolder list "/" while naming itself as host.
     */
    ArrayList<FileItem> loadChildrenFrom(String path,ChordHostFolder host) throws Exception {
        Socket ss = server.connect(getHost(), 14, path);
        OutputStream out = ss.getOutputStream();
        server.writeFlags(out);
        DataInputStream in = new DataInputStream(ss.getInputStream());
        int status = in.read();
        // Uses the same single retry as fetchChildren and sends the flags again on the new socket.
        if (status == 21) {
            ss.close();
            server.resetSession();
            ss = server.connect(getHost(), 14, path);
            out = ss.getOutputStream();
            server.writeFlags(out);
            in = new DataInputStream(ss.getInputStream());
            status = in.read();
        }

        if (status != 0) {
            ss.close();
            throw new Exception("Wrong File ChordServer vesion!");
        }
        ArrayList<FileItem> items;
        try {
            // Unlike fetchChildren, the count here is a four-byte big-endian int.
            int count = in.readInt();
            items = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                items.add(((ChordEntryFactory) server).readEntry(in, this,host));
            }
        } finally {
            try {
                ss.close();
            } catch (Exception e) {
            }
        }
        return items;
    }
    public ArrayList<FileItem> loadChildren() throws Exception {
        return loadChildrenFrom(path,host);
    }

    @Override
    public String getBaseName() {
        return getSafeName();
    }
    @Override
    public void create() throws Exception {
        int status = sendMkdirCommand(getHost(), path, server);
        if (status == 21) {
            server.resetSession();
            status = sendMkdirCommand(getHost(), path, server);
        }
        // Any non-zero status after the retry becomes an exception that carries the localized
        // mkdir message with this directory's name.
        if (status != 0)
            throw new Exception(FileManagerActivity.instance.getString(R.string.mkdir, getName()));
    }

    @Override
    public List getPreviewItems() throws Exception {
        return fetchChildren();
    }

    @Override
    public List listChildren() throws Exception {
        return loadChildren();
    }

    @Override
    public boolean deleteContents() throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
        int status = sendDelete(getHost(), path, server);
        if (status == 21) {
            server.resetSession();
            status = sendDelete(getHost(), path, server);
        }
        // The local super.delete() runs only when the server answered 0, because &&
        // short-circuits.
        return status == 0 && super.delete();
    }

    @Override
    public Bitmap getThumbnail() {
        return null;
    }

    @Override
    public boolean isDirectory() {
        return true;
    }
}
