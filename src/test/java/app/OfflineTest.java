/*
 * Plays whole offline games by tapping, on the same simulated screen as the menu tests. The first
 * test loops until the table screen's state reaches 4 and then checks that the result is saved.
 * The second brings the game to a fresh turn of yours and checks that taps no rule accepts leave
 * the hand and piles unchanged.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import app.device.Device;
import app.device.ShadowGLUtils;
import app.game.BiddingState;
import app.game.Card;
import app.game.Settings;
import app.game.SolitaireBoard;
import app.game.screen.TableScreen;
import app.game.screen.TitleScreen;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = ShadowGLUtils.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OfflineTest {
    @Test
    public void aWholeOfflineGameEndsWithThePanelAndTheResultIsRecorded() throws Exception {
        Device device = new Device().startAfterFirstRun();
        device.frames(20);
        device.tap(230, 191);
        device.frames(30);
        assertTrue(device.screen() instanceof TableScreen);
        TableScreen table = (TableScreen) device.screen();
        BiddingState game = ReflectionHelpers.getField(table, "bidding");
        long start = System.currentTimeMillis();
        int turns = 0;
        // A five-minute wall-clock cap ends the loop even if the game stalls.
        long end = System.currentTimeMillis() + 300000;
        while ((int) ReflectionHelpers.getField(table, "state") != 4 && System.currentTimeMillis() < end) {
            SolitaireBoard board = game.getBoard();
            // Acts only when the game is in state 4 and no card is current.
            if (game.getState() == 4 && board.getCurrent() == null) {
                if (board.getState() == 0) {
                    // With the board in state 0, 320,230 is tapped; each such tap counts as one of
                    // your turns.
                    device.tap(320, 230);
                    turns++;
                } else {
                    Card first = board.getCards().iterator().next();
                    // Taps inside the first hand card, 10 and 30 pixels in from its corner, then
                    // taps 470,230.
                    device.tap((int) first.x + 10, (int) first.y + 30);
                    device.tap(470, 230);
                }
            }
            device.fastFrames(1);
        }
        System.out.println("Game over after " + turns + " turns of yours in " + (System.currentTimeMillis() - start) + " ms");
        Settings settings = device.services().getSettings();
        // 400,287 leaves the end panel for the title screen.
        device.tap(400, 287);
        device.frames(30);
        assertTrue(device.screen() instanceof TitleScreen);
        String xml = settings.toXml();
        // Exactly one win or one loss must be recorded, matching isWon; the XML is the failure
        // message.
        assertTrue(xml, xml.contains(game.isWon() ? "<wins>1</wins>" : "<losses>1</losses>"));
    }

    @Test
    public void aTapThatFitsNoRuleChangesNothing() throws Exception {
        Device device = new Device().startAfterFirstRun();
        device.frames(20);
        device.tap(230, 191);
        device.frames(30);
        TableScreen table = (TableScreen) device.screen();
        BiddingState game = ReflectionHelpers.getField(table, "bidding");
        // A two-minute cap ends the loop even if the game stalls.
        long end = System.currentTimeMillis() + 120000;
        // Loops until it is your turn, nothing is current and the board is in state 0.
        while ((game.getState() != 4 || game.getBoard().getCurrent() != null || game.getBoard().getState() != 0)
            && System.currentTimeMillis() < end) {
            if (game.getState() == 4 && game.getBoard().getCurrent() == null) {
                // Dealt eight cards: the first turn only discards.
                Card first = game.getBoard().getCards().iterator().next();
                device.tap((int) first.x + 10, (int) first.y + 30);
                device.tap(470, 230);
            }
            device.fastFrames(1);
        }
        SolitaireBoard me = game.getBoard();
        // A tap at 600,120 leaves the board in state 0.
        device.tap(600, 120);
        assertEquals(0, me.getState());
        device.tap(320, 230);
        // Frames run until the drawn card is no longer current.
        while (me.getCurrent() != null) {
            device.fastFrames(1);
        }
        int hand = me.getCards().size();
        int index = 0;
        Card loose = null;
        for (Card card : me.getCards()) {
            // A loose card has runNumber and groupNumber both 0; index tracks its position in the
            // hand.
            if (card.runNumber == 0 && card.groupNumber == 0) {
                loose = card;
                break;
            }
            index++;
        }
        // The checks run only if the hand has such a card.
        if (loose != null) {
            device.tap((int) loose.x + 10, (int) loose.y + 30);
            assertEquals(index, me.getSelectedIndex());
            // Not part of a set: the pile area takes nothing, and no meld takes a card before
            // your own first meld.
            device.tap(330, 300);
            device.tap(50, 240);
            device.fastFrames(5);
            // The hand keeps its size and pile 0 stays empty.
            assertEquals(hand, me.getCards().size());
            assertTrue(me.getPiles()[0].getCards().isEmpty());
        }
    }
}
