/*
 * Calls ServerApi against a StandInServer reached through SOCKS proxy properties, and holds
 * winGame, which the screen tests also use to record wins. winGame takes the port from the
 * socksProxyPort property, so it only works after one of these setUps has set it. The tests check
 * sign-up, the ordering of high scores, positions, the online count, and what an unreachable
 * server gives.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.game.HighScore;
import app.net.ServerApi;
import app.net.ServerException;
import app.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ServerApiTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        this.server = new StandInServer(0, "target/stand-in-keys.p12", "changeit", 100).start();
        System.setProperty("socksProxyHost", "127.0.0.1");
        System.setProperty("socksProxyPort", String.valueOf(this.server.getPort()));
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("socksProxyHost");
        System.clearProperty("socksProxyPort");
        this.server.stop();
    }

    /** Two players play a public game that the winner ends by laying down all its cards. */
    static void winGame(String winner, String loser) throws Exception {
        int port = Integer.parseInt(System.getProperty("socksProxyPort"));
        try (SocketPlayer a = new SocketPlayer(port); SocketPlayer b = new SocketPlayer(port)) {
            // The loser joins first, then the winner; each side skips messages until it reads "3".
            a.send("1:" + loser + ":" + loser + "-id");
            b.send("1:" + winner + ":" + winner + "-id");
            String line;
            while ((line = a.read()) != null && !line.equals("3")) {
            }
            while ((line = b.read()) != null && !line.equals("3")) {
            }
            a.send("11");
            b.send("11");
            // When the second field of a's reply is "0", a sends "5:0" and "9" and b sends "4:0"
            // before b's own sequence; otherwise b starts its sequence at once.
            if (a.read().split(":")[1].equals("0")) {
                a.send("5:0");
                a.send("9");
                b.send("4:0");
            }
            b.send("6:0:1:2:3:4:5:6");
            b.send("5:0");
            b.send("9");
            String message;
            // Waits until a reads "9:15" or its connection closes; leaving the try then closes
            // both sockets.
            while ((message = a.read()) != null && !message.equals("9:15")) {
            }
        }
    }

    @Test
    public void eachAnswerIsReadFromTheStandInsData() throws Exception {
        ServerApi api = new ServerApi();
        String id = api.signUp("user-1", "secret", "");
        assertNotNull(id);
        try {
            // A second sign-up of the same user name must raise ServerException with exactly "Sign
            // up failed".
            api.signUp("user-1", "other", "");
            fail("a second sign-up of one user is refused");
        } catch (ServerException e) {
            assertEquals("Sign up failed", e.getMessage());
        }

        winGame("Bob", "Ann");
        winGame("Cid", "Ann");
        winGame("Cid", "Ann");
        // After Cid wins twice and Bob once, Cid is first with "2" and Bob second. The third slot
        // is null, so the array has slots beyond the ranked players.
        HighScore[] scores = api.getHighScores();
        assertEquals("Cid", scores[0].name);
        assertEquals("2", scores[0].score);
        assertEquals("Bob", scores[1].name);
        assertNull(scores[2]);
        assertEquals(2, api.getPosition("Bob-id"));
        // Positions are asked by id: Bob is 2, and Ann, who never won, gets 0.
        assertEquals(0, api.getPosition("Ann-id"));

        try (SocketPlayer online = new SocketPlayer(this.server.getPort())) {
            online.send("1:Dee:dee-id");
            // Dee's open connection is the one player online.
            assertEquals(1, api.getOnlineCount(id));
        }
    }

    @Test
    public void anUnreachableServerGivesServerExceptionOrNoneOnline() throws Exception {
        this.server.stop();
        ServerApi api = new ServerApi();
        try {
            api.getHighScores();
            fail();
        } catch (ServerException e) {
            // the screens show "failed"
        }
        // With no server, getHighScores throws while getOnlineCount gives 0 instead of throwing.
        assertEquals(0, api.getOnlineCount("x"));
    }
}
