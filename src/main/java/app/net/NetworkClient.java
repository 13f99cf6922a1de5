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

        synchronized (messages) {
            if(!messages.isEmpty()){
                return messages.remove(0);
            }

            while(messages.isEmpty()) {
                int read = 0;
                while(read == 0) {
                    read = input.read(buffer);
                }

                if(read == -1) {
                    throw new IOException("Disconnected");
                }

                String data = new String(buffer, 0, read).trim();

                boolean hasIncomplete = false;
                if (!data.endsWith("@")) {
                    // Messages are terminated with @
                    log.log("Incomplete data detected");
                    hasIncomplete = true;
                }

                String[] split = data.split("@");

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
            boolean isConnected = false;
            while (!isConnected) {
                socket = new Socket("play.example", 8092);
                if (socket.isConnected() && socket.isBound() && !socket.isClosed()) {
                    isConnected = true;
                }
            }

            pendingFragment = null;
            input = new DataInputStream(socket.getInputStream());
            output = new DataOutputStream(socket.getOutputStream());
        } catch (IOException e) {
            e.printStackTrace();
            closeSocket();
        }
    }

    public int submitScore(String userId, String token, int score, String room) {
        try {
            send("17:" + userId + ":" + token + ":" + score+":" + room);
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

    public int sendAuth(String email, String hashedPassword) {
        try {
            send("1:" + email + ":" + hashedPassword);
            return Integer.parseInt(readMessage());
        } catch (NumberFormatException e) {
            closeSocket();
        } catch (IOException e) {
            e.printStackTrace();
            closeSocket();
        }
        return 2;
    }

    public int sendSignUp(String userId, String hashedPassword, String email) {
        try {
            send("18:" + userId + ":" + hashedPassword + ":" + email);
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
            log.log("Sending " + command.split(":")[0]);
            output.write(command.getBytes());
            output.flush();
        } catch (IOException e) {
            closeSocket();
        }
    }

    public void sendPosition(int row, int col) {
        send("7:" + col + ":" + row);
    }

    public void disconnect() {
        closeSocket();
    }

    public void sendStage(List<Integer> positions){
        StringBuilder command = new StringBuilder("6");
        for (int position : positions) {
            command.append(":").append(position);
        }
        send(command.toString());
    }

    public void sendChoice(int sub){
        send("5:" + sub);
    }

    public void sendHeartbeat(){
        sendCode(9);
    }

    public boolean isConnected2() {
        return socket != null && socket.isConnected() && socket.isBound() && !socket.isClosed();
    }

    public void sendToggle(boolean checked){
        send("4:" + (checked ? 1 : 0));
    }

    public void sendCode(int i){
        send(String.valueOf(i));
    }

    public void requestStatus() {
        sendCode(11);
    }
}
