/*
 * Pairs an open input stream with its expected byte length; close swallows any IOException, so
 * closing never fails for the caller.
 */
package com.mirivo.touch.files;

import java.io.IOException;
import java.io.InputStream;

public class FileInput {
    public InputStream stream;
    public long length;

    public FileInput(InputStream stream, long length){
        this.stream = stream;
        this.length = length;
    }

    public void close(){
        try {
            stream.close();
        } catch (IOException e) {
        }
    }
}
