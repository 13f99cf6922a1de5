/*
 * Robolectric tests of the card rules. setUp wires settings, a log and a sound manager into the
 * services and builds a BiddingState. The table is read from that state by reflection. runUntil
 * drives update until a state is reached, and dealToSeatZero stacks the deck so seat 0 holds
 * chosen cards. Other tests build a SolitaireBoard or Meld directly.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import app.config.DebugLog;
import app.core.GameServices;
import app.core.SoundManager;
import app.game.BiddingState;
import app.game.Card;
import app.game.GameContext;
import app.game.Meld;
import app.game.Settings;
import app.game.SolitaireBoard;
import app.game.Table;

@RunWith(RobolectricTestRunner.class)
public class GameRulesTest {
    private GameServices services;
    private BiddingState game;
    private Table table;

    @Before
    public void setUp() {
        Settings settings = new Settings();
        this.services = new GameServices(new GameContext(), settings);
        this.services.setLog(new DebugLog());
        this.services.setSoundManager(new SoundManager(RuntimeEnvironment.getApplication(), settings, new String[0]));
        this.game = new BiddingState(this.services);
        // Read by reflection from the game's field named table, so tests can rig the deal and
        // query the phase.
        this.table = ReflectionHelpers.getField(this.game, "table");
    }

    private void runUntil(int state) {
        // The 5000-update cap turns a stuck state into a failed assert instead of a hang.
        for (int i = 0; i < 5000 && this.game.getState() != state; i++) {
            this.game.update();
        }
        assertEquals(state, this.game.getState());
    }

    /**
     * Counts the cards in all four seats' melds, so a turn's lay-downs can be added back when
     * checking hand sizes.
     */
    private int rackCards() {
        int count = 0;
        for (int seat = 0; seat < 4; seat++) {
            for (Meld meld : this.game.getMelds(seat)) {
                count += meld.getCards().size();
            }
        }
        return count;
    }

    /** Deals so that seat 0, which goes first, gets the given eight cards. */
    private void dealToSeatZero(int... cards) {
        List<Card> deck = new ArrayList<>();
        Set<Integer> mine = new HashSet<>();
        for (int card : cards) {
            mine.add(card);
        }
        List<Integer> others = new ArrayList<>();
        // Card indices run 0 to 52, 53 cards; the 45 not chosen go to the other seats and the rest
        // of the deck.
        for (int i = 0; i < 53; i++) {
            if (!mine.contains(i)) {
                others.add(i);
            }
        }
        // Cards are dealt from the end of the deck, one a seat in turn from seat 0.
        int[] order = new int[53];
        int next = 0;
        // 29 cards are dealt, 8 to seat 0 and 7 to each other seat. Seat 0 gets every fourth card,
        // and dealt 4 puts cards[1] at order[48].
        for (int dealt = 0; dealt < 29; dealt++) {
            order[52 - dealt] = dealt % 4 == 0 ? cards[dealt / 4] : others.get(next++);
        }
        // Fills order[0] to order[23], the 24 undealt cards; with the 21 dealt to others, this
        // uses all 45.
        for (int i = 0; i <= 52 - 29; i++) {
            order[i] = others.get(next++);
        }
        for (int index : order) {
            deck.add(new Card(index));
        }
        this.table.startRound(0, 4, new String[] { "You", "CPU", "CPU", "CPU" }, deck);
    }

    @Test
    public void aCpuTurnDrawsOneCardAndDiscardsOne() {
        // Plays the human turn by hand, drawing once and discarding the first card. State 3 then
        // has another seat current.
        this.game.startBidding();
        runUntil(4);
        SolitaireBoard me = this.game.getBoard();
        me.drawCard(true);
        runUntil(4);
        me.selectIndex(0);
        me.discardSelected();
        runUntil(3);

        int seat = this.table.getCurrentPlayer();
        int hand = this.game.getHand(seat).size();
        int piles = this.game.getStock().size() + this.game.getDiscards().size();
        int rack = rackCards();
        // The places a card drawn this turn can come from are the seat's hand, the stock and the
        // top discard; the new top discard must be one of these.
        Set<Card> before = new HashSet<>(this.game.getHand(seat));
        before.addAll(this.game.getStock());
        before.add(this.game.getDiscards().get(this.game.getDiscards().size() - 1));
        // Updates until the turn passes or the state changes, so exactly one CPU turn is played.
        while (this.table.getCurrentPlayer() == seat && this.game.getState() == 3) {
            this.game.update();
        }
        // Draw one and discard one leaves the hand size unchanged once cards laid into melds are
        // added back.
        assertEquals(hand, this.game.getHand(seat).size() + rackCards() - rack);
        // One card leaves the piles and one returns, so their total stays the same.
        assertEquals(piles, this.game.getStock().size() + this.game.getDiscards().size());
        Card top = this.game.getDiscards().get(this.game.getDiscards().size() - 1);
        assertTrue(before.contains(top));
        assertFalse(this.game.getHand(seat).contains(top));
    }

    @Test
    public void aFinishedHandEndsTheRoundWithItsSeatAsWinner() {
        // Three sevens, a run of four hearts, and a spare two of spades.
        dealToSeatZero(6, 19, 32, 14, 15, 16, 17, 27);
        runUntil(4);
        SolitaireBoard me = this.game.getBoard();
        // Discarding the spare two leaves seven cards that all meld.
        me.selectIndex(position(me, 27));
        me.discardSelected();
        // The round's end waits 60 updates with the cards shown before the end panel.
        int waited = 0;
        for (int i = 0; i < 5000 && this.table.getPhase() != 7; i++) {
            this.game.update();
            // Counts updates that end in phase 5, the wait before phase 7.
            waited += this.table.getPhase() == 5 ? 1 : 0;
        }
        assertTrue(waited >= 59);
        assertTrue(this.game.isWon());
        // The winning seat 0 stays the current player.
        assertEquals(0, this.table.getCurrentPlayer());
    }

    @Test
    public void aCpuHoldingAPairTakesTheDiscardOfThatRank() {
        List<Card> stock = new ArrayList<>();
        List<Card> discard = new ArrayList<>();
        // Three cards, 49 to 51, form the stock.
        for (int index = 49; index < 52; index++) {
            stock.add(new Card(index));
        }
        SolitaireBoard cpu = new SolitaireBoard(this.services, stock, discard);
        cpu.startAt(1);
        // A pair of fives (clubs and hearts) and five cards that join nothing.
        for (int index : new int[] { 4, 17, 0, 15, 32, 47, 23 }) {
            cpu.addCard(new Card(index));
        }
        List<Card> all = new ArrayList<>(stock);
        all.addAll(cpu.getCards());
        // Ticks until tick returns true, updating every card each pass, for at most 5000 passes.
        for (int i = 0; i < 5000 && !cpu.tick(); i++) {
            for (Card card : all) {
                card.update();
            }
        }
        // Index 30 has rank 30 % 13 = 4, the same as 4 and 17, so it is the third five.
        Card five = new Card(30);
        discard.add(five);
        // Gives the board up to 100 ticks while its state stays 0.
        for (int i = 0; i < 100 && cpu.getState() == 0; i++) {
            cpu.tick();
        }
        assertFalse(discard.contains(five));
        assertEquals(2, stock.size());
    }

    @Test
    public void aRunOfQueenKingAndAceHoldsTheAceHighAndTakesTheJack() {
        Meld run = new Meld();
        run.start(0, 0, true);
        // Indices 0, 11 and 12 are the ace, queen and king of one suit.
        run.setCards(new ArrayList<>(List.of(new Card(0), new Card(11), new Card(12))));
        Card last = null;
        for (Card card : run.getCards()) {
            last = card;
        }
        // The ace is held after the king, so the run is ace high.
        assertEquals(0, last.index);
        // Index 10, the jack, extends the run downward.
        assertTrue(run.canAppend(new Card(10)));
    }

    @Test
    public void aCardOfASetLaysDownItsWholeGroupAndALooseCardNothing() {
        dealToSeatZero(6, 19, 32, 14, 15, 16, 17, 27);
        runUntil(4);
        SolitaireBoard me = this.game.getBoard();
        // With no selection, collectMatchingIndices finds nothing.
        me.selectIndex(-1);
        assertTrue(me.collectMatchingIndices().isEmpty());
        // The loose two joins nothing, so all eight cards stay in hand.
        me.selectIndex(position(me, 27));
        assertTrue(me.collectMatchingIndices().isEmpty());
        assertEquals(8, me.getCards().size());

        // Selecting one seven moves all three, 6, 19 and 32, to pile 0: 8 cards become 5.
        me.selectIndex(position(me, 19));
        assertEquals(3, me.collectMatchingIndices().size());
        assertEquals(5, me.getCards().size());
        assertEquals(3, me.getPiles()[0].getCards().size());
        for (Card card : me.getPiles()[0].getCards()) {
            assertEquals(6, card.getRank());
        }
    }

    /**
     * Linear scan for a card's position in the hand; -1 when absent, which selectIndex takes as no
     * selection.
     */
    private static int position(SolitaireBoard board, int index) {
        int position = 0;
        for (Card card : board.getCards()) {
            if (card.index == index) {
                return position;
            }
            position++;
        }
        return -1;
    }
}
