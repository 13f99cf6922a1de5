/*
 * Runs a four-seat offline round on a Table. startBidding shuffles and deals; update, called once
 * a frame, steps the table and then the board of the seat whose turn it is. A CPU seat's board
 * moves on by tick and the player's by checkCompletion, and each returns true when its turn is
 * over. The getters pass the table's melds, piles, hands and phase straight through.
 */
package app.game;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import app.config.RandomUtil;
import app.core.GameServices;

/**
 * The offline game: seat 0 is the player and seats 1 to 3 are played by the CPU. The states are
 * the table's phases: 0 idle, 3 a CPU seat plays, 4 seat 0 plays, 7 over.
 */
public class BiddingState {
    /**
     * Seat names by index; seat 0 is the player.
     */
    private static final String[] NAMES = { "You", "CPU", "CPU", "CPU" };
    private final Table table;

    public BiddingState(GameServices services) {
        this.table = new Table(services);
    }

    /**
     * Deals a shuffled deck of all 53 cards to four seats, from a random first seat.
     */
    public void startBidding() {
        // The cards are numbered 0 to 52, one of each.
        List<Card> deck = new ArrayList<>(53);
        for (int i = 0; i < 53; i++) {
            deck.add(new Card(i));
        }
        Collections.shuffle(deck);
        this.table.startRound(RandomUtil.nextInt(4), 4, NAMES, deck);
    }

    /**
     * Advances the table and plays the turn of the current seat; a seat that has ended its turn
     * passes it on, or ends the round when its hand is finished.
     */
    public void update() {
        // The table moves first, so the phase read below is already this frame's phase.
        this.table.update();
        SolitaireBoard board = this.table.getCurrentSeat();
        boolean turnOver;
        if (this.table.getPhase() == 3) {
            turnOver = board.tick();
        } else if (this.table.getPhase() == 4) {
            turnOver = board.checkCompletion();
        } else {
            // Any other phase leaves the boards alone.
            return;
        }
        if (turnOver) {
            if (board.isSolved()) {
                // A finished hand sends action 15 instead of passing the turn.
                this.table.onAction(15);
            } else {
                // Sends action 14 when the turn would wrap back to seat 0, otherwise 13: seat 3
                // sends 14, and seats 0 to 2 send 13.
                this.table.onAction((this.table.getCurrentPlayer() + 1) % 4 == 0 ? 14 : 13);
            }
        }
    }

    public int getState() {
        return this.table.getPhase();
    }

    /**
     * Whether seat 0 finished its hand first.
     */
    public boolean isWon() {
        // Phase 7 with seat 0 still current means the round ended on the player's turn.
        return this.table.getPhase() == 7 && this.table.getCurrentPlayer() == 0;
    }

    /**
     * The seat whose turn it is; on seat 0's turn it takes the touches.
     */
    public SolitaireBoard getBoard() {
        return this.table.getCurrentSeat();
    }

    public Meld[] getMelds(int player) {
        return this.table.getMelds(player);
    }

    public List<Card> getStock() {
        return this.table.getStock();
    }

    public List<Card> getDiscards() {
        return this.table.getDiscards();
    }

    public Set<Card> getHand(int player) {
        return this.table.getHand(player);
    }

    public void reset() {
        this.table.reset();
    }
}
