/*
 * Runs a card round for up to four seats. startRound seats the players and stacks the deck, and
 * update, called once per tick, animates every card and then advances a phase number. Phase 1
 * deals and phase 2 waits for the deal to settle. Phases 3 and 4 have no step in update and change
 * only through onAction and endTurn. Phases 8 and 5 reveal the finishing seat and wait, phase 6
 * logs the result and phase 7 ends. Most steps wait until cards are idle, and each seat is built
 * with the same stock and discard lists held here.
 */
package app.game;

import app.config.DebugLog;
import app.core.GameServices;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class Table {
    private final GameServices context;
    private final SolitaireBoard[] seats;
    private final List<Card> allCards;
    private final List<Card> stock;
    private final List<Card> discards;
    private int playerCount;
    private int phase;
    private int currentPlayer;
    private int dealCountdown;
    private int dealtCount;
    private int totalDeal;
    private int actionCount;
    private boolean started;

    public Table(GameServices context) {
        this.context = context;
        // Four boards are built whatever the player count, and each gets the same stock and
        // discard lists.
        this.seats = new SolitaireBoard[4];
        this.allCards = new ArrayList<>(52);
        this.stock = new ArrayList<>(52);
        this.discards = new ArrayList<>(52);
        for (int i = 0; i < 4; i++) {
            this.seats[i] = new SolitaireBoard(context, this.stock, this.discards);
        }
        this.phase = 0;
    }

    /**
     * Deals one card from the end of the stock every third update, round robin from the starting
     * seat, and only seat 0's cards are face up. Because seven cards go to each player plus one
     * more, the last card lands on the starting seat: two players starting at seat 1 deal 15
     * cards, and seat 1 gets 8. currentPlayer is not advanced after that last card, so it stays on
     * the starting seat. Once every card is dealt and idle, each seat rearranges and phase 2
     * follows.
     */
    private void dealCards() {
        if (this.dealtCount >= this.totalDeal) {
            Iterator<Card> it = this.allCards.iterator();
            boolean done = true;
            while (true) {
                if (!it.hasNext()) {
                    break;
                } else if (it.next().getState() != 0) {
                    done = false;
                    break;
                }
            }
            if (done) {
                for (int seat = 0; seat < this.playerCount; seat++) {
                    this.seats[seat].rearrange(false);
                    this.phase = 2;
                }
            }
        } else {
            if (--this.dealCountdown <= 0) {
                Card card = this.stock.remove(this.stock.size() - 1);
                if (this.currentPlayer == 0) {
                    card.setFaceUp(true);
                }
                this.seats[this.currentPlayer].addCard(card);
                if (++this.dealtCount < this.totalDeal) {
                    if (++this.currentPlayer >= this.playerCount) {
                        this.currentPlayer = 0;
                    }
                    this.dealCountdown = 3;
                }
            }
        }
    }

    /**
     * Once every card is idle, hints are recalculated for all four boards and play begins. The
     * phase is 4 when seat 0 holds 8 cards, meaning the deal started there, and 3 otherwise.
     */
    private void startPlaying() {
        Iterator<Card> it = this.allCards.iterator();
        boolean done = true;
        while (it.hasNext()) {
            if (it.next().getState() != 0) {
                done = false;
            }
        }
        if (done) {
            for (SolitaireBoard b : this.seats) {
                b.recalculateHints();
            }
            this.actionCount = 0;
            this.phase = this.seats[0].getCards().size() == 8 ? 4 : 3;
            this.started = true;
        }
    }

    /**
     * Leaves phase 8 for phase 5, with the 60-update wait, once every card is idle.
     */
    private void finishRound() {
        Iterator<Card> it = this.allCards.iterator();
        boolean done = true;
        while (it.hasNext()) {
            if (it.next().getState() != 0) {
                done = false;
            }
        }
        if (done) {
            this.seats[this.currentPlayer].revealCards();
            this.dealCountdown = 60;
            this.phase = 5;
        }
    }

    /**
     * Only cards in the player seats' hands are checked, not the stock or the discards. The sound
     * chosen depends on whether seat 0 is the current player.
     */
    private void finishGame() {
        boolean done = true;
        for (int i = 0; i < this.playerCount; i++) {
            Iterator<Card> it = this.seats[i].getCards().iterator();
            while (true) {
                if (it.hasNext()) {
                    if (it.next().getState() != 0) {
                        done = false;
                        break;
                    }
                } else {
                    break;
                }
            }
        }
        DebugLog log = this.context.getLog();
        if (done) {
            log.log("Ended after " + this.actionCount);
            for (int v = 0; v < this.playerCount; v++) {
                log.log("Player " + v + " had " + this.seats[v].getCards());
            }
            Meld[] rack = this.seats[0].getRack();
            for (Meld m : rack) {
                log.log("Meldpoint is " + m);
            }
            if (this.currentPlayer != 0) {
                this.context.getSoundManager().playSoundEffect("sound/353925__dr-skitz__boo.mp3");
            } else {
                this.context.getSoundManager().playSoundEffect("sound/274510__jbeetle__3-men-cheering.mp3");
            }
            this.phase = 7;
        }
    }

    /**
     * While any card of the current seat is still animating, the 60-update wait restarts. Once all
     * are idle it counts down, and at zero every seat's cards are revealed and phase 6 follows.
     */
    private void countdownRound() {
        Iterator<Card> it = this.seats[this.currentPlayer].getCards().iterator();
        boolean done = true;
        while (it.hasNext()) {
            if (it.next().getState() != 0) {
                done = false;
                this.dealCountdown = 60;
                break;
            }
        }
        if (done) {
            if (--this.dealCountdown <= 0) {
                for (int seat = 0; seat < this.playerCount; seat++) {
                    this.seats[seat].revealCards();
                }
                this.phase = 6;
            }
        }
    }

    /**
     * Counts only moving cards; a card that is flipping in state 2 does not make this true.
     */
    public boolean anyCardMoving() {
        Iterator<Card> it = this.allCards.iterator();
        while (it.hasNext()) {
            if (it.next().getState() == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * All cards update first, so a phase step sees positions and states from the same tick.
     */
    public void update() {
        for (Card c : this.allCards) {
            c.update();
        }
        switch (this.phase) {
            case 1:
                dealCards();
                return;
            case 2:
                startPlaying();
                return;
            case 5:
                countdownRound();
                return;
            case 6:
                finishGame();
                return;
            case 8:
                finishRound();
                return;
            default:
                return;
        }
    }

    public void endTurn() {
        this.phase = 3;
    }

    /**
     * Every call adds to the action total that is logged at the end. Action 13 sets phase 3, 14
     * sets phase 4 and 15 sets phase 8; any other value keeps the phase. The current seat's
     * selection is cleared, and then the turn passes to the next seat with wrap-around. In phase 8
     * the turn does not pass, so the finishing seat stays current for finishRound and
     * countdownRound.
     */
    public void onAction(int action) {
        this.actionCount++;
        switch (action) {
            case 13:
                this.phase = 3;
                break;
            case 14:
                this.phase = 4;
                break;
            case 15:
                this.seats[this.currentPlayer].recalculateHints();
                this.phase = 8;
                break;
        }
        this.seats[this.currentPlayer].clearSelection();
        if (this.phase != 8) {
            this.currentPlayer++;
            if (this.currentPlayer >= this.playerCount) {
                this.currentPlayer = 0;
            }
        }
    }

    /**
     * Seats take table positions 0 to 3, or 0 and 2 with two players, and only seat 0 is shown
     * face up. Every deck card starts face down at the stock spot (298, 201), and the stock keeps
     * the deck's order. The starting seat counts back from seat 0, so four players with turnOrder
     * 1 start at seat 3.
     */
    public void startRound(int turnOrder, int players, String[] names, List<Card> deck) {
        int slot = 0;
        this.playerCount = players;
        this.totalDeal = (players * 7) + 1;
        int position = 0;
        for (int seat = 0; seat < players; seat++) {
            this.seats[seat].startAt(position);
            this.seats[seat].setFaceUp(seat == 0);
            // Side seats show their name vertically, one character per line
            if (position == 1 || position == 3) {
                StringBuilder name = new StringBuilder();
                for (int c = 0; c < names[seat].length(); c++) {
                    if (name.length() != 0) {
                        name.append("\n");
                    }
                    name.append(names[seat].charAt(c));
                }
                this.seats[seat].setTitle(name.toString());
            } else {
                this.seats[seat].setTitle(names[seat]);
            }
            position += players == 2 ? 2 : 1;
        }
        this.allCards.clear();
        this.discards.clear();
        this.stock.clear();
        for (Card card : deck) {
            this.allCards.add(card);
            this.stock.add(card);
            card.setFaceUp(false);
            card.x = 298;
            card.y = 201;
        }
        // One array holds both piles of every seat, two per player, and the same array is handed
        // to each seat.
        Meld[] rack = new Meld[(players * 2)];
        for (int j = 0; j < players; j++) {
            rack[slot] = this.seats[j].getPiles()[0];
            rack[slot + 1] = this.seats[j].getPiles()[1];
            slot += 2;
        }
        for (int seat = 0; seat < players; seat++) {
            this.seats[seat].setRack(rack);
        }
        DebugLog log = this.context.getLog();
        if (turnOrder == 0) {
            log.log("Local player will go first.");
        }
        log.log("Local player will go " + turnOrder);
        this.currentPlayer = turnOrder == 0 ? 0 : this.playerCount - turnOrder;
        log.log("Setting current player to " + this.currentPlayer);
        this.dealtCount = 0;
        this.dealCountdown = 0;
        this.phase = 1;
    }

    /**
     * The lists are cleared rather than replaced, so the new boards and anything that got them
     * from the getters keep sharing them.
     */
    public void reset() {
        this.allCards.clear();
        this.stock.clear();
        this.discards.clear();
        for (int i = 0; i < 4; i++) {
            this.seats[i] = new SolitaireBoard(this.context, this.stock, this.discards);
        }
        this.started = false;
        this.phase = 0;
    }

    /**
     * Token 0 is skipped. Cards that come before any negative token go to the stock. A seat marker
     * picks seat abs(marker + 3), so -3 is seat 0 and -6 is seat 3. Card indexes are looked up in
     * allCards, which startRound fills. Stock and discard cards move to (298, 201) and (447, 201),
     * and then every board rearranges.
     */
    public void restoreState(String[] tokens) {
        this.stock.clear();
        this.discards.clear();
        for (SolitaireBoard b : this.seats) {
            b.getCards().clear();
        }
        int seat = 3;
        int location = -1;
        for (int t = 1; t < tokens.length; t++) {
            int cardIdx = Integer.parseInt(tokens[t]);
            // Negative tokens switch location: -1 stock, -2 discards, others a seat
            if (cardIdx < 0) {
                location = cardIdx;
                seat = Math.abs(cardIdx + 3);
            } else {
                for (Card c : this.allCards) {
                    if (c.index == cardIdx) {
                        if (location == -1) {
                            this.stock.add(c);
                            c.moveTo(298, 201);
                        } else if (location == -2) {
                            this.discards.add(c);
                            c.moveTo(447, 201);
                        } else if (location < 10) {
                            this.seats[seat].addCard(c);
                        }
                    }
                }
            }
        }
        for (SolitaireBoard board : this.seats) {
            board.rearrange(false);
        }
    }

    public SolitaireBoard getCurrentSeat() {
        return this.seats[this.currentPlayer];
    }

    public int getCurrentPlayer() {
        return this.currentPlayer;
    }

    public List<Card> getDiscards() {
        return this.discards;
    }

    public List<Card> getStock() {
        return this.stock;
    }

    public Set<Card> getHand(int player) {
        return this.seats[player].getCards();
    }

    public Meld[] getMelds(int player) {
        return this.seats[player].getPiles();
    }

    public String getPlayerName(int player) {
        return this.seats[player].getTitle();
    }

    public int getPhase() {
        return this.phase;
    }

    public boolean isStarted() {
        return this.started;
    }

    public boolean isHumanTurn() {
        return this.currentPlayer == 0;
    }
}
