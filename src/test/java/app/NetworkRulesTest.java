/*
 * Tests the client's message framing and the server's relaying. clientReading swaps the client's
 * input for a stream that hands over chosen pieces, one per read call. The server test connects
 * two socket players and checks each message each side receives, in order. The server is stopped
 * in finally even when an assert fails.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import app.config.DebugLog;
import app.net.NetworkClient;
import app.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class NetworkRulesTest {
    /** Gives the client its data in the given pieces, as the network may. */
    private static NetworkClient clientReading(String... pieces) {
        NetworkClient client = new NetworkClient(new DebugLog());
        // The field named input is replaced by reflection. The single-byte read throws, so the
        // client must read in blocks; after the last piece the stream returns -1.
        ReflectionHelpers.setField(client, "input", new DataInputStream(new InputStream() {
            private int piece;

            @Override
            public int read() {
                throw new UnsupportedOperationException();
            }

            @Override
            public int read(byte[] buffer, int offset, int length) {
                if (this.piece == pieces.length) {
                    return -1;
                }
                byte[] bytes = pieces[this.piece++].getBytes(StandardCharsets.UTF_8);
                // A piece is copied without checking its length, so it must fit the buffer the
                // client passes in.
                System.arraycopy(bytes, 0, buffer, offset, bytes.length);
                return bytes.length;
            }
        }));
        return client;
    }

    @Test
    public void messagesAreSplitAtTheTerminatorAndIncompleteOnesJoined() {
        // '@' ends a message: "3@21:Ann" yields "3", and "21:Ann" is joined with ":Bo" and "b@"
        // into "21:Ann:Bob". The final "7:1" never ends.
        NetworkClient client = clientReading("3@21:Ann", ":Bo", "b@9:14:60@9:13@", "7:1");
        assertEquals("3", client.readLineOrNull());
        assertEquals("21:Ann:Bob", client.readLineOrNull());
        assertEquals("9:14:60", client.readLineOrNull());
        assertEquals("9:13", client.readLineOrNull());
        // The connection ends with a message half sent: nothing more is read.
        assertNull(client.readLineOrNull());
    }

    @Test
    public void theServerRelaysMovesPassesTurnsAndEndsTheGameOnAnEmptyHand() throws Exception {
        // Connections use the port reported by getPort.
        StandInServer server = new StandInServer(0, "target/stand-in-keys.p12", "changeit", 100).start();
        try (SocketPlayer ann = new SocketPlayer(server.getPort()); SocketPlayer bob = new SocketPlayer(server.getPort())) {
            // Both players join with "1", a name and an id.
            ann.send("1:Ann:ann-id");
            bob.send("1:Bob:bob-id");
            assertEquals("1", ann.read());
            assertEquals("21:Ann", ann.read());
            assertEquals("21:Ann:Bob", ann.read());
            assertEquals("3", ann.read());
            assertEquals("1", bob.read());
            assertEquals("21:Ann:Bob", bob.read());
            assertEquals("3", bob.read());
            ann.send("11");
            bob.send("11");
            // A limit of 7 keeps any colons after the sixth field inside field 6.
            String[] annDeal = ann.read().split(":", 7);
            String[] bobDeal = bob.read().split(":", 7);
            assertEquals("Ann", annDeal[3]);
            assertEquals("Bob", bobDeal[3]);
            // Field 6 is the same for both, so both players get the same deal.
            assertEquals(annDeal[6], bobDeal[6]);
            // Field 1 is 0 for one player and 1 for the other, so the two sum to 1.
            assertEquals(1, Integer.parseInt(annDeal[1]) + Integer.parseInt(bobDeal[1]));
            // The player whose field 1 is 0 is taken to move first.
            SocketPlayer first = annDeal[1].equals("0") ? ann : bob;
            SocketPlayer second = first == ann ? bob : ann;

            // A move out of turn goes nowhere; the seat that plays is relayed.
            second.send("5:0");
            first.send("5:3");
            // second's message sent out of turn is dropped, so the next thing second reads is
            // first's "5:3".
            assertEquals("5:3", second.read());
            first.send("9");
            // The player who sent 9 and the other player get different replies.
            assertEquals("9:13", first.read());
            assertEquals("9:14:60", second.read());

            second.send("4:0");
            second.send("6:0:1:2:3:4:5:6");
            second.send("5:0");
            // second's messages reach first unchanged and in order.
            assertEquals("4:0", first.read());
            assertEquals("6:0:1:2:3:4:5:6", first.read());
            assertEquals("5:0", first.read());
            second.send("9");
            // After the second 9, both players get the same reply.
            assertEquals("9:15", first.read());
            assertEquals("9:15", second.read());
        } finally {
            server.stop();
        }
    }
}
