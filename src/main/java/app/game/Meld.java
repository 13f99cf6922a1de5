package app.game;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Cards stay sorted by rank, then suit, in a TreeSet. The meld lays them out from its origin in
 * 18-pixel steps.
 */
public class Meld {
    private final Set<Card> cards = new TreeSet<>();
    public int endX;
    public int endY;
    private boolean horizontal;
    private boolean isGroup;
    public int originX;
    public int originY;
    private int rank;
    private int suit;

    /**
     * Gives every card a new target each call. endX or endY grows from 55 or 77 by 18 per card, so
     * three horizontal cards give endX 109.
     */
    private void layoutCards() {
        if (this.horizontal) {
            int cx = this.originX;
            this.endX = 55;
            for (Card card : this.cards) {
                card.moveFrames = 0;
                card.moveCount = 0;
                card.setFaceUp(true);
                card.moveTo(cx, this.originY);
                cx += 18;
                this.endX += 18;
            }
            return;
        }
        int cy = this.originY;
        this.endY = 77;
        for (Card card2 : this.cards) {
            card2.moveFrames = 0;
            card2.moveCount = 0;
            card2.setFaceUp(true);
            card2.moveTo(this.originX, cy);
            cy += 18;
            this.endY += 18;
        }
    }

    public void addCard(Card card) {
        this.cards.add(card);
        layoutCards();
    }

    /**
     * An empty meld accepts nothing. A group needs the same rank. A run needs the same suit and a
     * rank one below the first card or one above the last.
     */
    public boolean canAppend(Card card) {
        if (this.cards.isEmpty()) {
            return false;
        }
        if (this.isGroup) {
            return card.getRank() == this.rank;
        }
        if (card.getSuit() != this.suit) {
            return false;
        }
        Iterator<Card> it = this.cards.iterator();
        Card start = it.next();
        if (card.getRank() == start.getRank() - 1) {
            return true;
        }
        Card end = start;
        while (it.hasNext()) {
            end = it.next();
        }
        if (card.getRank() == end.getRank() + 1) {
            return true;
        }
        // An ace after a king counts as high
        if (card.getRank() == 0 && end.getRank() == 12) {
            // This changes the card even if the caller then does not add it; rank 13 sorts after
            // the king.
            card.setRank(13);
            return true;
        }
        return false;
    }

    /**
     * Needs at least two cards. Equal ranks in the first two cards mark a group, and suit and rank
     * are taken from the first card.
     */
    public void setCards(List<Card> list) {
        Card first = list.get(0);
        this.isGroup = first.getRank() == list.get(1).getRank();
        this.suit = first.getSuit();
        this.rank = first.getRank();
        // In a run holding both a king and an ace, the ace becomes rank 13 so it sits above the
        // king.
        if (!this.isGroup) {
            Card lowest = null;
            Card highest = null;
            for (Card c : list) {
                if (c.getRank() == 12) {
                    lowest = c;
                } else if (c.getRank() == 0) {
                    highest = c;
                }
            }
            if (!(lowest == null || highest == null)) {
                highest.setRank(13);
            }
        }
        // Added after the ace's change, so the set sorts it by its new rank.
        this.cards.addAll(list);
        layoutCards();
    }

    /**
     * Clears the cards and resets the end bounds; a horizontal meld starts wider.
     */
    public void start(int startX, int startY, boolean horiz) {
        this.originX = startX;
        this.originY = startY;
        this.horizontal = horiz;
        if (this.horizontal) {
            this.endX = 110;
        } else {
            this.endX = 55;
        }
        this.endY = 77;
        this.cards.clear();
    }

    public Set<Card> getCards() {
        return this.cards;
    }

    @Override
    public String toString() {
        return this.cards.toString();
    }
}
