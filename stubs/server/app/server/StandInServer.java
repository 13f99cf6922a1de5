/*
 * Only as much SOCKS5 and HTTP is spoken as the app needs: no authentication, every request taken
 * as a connect, and one HTTP request per connection, with a Content-Length body and a 200 answer.
 */
package app.server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Stand-in for the game's servers, which are not part of this project. One SOCKS5 listener on
 * this machine takes every connection the app makes (set socksProxyHost and socksProxyPort):
 * port 8092 reaches the game service, port 443 its web service over TLS (with the key pair in the
 * given key store; the app trusts it through javax.net.ssl.trustStore).
 *
 * The game service answers joins (2 full, 19 name taken, 20 no such game, 1 accepted), keeps
 * lobbies (a public table starts with two players), deals one shuffled deck to all, relays moves,
 * passes turns, ends a game when the seat that ends its turn has no cards left and counts that
 * win. The web service answers sign-up, high scores, players online and position from that data,
 * and keeps crash reports.
 *
 * Run: java -cp target/test-classes app.server.StandInServer PORT KEYSTORE [PASSWORD [MAXPLAYERS]]
 */
public class StandInServer {
    private static final int GAME_PORT = 8092;
    private static final int WEB_PORT = 443;
    private static final int SECONDS = 60;
    private final ServerSocket listener;
    private final SSLContext tls;
    private final int maxPlayers;
    private final List<Player> players = new ArrayList<>();
    private final List<Game> games = new ArrayList<>();
    private final Map<String, String> accounts = new HashMap<>();
    private final Map<String, Integer> wins = new LinkedHashMap<>();
    private final Map<String, String> names = new HashMap<>();
    public final List<String> crashReports = Collections.synchronizedList(new ArrayList<>());

    public StandInServer(int port, String keyStore, String password, int maxPlayers) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, password.toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password.toCharArray());
        this.tls = SSLContext.getInstance("TLS");
        this.tls.init(factory.getKeyManagers(), null, null);
        this.maxPlayers = maxPlayers;
        this.listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(Integer.parseInt(args[0]), args[1], args.length > 2 ? args[2] : "changeit",
            args.length > 3 ? Integer.parseInt(args[3]) : 100);
        System.out.println("Stand-in server on SOCKS port " + server.getPort());
        server.start();
        Thread.currentThread().join();
    }

    public int getPort() {
        return this.listener.getLocalPort();
    }

    public StandInServer start() {
        Thread accept = new Thread(() -> {
            while (!this.listener.isClosed()) {
                try {
                    Socket socket = this.listener.accept();
                    new Thread(() -> serve(socket)).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
        return this;
    }

    /** Stops listening and drops every connection. */
    public void stop() throws IOException {
        this.listener.close();
        synchronized (this) {
            for (Player player : new ArrayList<>(this.players)) {
                player.close();
            }
        }
    }

    private void serve(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            // SOCKS5: greeting with its methods, answered with "no authentication".
            if (in.readUnsignedByte() != 5) {
                socket.close();
                return;
            }
            in.readFully(new byte[in.readUnsignedByte()]);
            // A SOCKS5 server picks one of the methods offered and answers 0xFF if none fits; this
            // one answers no authentication whatever was offered.
            out.write(new byte[] { 5, 0 });
            // The connect request names the destination by address or by host name.
            byte[] head = new byte[4];
            in.readFully(head);
            // The command byte head[1] is never checked, so BIND and UDP ASSOCIATE are served as
            // CONNECT; address type 1 skips four bytes, 4 skips sixteen, and any other type reads
            // a length byte first.
            int skip = head[3] == 1 ? 4 : head[3] == 4 ? 16 : in.readUnsignedByte();
            in.readFully(new byte[skip]);
            int port = in.readUnsignedShort();
            if (port != GAME_PORT && port != WEB_PORT) {
                out.write(new byte[] { 5, 5, 0, 1, 0, 0, 0, 0, 0, 0 });
                socket.close();
                return;
            }
            out.write(new byte[] { 5, 0, 0, 1, 0, 0, 0, 0, 0, 0 });
            out.flush();
            if (port == GAME_PORT) {
                play(new Player(socket));
            } else {
                // TLS runs over the tunnelled socket with the one key pair, whatever host name the
                // client asked for.
                SSLSocket secure = (SSLSocket) this.tls.getSocketFactory().createSocket(socket, null, socket.getPort(), true);
                secure.setUseClientMode(false);
                answerWeb(secure);
            }
        } catch (IOException e) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    // ---- the game service ----

    private final class Player {
        final Socket socket;
        String name;
        String id;
        Game game;
        /** Whether the deal went out; game messages wait for it. */
        boolean dealt;
        final List<String> held = new ArrayList<>();

        Player(Socket socket) {
            this.socket = socket;
        }

        void sendInGame(String message) {
            if (this.dealt) {
                send(message);
            } else {
                this.held.add(message);
            }
        }

        synchronized void send(String message) {
            try {
                this.socket.getOutputStream().write((message + "@").getBytes(StandardCharsets.UTF_8));
                this.socket.getOutputStream().flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                this.socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static final class Game {
        final String name;
        final int capacity;
        final List<Player> seats = new ArrayList<>();
        final List<Integer> deck = new ArrayList<>();
        int[] hands;
        int first;
        int current;
        boolean started;

        Game(String name, int capacity) {
            this.name = name;
            this.capacity = capacity;
        }
    }

    private void play(Player player) throws IOException {
        synchronized (this) {
            this.players.add(player);
        }
        InputStream in = player.socket.getInputStream();
        byte[] buffer = new byte[1024];
        try {
            int read;
            // The client ends no message, and writes each one at once: one read, one message.
            while ((read = in.read(buffer)) > 0) {
                handle(player, new String(buffer, 0, read, StandardCharsets.UTF_8).trim());
            }
        } finally {
            leave(player);
        }
    }

    private synchronized void handle(Player player, String message) {
        String[] parts = message.split(":");
        switch (parts[0]) {
            case "1":
                join(player, parts[1], parts.length > 2 ? parts[2] : "", null, 2);
                break;
            case "17":
                join(player, parts[1], parts.length > 4 ? parts[4] : "", parts[2], Integer.parseInt(parts[3]));
                break;
            case "18":
                join(player, parts[1], parts.length > 3 ? parts[3] : "", parts[2], 0);
                break;
            case "11":
                deal(player);
                break;
            case "4":
            case "5":
            case "6":
            case "7":
                move(player, parts, message);
                break;
            case "9":
                endTurn(player);
                break;
            default:
                break;
        }
    }

    /** A public join (no game name), a private create (a capacity) or a private join (0). */
    private void join(Player player, String name, String id, String gameName, int capacity) {
        player.name = name;
        player.id = id;
        this.names.put(id, name);
        Game game = null;
        for (Game open : this.games) {
            if (!open.started && (gameName == null ? open.name == null : gameName.equals(open.name))) {
                game = open;
            }
        }
        if (this.players.size() > this.maxPlayers) {
            player.send("2");
            return;
        }
        if (gameName != null && capacity > 0 && (game != null || gameTaken(gameName))) {
            player.send("19");
            return;
        }
        if (gameName != null && capacity == 0 && game == null) {
            player.send(gameTaken(gameName) ? "2" : "20");
            return;
        }
        if (game == null) {
            game = new Game(gameName, capacity);
            this.games.add(game);
        }
        player.game = game;
        game.seats.add(player);
        player.send("1");
        StringBuilder lobby = new StringBuilder("21");
        for (Player seated : game.seats) {
            lobby.append(':').append(seated.name);
        }
        for (Player seated : game.seats) {
            seated.send(lobby.toString());
        }
        if (game.seats.size() == game.capacity) {
            begin(game);
        }
    }

    private boolean gameTaken(String gameName) {
        for (Game game : this.games) {
            if (gameName.equals(game.name)) {
                return true;
            }
        }
        return false;
    }

    private void begin(Game game) {
        game.started = true;
        for (int i = 0; i < 53; i++) {
            game.deck.add(i);
        }
        Collections.shuffle(game.deck);
        int count = game.seats.size();
        game.first = (int) (Math.random() * count);
        game.current = game.first;
        game.hands = new int[count];
        for (int seat = 0; seat < count; seat++) {
            game.hands[seat] = seat == game.first ? 8 : 7;
        }
        for (Player seated : game.seats) {
            seated.send("3");
        }
    }

    /** The deal as this player sees it: turns before theirs, the names from theirs on, the deck. */
    private void deal(Player player) {
        Game game = player.game;
        if (game == null || !game.started) {
            return;
        }
        int count = game.seats.size();
        int seat = game.seats.indexOf(player);
        StringBuilder deal = new StringBuilder("11:").append(((seat - game.first) % count + count) % count).append(':').append(count);
        for (int i = 0; i < count; i++) {
            deal.append(':').append(game.seats.get((seat + i) % count).name);
        }
        deal.append(':').append(SECONDS);
        for (int card : game.deck) {
            deal.append(':').append(card);
        }
        player.send(deal.toString());
        player.dealt = true;
        for (String held : player.held) {
            player.send(held);
        }
        player.held.clear();
    }

    /** Relays a move of the seat whose turn it is to the others and counts its hand. */
    private void move(Player player, String[] parts, String message) {
        Game game = player.game;
        if (game == null || !game.started || game.seats.indexOf(player) != game.current) {
            return;
        }
        if (parts[0].equals("4")) {
            game.hands[game.current]++;
        } else if (parts[0].equals("6")) {
            game.hands[game.current] -= parts.length - 1;
        } else {
            game.hands[game.current]--;
        }
        for (Player seated : game.seats) {
            if (seated != player) {
                seated.sendInGame(message);
            }
        }
    }

    private void endTurn(Player player) {
        Game game = player.game;
        if (game == null || !game.started || game.seats.indexOf(player) != game.current) {
            return;
        }
        if (game.hands[game.current] <= 0) {
            this.wins.merge(player.id, 1, Integer::sum);
            for (Player seated : game.seats) {
                seated.sendInGame("9:15");
                seated.game = null;
            }
            this.games.remove(game);
            return;
        }
        game.current = (game.current + 1) % game.seats.size();
        for (int seat = 0; seat < game.seats.size(); seat++) {
            game.seats.get(seat).sendInGame(seat == game.current ? "9:14:" + SECONDS : "9:13");
        }
    }

    /** A player who leaves a lobby leaves its list; one who leaves a game ends it for all. */
    private synchronized void leave(Player player) {
        this.players.remove(player);
        player.close();
        Game game = player.game;
        if (game == null) {
            return;
        }
        game.seats.remove(player);
        if (game.started) {
            for (Player seated : game.seats) {
                seated.close();
            }
            this.games.remove(game);
        } else if (game.seats.isEmpty()) {
            this.games.remove(game);
        }
    }

    // ---- the web service ----

    private void answerWeb(SSLSocket socket) throws IOException {
        try (SSLSocket s = socket) {
            InputStream in = s.getInputStream();
            String requestLine = readLine(in);
            int length = 0;
            String header;
            while (!(header = readLine(in)).isEmpty()) {
                if (header.toLowerCase().startsWith("content-length:")) {
                    // Only Content-Length is read, so a chunked body, which HTTP/1.1 allows, is
                    // left unread and taken as empty.
                    length = Integer.parseInt(header.substring(15).trim());
                }
            }
            byte[] body = new byte[length];
            new DataInputStream(in).readFully(body);
            String path = requestLine.split(" ")[1];
            String answer = web(path.substring(path.lastIndexOf('/') + 1), new String(body, StandardCharsets.UTF_8));
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            OutputStream out = s.getOutputStream();
            // Every request, whatever its method or path, is answered 200 OK with an XML body, and
            // the connection is closed after that one answer, whatever keep-alive was asked for.
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/xml\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8));
            out.write(bytes);
            out.flush();
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(String body) {
        Map<String, String> values = new HashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                values.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** The players by wins, most first. */
    private List<String> ranking() {
        List<String> ids = new ArrayList<>(this.wins.keySet());
        ids.sort((a, b) -> this.wins.get(b) - this.wins.get(a));
        return ids;
    }

    private synchronized String web(String method, String body) {
        if (method.equals("crash.php")) {
            String report = form(body).get("stacktrace");
            this.crashReports.add(report);
            System.out.println("Crash report:\n" + report);
            return "<response><result>0</result></response>";
        }
        Map<String, String> values = form(body);
        switch (method) {
            case "c.php":
                String user = values.getOrDefault("a", "");
                if (this.accounts.containsKey(user)) {
                    return "<response><result>1</result></response>";
                }
                String id = UUID.randomUUID().toString();
                this.accounts.put(user, id);
                return "<response><result>0</result><id>" + id + "</id></response>";
            case "f.php":
                StringBuilder scores = new StringBuilder("<response><highscores>");
                for (String player : ranking()) {
                    scores.append("<highscore><name>").append(escape(this.names.getOrDefault(player, "?"))).append("</name><wins>")
                        .append(this.wins.get(player)).append("</wins></highscore>");
                }
                return scores.append("</highscores></response>").toString();
            case "g.php":
                return "<response><online>" + this.players.size() + "</online></response>";
            case "h.php":
                return "<response><position>" + (ranking().indexOf(values.getOrDefault("a", "")) + 1) + "</position></response>";
            default:
                return "<response><result>1</result></response>";
        }
    }
}
