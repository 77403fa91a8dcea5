/*
 * Connection type for this server that also decodes one listing record at a time: a name line,
 * then two longs, the size first and the modification time second.
 */
package com.mirivo.touch.chord2;

import com.mirivo.touch.remote.ServerConnection;

import java.io.DataInputStream;
import java.io.IOException;

public class ChordEntryFactory extends ServerConnection {

    ChordEntryFactory(int nameKey) {
        super(nameKey);
    }

    ChordFile readEntry(DataInputStream in,ChordDirectory parent, ChordHostFolder host) throws IOException {
        ChordFile result;
        String name=readLine(in);
        // A trailing '/' marks a directory and is removed unless the name is only "/"; for
        // example, "docs/" becomes "docs".
        if (name.endsWith("/")) {
            int len = name.length();
            if (len > 1) {
                len--;
                name = name.substring(0, len);
            }
            result= new ChordDirectory(parent, name, host);
            // The size slot is still read, so that the next long read is the time.
            in.readLong();
        } else {
            result= new ChordFile(parent, name, host);
            result.size = in.readLong();
        }
        result.modified =in.readLong();
        return result;
    }

    @Override
    public int getType() {
        return 29;
    }

    @Override
    public boolean equals(Object other)
    {
        // Every ChordEntryFactory equals every other, whatever its fields hold.
        return other instanceof ChordEntryFactory;
    }
}
