/*
 * Drives the app's online menu on a Robolectric device against a StandInServer, which every socket
 * reaches as a SOCKS proxy, and checks public, private, refused and lost games. setUp leaves the
 * title screen in ONLINE_MENU. From there a SocketPlayer takes the second seat over the wire while
 * the device is advanced frame by frame. playAgainst and endPanelBackToTheMenu share the game
 * flow: the first plays until the table screen's state field reaches 4, and the second checks the
 * other seat and returns to the title screen. tearDown stops the device first, then clears the
 * proxy properties and stops the server.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import app.device.Device;
import app.device.ShadowGLUtils;
import app.game.Card;
import app.game.SolitaireBoard;
import app.game.Table;
import app.game.screen.TableScreen;
import app.game.screen.TitleScreen;
import app.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = ShadowGLUtils.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OnlineTest {
    /**
     * Values of the title screen's private state field as read by titleState; the assertions
     * depend on these matching the screen's own numbering.
     */
    private static final int FAILED = 4, ONLINE_MENU = 5, NAME_TAKEN = 11, NO_SUCH_GAME = 12, WAITING = 15, SERVER_FULL = 17;
    private StandInServer server;
    private Device device;

    /**
     * The proxy port is taken from getPort after start, not from the 0 passed in, and becomes the
     * SOCKS port for sockets opened without an explicit proxy, which covers the app's sockets.
     * Calling this again repoints the app at a new server.
     */
    private void startServer(int maxPlayers) throws Exception {
        this.server = new StandInServer(0, "target/stand-in-keys.p12", "changeit", maxPlayers).start();
        System.setProperty("socksProxyHost", "127.0.0.1");
        System.setProperty("socksProxyPort", String.valueOf(this.server.getPort()));
    }

    @Before
    public void setUp() throws Exception {
        startServer(100);
        // The 20 frames let the title screen come up before the tap; every test relies on the tap
        // ending in ONLINE_MENU.
        this.device = new Device().startAfterFirstRun();
        this.device.frames(20);
        this.device.tap(569, 191);
        assertEquals(ONLINE_MENU, titleState());
    }

    @After
    public void tearDown() throws Exception {
        this.device.stop();
        System.clearProperty("socksProxyHost");
        System.clearProperty("socksProxyPort");
        if (this.server != null) {
            this.server.stop();
        }
    }

    /**
     * Reads the private state field of whichever screen is current, so it is only called while a
     * TitleScreen is showing; ReflectionHelpers fails on a screen without that field.
     */
    private int titleState() {
        return ReflectionHelpers.getField(this.device.screen(), "state");
    }

    /**
     * Checks before each of at most 1500 single frames, then asserts once more so that running out
     * of frames fails the test; the bound counts frames, not time.
     */
    private void until(BooleanSupplier condition) {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            this.device.frames(1);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Plays a game on from the lobby: the app draws and discards on its turns, the other player
     * lays down seven cards and discards its last one on its first turn. Returns the app's table
     * at the end panel.
     */
    private Table playAgainst(SocketPlayer other) throws Exception {
        until(() -> this.device.screen() instanceof TableScreen);
        TableScreen screen = (TableScreen) this.device.screen();
        // The Table object is kept and read while the game runs, and later by
        // endPanelBackToTheMenu.
        Table table = ReflectionHelpers.getField(screen, "table");
        other.send("11");
        String[] deal = other.read().split(":");
        // A one-element array lets the lambda below change the flag. When the second field of the
        // reply is "0", the thread starts by acting as if it had read "9:14".
        final boolean[] first = { deal[1].equals("0") };
        Thread opponent = new Thread(() -> {
            try {
                String message;
                // While first is set the thread uses "9:14" without reading; after that it blocks
                // on read and stops when read returns null.
                while ((message = first[0] ? "9:14" : other.read()) != null) {
                    if (message.startsWith("9:14")) {
                        // "4:1" is sent only on turns after the first.
                        if (!first[0]) {
                            other.send("4:1");
                        }
                        // These seven indices come back as the seven-card meld that
                        // endPanelBackToTheMenu checks.
                        other.send("6:0:1:2:3:4:5:6");
                        other.send("5:0");
                        other.send("9");
                        // Clearing the flag makes the next pass read from the socket; otherwise
                        // the thread would send the same sequence forever.
                        first[0] = false;
                    }
                }
            } catch (Exception e) {
                // A read timeout or the socket closing only ends the thread; the failure then
                // shows in the state assertion after the loop.
                e.printStackTrace();
            }
        });
        opponent.start();
        // Wall-clock limit of 60 s, because each pass also sleeps; the loop ends early once the
        // screen state reaches 4.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end && (int) ReflectionHelpers.getField(screen, "state") != 4) {
            SolitaireBoard board = table.getCurrentSeat();
            // Acts only in table phase 4 when the current board has no current card: board state 0
            // takes one tap, and any other state taps 10 and 30 pixels into the first card and
            // then a second point.
            if (table.getPhase() == 4 && board.getCurrent() == null) {
                if (board.getState() == 0) {
                    this.device.tap(320, 230);
                } else {
                    Card card = board.getCards().iterator().next();
                    this.device.tap((int) card.x + 10, (int) card.y + 30);
                    this.device.tap(470, 230);
                }
            }
            this.device.fastFrames(1);
            // The 1 ms sleep gives the opponent thread time to run between frames.
            Thread.sleep(1);
        }
        assertEquals(4, (int) ReflectionHelpers.getField(screen, "state"));
        return table;
    }

    private void endPanelBackToTheMenu(Table table) {
        // The other player's seven cards arrived as its meld, and its hand is empty.
        assertFalse(table.isHumanTurn());
        assertEquals(7, table.getMelds(1)[0].getCards().size());
        assertTrue(table.getHand(1).isEmpty());
        // Waits for the title screen, then 20 frames so the caller's next tap lands on a drawn
        // screen.
        this.device.tap(400, 287);
        until(() -> this.device.screen() instanceof TitleScreen);
        this.device.frames(20);
    }

    @Test
    public void aPublicGameIsJoinedPlayedAndEnded() throws Exception {
        this.device.tap(400, 84);
        until(() -> titleState() == WAITING);
        try (SocketPlayer bob = new SocketPlayer(this.server.getPort())) {
            // The join is answered with exactly three messages in order: "1", the player list with
            // the app's default name "Player" and Bob, then "3".
            bob.send("1:Bob:bob-id");
            assertEquals("1", bob.read());
            assertEquals("21:Player:Bob", bob.read());
            assertEquals("3", bob.read());
            // Either condition ends the wait, since the game can start before a frame shows Bob in
            // the list.
            until(() -> ReflectionHelpers.<List<String>>getField(this.device.screen(), "playerNames").contains("Bob")
                || this.device.screen() instanceof TableScreen);
            endPanelBackToTheMenu(playAgainst(bob));
        }
        // After the game, no log message may contain the player id, checked over every ShadowLog
        // entry.
        String id = this.device.services().getSettings().getPlayerId();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains(id));
        }
    }

    @Test
    public void aPrivateGameIsCreatedBehindTheAdvertAndItsNameIsThenTaken() throws Exception {
        this.device.tap(400, 298);
        this.device.tap(505, 91);
        this.device.tap(599, 296);
        this.device.type("room");
        this.device.tap(600, 393);
        this.device.tap(225, 320);
        until(() -> titleState() == WAITING);
        try (SocketPlayer taken = new SocketPlayer(this.server.getPort())) {
            // While the app's game "room" waits, a second create under the same name is answered
            // with "19".
            taken.send("17:Eve:room:2:eve-id");
            assertEquals("19", taken.read());
        }
        try (SocketPlayer bob = new SocketPlayer(this.server.getPort())) {
            // Joining "room" by name gets the same three replies as a public join.
            bob.send("18:Bob:room:bob-id");
            assertEquals("1", bob.read());
            assertEquals("21:Player:Bob", bob.read());
            assertEquals("3", bob.read());
            endPanelBackToTheMenu(playAgainst(bob));
        }

        // Repeats setUp's tap to reach the online menu again after the first game.
        this.device.tap(569, 191);
        try (SocketPlayer eve = new SocketPlayer(this.server.getPort())) {
            // Eve holds "party" before the app asks for it, so the app's create must end in
            // NAME_TAKEN.
            eve.send("17:Eve:party:3:eve-id");
            assertEquals("1", eve.read());
            this.device.tap(400, 298);
            this.device.tap(599, 296);
            this.device.type("party");
            this.device.tap(600, 393);
            until(() -> titleState() == NAME_TAKEN);
        }
    }

    @Test
    public void aPrivateGameIsJoinedByNameAndAnUnknownOrEmptyNameIsRefused() throws Exception {
        this.device.tap(400, 191);
        this.device.type("nowhere");
        until(() -> titleState() == NO_SUCH_GAME);
        // After the refusal is dismissed, an empty name returns to ONLINE_MENU without a failure
        // state.
        this.device.tap(400, 405);
        this.device.tap(400, 191);
        this.device.type("");
        until(() -> titleState() == ONLINE_MENU);

        try (SocketPlayer eve = new SocketPlayer(this.server.getPort())) {
            eve.send("17:Eve:friends:2:eve-id");
            assertEquals("1", eve.read());
            // Eve's list grows from "21:Eve" to "21:Eve:Player" once the app joins by name.
            assertEquals("21:Eve", eve.read());
            this.device.tap(400, 191);
            this.device.type("friends");
            assertEquals("21:Eve:Player", eve.read());
            assertEquals("3", eve.read());
            endPanelBackToTheMenu(playAgainst(eve));
        }
    }

    @Test
    public void withoutTheServerTheJoinFailsAndAFullServerSaysSo() throws Exception {
        // With the server stopped before the first join, the join must end in FAILED.
        this.server.stop();
        this.device.tap(400, 84);
        until(() -> titleState() == FAILED);
        this.device.tap(400, 405);

        // The new server has room for no players and a new port that startServer writes into the
        // proxy property, so the next join ends in SERVER_FULL; tearDown then stops this server.
        startServer(0);
        this.device.tap(400, 84);
        until(() -> titleState() == SERVER_FULL);
    }

    @Test
    public void aLostConnectionShowsItsPanelAndOkLeaves() throws Exception {
        this.device.tap(400, 84);
        until(() -> titleState() == WAITING);
        try (SocketPlayer bob = new SocketPlayer(this.server.getPort())) {
            bob.send("1:Bob:bob-id");
            until(() -> this.device.screen() instanceof TableScreen);
            TableScreen screen = (TableScreen) this.device.screen();
            Table table = ReflectionHelpers.getField(screen, "table");
            // The server is stopped only once the table has started, so that the loss happens
            // during a game and must lead the screen to state 6.
            until(() -> table.isStarted());
            this.server.stop();
            until(() -> (int) ReflectionHelpers.getField(screen, "state") == 6);
            this.device.tap(400, 287);
            until(() -> this.device.screen() instanceof TitleScreen);
        }
    }
}
