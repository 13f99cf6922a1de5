/*
 * Talks to the game server over one TCP socket. Commands go out as colon-separated text that
 * starts with a numeric code, and replies come back as text messages ended by @. connect must be
 * called before any send or read. readMessage splits incoming bytes into whole messages, queuing
 * extras and carrying a partial message over to the next read. The public game calls pair one send
 * with one blocking read of the reply. Any I/O or parse failure closes the socket and empties the
 * queue, and callers get a fallback value instead of an exception.
 */
package app.net;

import app.config.DebugLog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class NetworkClient {
    private final DebugLog log;

    private Socket socket;
    private final byte[] buffer;
    private DataInputStream input;
    private final List<String> messages;
    private DataOutputStream output;
    /**
     * Tail of a message whose @ has not arrived yet; cleared on each new connection.
     */
    private String pendingFragment;

    public NetworkClient(DebugLog log) {
        this.log = log;
        buffer = new byte[256];
        messages = new ArrayList<>(10);
    }

    private synchronized void closeSocket() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        socket = null;

        synchronized (messages) {
            messages.clear();
        }
    }

    private String readMessage() throws IOException {

        // Queued messages are handed out first, so one read that held several messages serves
        // several calls without touching the socket.
        synchronized (messages) {
            if(!messages.isEmpty()){
                return messages.remove(0);
            }

            while(messages.isEmpty()) {
                int read = 0;
                // Blocks until bytes arrive; -1 means the server closed the stream.
                while(read == 0) {
                    read = input.read(buffer);
                }

                if(read == -1) {
                    throw new IOException("Disconnected");
                }

                // Decoded with the platform charset and trimmed, so whitespace at either end of a
                // chunk is dropped.
                String data = new String(buffer, 0, read).trim();

                boolean hasIncomplete = false;
                if (!data.endsWith("@")) {
                    // Messages are terminated with @
                    log.log("Incomplete data detected");
                    hasIncomplete = true;
                }

                String[] split = data.split("@");

                // Example: with no fragment pending, a read of 12@34 gives split [12, 34] and
                // msgNum 1, so 12 is queued and 34 is kept. A next read of 5@ gives [5], which is
                // queued as 345. A chunk with no @ at all leaves msgNum 0 and is only added to the
                // fragment, and the loop reads again.
                int msgNum = split.length;
                if (hasIncomplete) {
                    msgNum--;
                }

                for (int i = 0; i < msgNum; i++) {
                    if (pendingFragment != null) {
                        log.log("Adding incomplete data " + pendingFragment + "to command " + split[i]);
                        messages.add(pendingFragment + split[i]);
                        pendingFragment = null;
                    } else {
                        messages.add(split[i]);
                    }
                }

                if (hasIncomplete) {
                    if (pendingFragment == null) {
                        pendingFragment = split[msgNum];
                    } else {
                        pendingFragment = pendingFragment + split[msgNum];
                    }
                    log.log("Incomplete data is " + pendingFragment);
                }
            }

            return messages.remove(0);
        }
    }

    public void connect() {
        if (socket != null && socket.isConnected() && socket.isBound() && !socket.isClosed()) {
            return;
        }

        try {
            boolean connected = false;
            while (!connected) {
                // A failed attempt throws and ends in the catch below, so the loop only repeats if
                // a socket comes back unconnected.
                socket = new Socket("play.example", 8092);
                if (socket.isConnected() && socket.isBound() && !socket.isClosed()) {
                    connected = true;
                }
            }

            // A new stream starts with no partial message left over from the old one.
            pendingFragment = null;
            input = new DataInputStream(socket.getInputStream());
            output = new DataOutputStream(socket.getOutputStream());
        } catch (IOException e) {
            e.printStackTrace();
            closeSocket();
        }
    }

    public int createPrivateGame(String playerName, String gameName, int playerCount, String playerId) {
        try {
            // Sends code 17 with the fields in this order and reads one reply that must parse as
            // an integer. A non-integer reply or an I/O error closes the socket, and 0 is
            // returned.
            send("17:" + playerName + ":" + gameName + ":" + playerCount + ":" + playerId);
            return Integer.parseInt(readMessage());
        } catch (NumberFormatException e) {
            closeSocket();
        } catch (IOException e) {
            e.printStackTrace();
            closeSocket();
        }
        return 0;
    }

    public String readLine() {
        try {
            return readMessage();
        } catch (IOException e) {
            e.printStackTrace();
            closeSocket();
        }
        return null;
    }

    public String readLineOrNull() {
        String message = null;
        try {
            message = readMessage();
        } catch (IOException e) {
            closeSocket();
        }
        return message;
    }

    public int joinPublicGame(String playerName, String playerId) {
        try {
            send("1:" + playerName + ":" + playerId);
            return Integer.parseInt(readMessage());
        } catch (NumberFormatException e) {
            closeSocket();
        } catch (IOException e) {
            e.printStackTrace();
            closeSocket();
        }
        // Unlike the other two game calls, a failure here returns 2, not 0.
        return 2;
    }

    public int joinPrivateGame(String playerName, String gameName, String playerId) {
        try {
            send("18:" + playerName + ":" + gameName + ":" + playerId);
            return Integer.parseInt(readMessage());
        } catch (NumberFormatException e) {
            closeSocket();
        } catch (IOException e) {
            e.printStackTrace();
            closeSocket();
        }
        return 0;
    }

    public void send(String command) {
        try {
            // Only the code before the first colon is logged, so names and ids in the fields stay
            // out of the log. Commands are written with no @ or other terminator.
            log.log("Sending " + command.split(":")[0]);
            output.write(command.getBytes());
            output.flush();
        } catch (IOException e) {
            closeSocket();
        }
    }

    public void sendAddToMeld(int slot, int cardIndex) {
        // The card index goes before the slot, the reverse of this method's parameter order.
        send("7:" + cardIndex + ":" + slot);
    }

    public void disconnect() {
        closeSocket();
    }

    public void sendLayDown(List<Integer> positions){
        // Example: positions [3, 5] give 6:3:5, and an empty list sends just 6.
        StringBuilder command = new StringBuilder("6");
        for (int position : positions) {
            command.append(":").append(position);
        }
        send(command.toString());
    }

    public void sendDiscard(int position){
        send("5:" + position);
    }

    public void sendTurnOver(){
        sendCode(9);
    }

    public boolean isConnected() {
        return socket != null && socket.isConnected() && socket.isBound() && !socket.isClosed();
    }

    public void sendDraw(boolean fromStock){
        send("4:" + (fromStock ? 1 : 0));
    }

    public void sendCode(int code){
        send(String.valueOf(code));
    }

    public void requestStatus() {
        sendCode(11);
    }
}
