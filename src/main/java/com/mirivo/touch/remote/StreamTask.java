/*
 * Wraps an upload socket's output stream. Closing it reads the server's one-byte result, closes
 * the socket, and throws when the result is nonzero.
 */
package com.mirivo.touch.remote;

import com.mirivo.touch.files.FileOutput;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

class StreamTask extends FileOutput {

    StreamTask(OutputStream output, ServerConnection server, Socket socket) {
        super(output);
        this.server = server;
        this.socket = socket;
    }

    @Override
    public void close() throws Exception {
        int error = socket.getInputStream().read();
        try {
            socket.close();
        } catch (IOException e) {
        }
        if (error != 0)
            throw new Exception("File transfer failed");
    }

    ServerConnection server;
    Socket socket;
}
