/*
 * Wraps an output stream for a transfer target; close swallows IOException even though its
 * signature still declares Exception.
 */
package com.mirivo.touch.files;

import java.io.IOException;
import java.io.OutputStream;

public class FileOutput {
    public OutputStream stream;

    public FileOutput(OutputStream stream){
        this.stream = stream;
    }

    public void close() throws Exception {
        try {
            stream.close();
        } catch (IOException e) {
        }
    }
}
