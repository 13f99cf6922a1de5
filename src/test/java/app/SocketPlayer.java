/*
 * A second player that connects through the SOCKS proxy at the given port to an unresolved host
 * name, so the proxy resolves it. It writes raw strings and splits the reply stream on '@'.
 * received keeps any bytes read past one message for the next read.
 */
package app;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * A second player for the tests: speaks the game's wire format through the stand-in.
 */
class SocketPlayer implements AutoCloseable {
    private final Socket socket;
    private final StringBuilder received = new StringBuilder();

    SocketPlayer(int socksPort) throws IOException {
        this.socket = new Socket(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", socksPort)));
        this.socket.connect(InetSocketAddress.createUnresolved("play.example", 8092));
        // The 20 s read timeout makes a silent server end read with an exception instead of
        // blocking forever.
        this.socket.setSoTimeout(20000);
    }

    void send(String message) throws Exception {
        // No terminator is added; the caller's string is written as it is.
        this.socket.getOutputStream().write(message.getBytes(StandardCharsets.UTF_8));
        this.socket.getOutputStream().flush();
        Thread.sleep(200);
    }

    /** The next message, without its terminator; null once the connection is closed. */
    String read() throws IOException {
        InputStream in = this.socket.getInputStream();
        int end;
        while ((end = this.received.indexOf("@")) < 0) {
            byte[] buffer = new byte[4096];
            int count = in.read(buffer);
            if (count < 0) {
                // At end of stream null is returned, even when received still holds part of a
                // message.
                return null;
            }
            this.received.append(new String(buffer, 0, count, StandardCharsets.UTF_8));
        }
        String message = this.received.substring(0, end);
        // For example, received "1@21:Player@" returns "1" and leaves "21:Player@" for the next
        // call.
        this.received.delete(0, end + 1);
        return message;
    }

    @Override
    public void close() throws IOException {
        this.socket.close();
    }
}
