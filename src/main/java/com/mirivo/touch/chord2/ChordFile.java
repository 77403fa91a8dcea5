/*
 * Models a remote file on a host folder and takes its host name from the ChordHostFolder it holds.
 * exists() asks the server for one entry record about the path and copies that record's size and
 * time into this object. When the first status byte is 21 it resets the session and retries once.
 * Checked exceptions from that exchange leave exists() unchecked through sneakyThrow.
 */
package com.mirivo.touch.chord2;

import com.mirivo.touch.files.FileItem;
import com.mirivo.touch.remote.RemoteFile;

import java.io.DataInputStream;
import java.net.Socket;

public class ChordFile extends RemoteFile {

    ChordHostFolder host;

    public ChordFile(FileItem parent, String path, ChordHostFolder host) {
        super(parent, path);
        this.host = host;
    }

    ChordFile(ChordEntryFactory factory) {
        super(factory);
    }

    @Override
    public FileItem getChild(String name) {
        // This is a sibling lookup as in ChordDirectory: "/a/b" with "c" gives "/a/c".
        return new ChordFile(parent, path.substring(0, path.lastIndexOf('/') + 1)+name, host);
    }

    @Override
    public String getHost() {
        return host.getHost();
    }

    @Override
    public boolean exists() {
        try {
            Socket ss = server.connect(getHost(), 22, path);
            DataInputStream in = new DataInputStream(ss.getInputStream());
            int status = in.read();
            if (status == 21) {
                ss.close();
                server.resetSession();
                ss = server.connect(getHost(), 22, path);
                in = new DataInputStream(ss.getInputStream());
                status = in.read();
            }

            ChordEntryFactory factory = (ChordEntryFactory) server;
            // The parent is cast to ChordDirectory, so a parent of another type ends in a
            // ClassCastException, which the catch rethrows.
            ChordFile item=factory.readEntry(in, (ChordDirectory) parent,host);
            try{
                ss.close();
            }
            catch(Exception e){}
            this.modified=item.modified;
            this.size=item.size;
            // The path counts as present only when the record has a positive time and a size of 0
            // or more.
            return this.modified > 0 && this.size > -1;
        } catch (Exception e) {
            // The throw only satisfies the compiler; sneakyThrow itself throws e unchanged.
            throw sneakyThrow(e);
        }
    }

    @Override
    public int getType() {
        return 29;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original throwable leaves as it is, checked or
        // not.
        throw (T) thrown;
    }
}
