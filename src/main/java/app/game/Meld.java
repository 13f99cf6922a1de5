/*
 * A row or column of overlapping cards that holds either a group of equal ranks or a run in one
 * suit. setCards fixes the kind, suit and rank from its list, and canAppend checks a new card
 * against them. Every change re-targets all cards through layoutCards and turns them face up.
 * start sets the origin and direction and empties the meld for reuse.
 */
package app.game;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class Meld {
    /**
     * A TreeSet kept in Card order, so iteration runs from the lowest rank to the highest.
     */
    private final Set<Card> cards = new TreeSet<>();
    public int width;
    public int height;
    private boolean horizontal;
    private boolean isGroup;
    public int originX;
    public int originY;
    private int rank;
    private int suit;

    /**
     * Gives every card a new target each call. width or height grows from 55 or 77 by 18 per card, so
     * three horizontal cards give width 109.
     */
    private void layoutCards() {
        if (this.horizontal) {
            int cx = this.originX;
            this.width = 55;
            for (Card card : this.cards) {
                card.groupNumber = 0;
                card.runNumber = 0;
                card.setFaceUp(true);
                card.moveTo(cx, this.originY);
                cx += 18;
                this.width += 18;
            }
            return;
        }
        int cy = this.originY;
        this.height = 77;
        for (Card card : this.cards) {
            card.groupNumber = 0;
            card.runNumber = 0;
            card.setFaceUp(true);
            card.moveTo(this.originX, cy);
            cy += 18;
            this.height += 18;
        }
    }

    public void addCard(Card card) {
        this.cards.add(card);
        layoutCards();
    }

    /**
     * An empty meld accepts nothing. In a run the card must extend either end by one rank, and the
     * first and last cards in the set are the lowest and highest. An ace offered after a king is
     * given rank 13 before true is returned.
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
            card.setRank(13);
            return true;
        }
        return false;
    }

    /**
     * The list needs at least two cards. The meld is a group when the first two cards share a
     * rank; otherwise it is a run in the first card's suit. In a run that holds both a king and an
     * ace, the ace becomes rank 13 so it sorts after the king.
     */
    public void setCards(List<Card> list) {
        Card first = list.get(0);
        this.isGroup = first.getRank() == list.get(1).getRank();
        this.suit = first.getSuit();
        this.rank = first.getRank();
        if (!this.isGroup) {
            Card king = null;
            Card ace = null;
            for (Card c : list) {
                if (c.getRank() == 12) {
                    king = c;
                } else if (c.getRank() == 0) {
                    ace = c;
                }
            }
            if (!(king == null || ace == null)) {
                ace.setRank(13);
            }
        }
        // Added after the ace's change, so the set sorts it by its new rank.
        this.cards.addAll(list);
        layoutCards();
    }

    /**
     * Clears the cards and resets the bounds; a horizontal meld starts wider.
     */
    public void start(int startX, int startY, boolean horiz) {
        this.originX = startX;
        this.originY = startY;
        this.horizontal = horiz;
        if (this.horizontal) {
            this.width = 110;
        } else {
            this.width = 55;
        }
        this.height = 77;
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
