/*
 * Stand-in for the reachability probe at connect.example:5005 that ConnectionStatusView asks
 * whether the file server can be reached from outside: a plain TCP listener on 127.0.0.1:5005
 * (connect.example resolves there through stubs/hosts). A request is the byte 25 followed by
 * the port digits; the service really connects back to that port on the address the request
 * came from, and answers one status byte (0 reachable, 1 not) followed by the text to show,
 * then closes.
 */
package replacement;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

public final class ProbeService implements Runnable {
    private static ServerSocket listener;
    private final Socket client;

    private ProbeService(Socket client) {
        this.client = client;
    }

    /** Starts the listener once. */
    public static synchronized void install() throws IOException {
        if (listener != null) return;
        listener = new ServerSocket();
        listener.setReuseAddress(true);
        listener.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 5005));
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    Thread worker = new Thread(new ProbeService(listener.accept()), "probe");
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "probe-listener");
        t.setDaemon(true);
        t.start();
    }

    @Override
    public void run() {
        try (Socket s = client) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            if (in.read() != 25) return;
            // The port has no terminator: digits are read until five have come or the sender pauses.
            s.setSoTimeout(1000);
            ByteArrayOutputStream digits = new ByteArrayOutputStream();
            try {
                int b;
                while (digits.size() < 5 && (b = in.read()) >= '0' && b <= '9')
                    digits.write(b);
            } catch (SocketTimeoutException e) {
                // the sender has finished
            }
            String text;
            int status;
            try {
                int port = Integer.parseInt(digits.toString("US-ASCII"));
                InetAddress seen = s.getInetAddress();
                String where = seen.getHostAddress() + ":" + port;
                if (reachable(seen, port)) {
                    status = 0;
                    text = "http://" + where;
                } else {
                    status = 1;
                    text = where + " closed";
                }
            } catch (NumberFormatException e) {
                status = 1;
                text = "bad port";
            }
            out.write(status);
            out.write(text.getBytes(StandardCharsets.US_ASCII));
            out.flush();
        } catch (IOException e) {
            // the asker went away
        }
    }

    private static boolean reachable(InetAddress address, int port) {
        try (Socket probe = new Socket()) {
            probe.connect(new InetSocketAddress(address, port), 3000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
