/*
 * Manages one seat's hand in a rummy-style card game, sharing the stock and discard lists passed
 * in with the rest of the game. The hand is a sorted set that recalculateHints copies into slots,
 * where collectTriples tags sets and collectSequences tags runs, with placeJoker trying joker
 * values; those tags drive both lay-downs and discards. tick plays the computer's turn step by
 * step. drawCard, selectIndex, discardSelected, moveSelectedTo and collectMatchingIndices serve a
 * player-driven turn, which checkCompletion advances once the moving card's state returns to 0.
 * startAt must run before addCard deals, since it clears the hand and places the table piles.
 */
package app.game;

import app.config.RandomUtil;
import app.core.GameServices;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class SolitaireBoard {
	
	private final List<Card> stock;
	private final List<Card> discard;
	private final GameServices context;
	/**
	 * A TreeSet, so iteration follows the cards' natural order. Every index-based method
	 * (selection, discards, remote positions) counts positions in that order, and a card whose
	 * suit or rank changes must be removed before the change and added back after it.
	 */
	private final Set<Card> cards = new TreeSet<Card>();
	private final Set<Card> groupedCards = new HashSet<Card>();
	private final Set<Card> reservedCards = new HashSet<Card>();
	private final Set<Card> wantedCards = new HashSet<Card>();
	/**
	 * Room for a seven-card hand plus one drawn card. The collectors null out each slot they
	 * group, so a null marks a gap or a card already used.
	 */
	private final Card[] slots = new Card[8];
	/**
	 * The seat's two table melds. A laid-down group always goes to the first pile that is still
	 * empty.
	 */
	private final Meld[] piles = new Meld[] { new Meld(), new Meld() };
	
	private Meld[] rack;
	private Card current;
	private Card joker;
	/**
	 * Candidate joker values, encoded as suit * 13 + rank.
	 */
	final Set<Integer> jokerValues = new HashSet<Integer>();
	private int turnStep;
	private int selectedIndex;
	private int position;
	/**
	 * Counts ticks down between computer steps and is reset to 30 after each step.
	 */
	private int dropTimer;
	private boolean paused;
	private boolean rackOpen;
	private boolean laysDownGroups;
	private boolean drawsFaceUp = true;
	private String title;
	
	/**
	 * The stock and discard lists are kept by reference, so draws and discards here change the
	 * caller's lists.
	 */
	public SolitaireBoard(final GameServices context, final List<Card> stock, final List<Card> discard)
	{
		this.rack = new Meld[8];
		for (int i = 0; i < this.rack.length; ++i) {
			this.rack[i] = new Meld();
		}
		
		this.context = context;
		this.stock = stock;
		this.discard = discard;
	}
	
	/**
	 * Discards are appended to the stock and the whole stock is then reversed. Because this runs
	 * only when the stock has just emptied, discards A, B, C (C on top) become stock C, B, A, and
	 * since draws take the last element, A comes out first.
	 */
	private void recycleDiscards() {
		
		for (final Card card : this.discard) {
			
			card.setFaceUp(false);
			card.moveTo(298, 201);
			
			this.stock.add(card);
		}
		
		Collections.reverse(this.stock);
		this.discard.clear();
	}
	
	// Tries each candidate suit/rank for the joker until the hand forms seven matched cards.
	private void placeJoker() {
		
		for (final int n : this.jokerValues) {
			// For example, n = 27 gives suit 2 and rank 1.
			final int suit = n / 13;
			final int rank = n % 13;
			
			// The joker leaves the sorted set before its suit and rank change, because its place
			// in the set depends on them.
			final Iterator<Card> removeIterator = this.cards.iterator();
			while (removeIterator.hasNext()) {
				if (this.joker == removeIterator.next()) {
					removeIterator.remove();
					break;
				}
			}
			
			this.joker.setSuit(suit);
			this.joker.setRank(rank);
			boolean duplicate = false;
			for (final Card card : this.cards) {
				if (this.joker == card) {
					duplicate = true;
					break;
				}
			}
			
			this.cards.add(this.joker);
			if (duplicate) {
				continue;
			}
			
			// Slots are refilled in sorted order, so the joker sits where its new value sorts and
			// can join adjacent equal ranks or a run.
			int index = 0;
			for (final Card card : this.cards) {
				card.groupNumber = 0;
				card.runNumber = 0;
				this.slots[index] = card;
				++index;
			}
			
			// Both grouping orders are tried, because whichever pass runs first removes cards from
			// slots that the other pass might have used.
			this.groupedCards.clear();
			this.collectTriples();
			this.collectSequences();
			
			if (this.groupedCards.size() == 7) {
				return;
			}
			
			int index2 = 0;
			for (final Card card : this.cards) {
				card.groupNumber = 0;
				card.runNumber = 0;
				this.slots[index2] = card;
				++index2;
			}
			
			this.groupedCards.clear();
			this.collectSequences();
			this.collectTriples();
			
			if (this.groupedCards.size() != 7) {
				continue;
			}
			
			return;
		}
		
		// If no candidate yields seven grouped cards, the joker gets suit 4 and rank 0 and is
		// reinserted at its sorted place. groupedCards keeps the result of the last attempt.
		this.joker.setSuit(4);
		this.joker.setRank(0);
		
		final Iterator<Card> iterator = this.cards.iterator();
		while (iterator.hasNext()) {
			if (this.joker == iterator.next()) {
				iterator.remove();
				break;
			}
		}
		
		this.cards.add(this.joker);
	}
	
	/**
	 * Scans the rack melds in order and the hand in sorted order. It moves at most one card, the
	 * first that any meld accepts, and returns whether a card moved.
	 */
	private boolean addCardToRack() {
		
		for (final Meld meld : this.rack) {
			
			final Iterator<Card> iterator = this.cards.iterator();
			while (iterator.hasNext()) {
				
				final Card card = iterator.next();
				if (meld.canAppend(card)) {
					meld.addCard(card);
					iterator.remove();
					this.context.getSoundManager().playSoundEffect("sound/240776__sampleuser__card-flip.mp3");
					this.rearrange(false);
					return true;
				}
			}
		}
		
		return false;
	}
	
	private boolean selectMovableCard() {
		
		// A group can be laid down only while a pile is still empty. The first card in set order
		// that carries a set or run tag becomes current.
		if (this.piles[0].getCards().isEmpty() || this.piles[1].getCards().isEmpty()) {
			
			for (final Card card : this.cards) {
				if (card.groupNumber != 0 || card.runNumber != 0) {
					this.current = card;
					return true;
				}
			}
		}
		
		return false;
	}
	
	private void collectTriples() {
		// Set numbers start at 1, because a groupNumber of 0 marks a card outside any set. Only
		// equal ranks that sit next to each other in slots are counted, so grouping depends on
		// the set's order.
		int number = 0;
		for (int i = 0; i < 8; ++i) {
			
			if (this.slots[i] == null) {
				continue;
			}
			
			final int rank = this.slots[i].getRank();
			int length = 1;
			for (int j = i + 1; j < 8; ++j) {
				if (this.slots[j] == null || this.slots[j].getRank() != rank) {
					break;
				}
				
				++length;
			}
			
			// Pairs and runs of five or more equal ranks are skipped at this start. With ranks
			// 5,5,5,5,5, the start at the first card counts 5 and is skipped; the next start
			// counts 4 and forms a set of four.
			if (length != 3 && length != 4) {
				continue;
			}
			
			++number;
			
			this.slots[i].groupNumber = number;
			this.groupedCards.add(this.slots[i]);
			this.slots[i] = null;
			for (int k = i + 1; k < 8; ++k) {
				if (this.slots[k] == null || this.slots[k].getRank() != rank) {
					break;
				}
				
				this.slots[k].groupNumber = number;
				this.groupedCards.add(this.slots[k]);
				// Reaching seven grouped cards ends the search at once, and this card is left in
				// slots.
				if (this.groupedCards.size() == 7) {
					return;
				}
				
				this.slots[k] = null;
			}
		}
	}
	
	private void collectSequences() {
		// Runs are tagged through runNumber and numbered from 1, so 0 means the card is in no run.
		// A run skips cards of other suits but ends at the first card of its own suit that does
		// not continue it.
		int number = 0;
		for (int i = 0; i < 8; ++i) {
			
			if (this.slots[i] == null) {
				continue;
			}
			
			int length;
			// This first pass only measures the run. It skips nulls and cards of other suits and
			// stops at the first same-suit card that breaks the rank chain.
			for (int rank = this.slots[i].getRank() + 1, suit = this.slots[i].getSuit(), runLength = length = 1, j = i + 1; j < 8; ++j) {
				
				if (this.slots[j] != null && this.slots[j].getSuit() == suit) {
					
					if (this.slots[j].getRank() != rank) {
						break;
					}
					
					++length;
					++rank;
					// A run reaching the king may continue with the ace of the same suit.
					if (++runLength >= 2 && rank == 13) {
						// Each same-suit ace anywhere in slots adds one to the length.
						for (int k = 0; k < 8; ++k) {
							if (this.slots[k] != null && this.slots[k].getSuit() == suit && this.slots[k].getRank() == 0) {
								++length;
							}
						}
					}
				}
			}
			
			// Only lengths 3, 4 or 7 form a run. A five-card run such as ranks 2 to 6 is rejected
			// at its first card, but the start at rank 3 measures 4 and is accepted.
			if (length != 3 && length != 4 && length != 7) {
				continue;
			}
			
			// The second pass repeats the same walk, this time tagging and removing the cards it
			// measured.
			int nextRank = this.slots[i].getRank() + 1;
			final int suit = this.slots[i].getSuit();
			++number;
			this.slots[i].runNumber = number;
			this.groupedCards.add(this.slots[i]);
			this.slots[i] = null;
			for (int l = i + 1; l < 8; ++l) {
				if (this.slots[l] == null) {
					continue;
				}
				
				if (this.slots[l].getSuit() != suit) {
					continue;
				}
				
				if (this.slots[l].getRank() != nextRank) {
					break;
				}
				
				++nextRank;
				this.slots[l].runNumber = number;
				this.groupedCards.add(this.slots[l]);
				if (this.groupedCards.size() == 7) {
					return;
				}
				
				this.slots[l] = null;
				if (nextRank != 13) {
					continue;
				}
				
				// After a king (rank 12), same-suit aces in slots join the run; if there are
				// several, the last one found is kept.
				Card card = null;
				for (int k = 0; k < 8; ++k) {
					if (this.slots[k] != null && this.slots[k].getSuit() == suit && this.slots[k].getRank() == 0) {
						card = this.slots[k];
						card.runNumber = number;
						this.slots[k] = null;
					}
				}
				if (card == null) {
					continue;
				}
				
				this.groupedCards.add(card);
				if (this.groupedCards.size() != 7) {
					continue;
				}
				
				// When that ace completes seven cards, every card equal to it leaves the set. The
				// ace gets rank 13 so it sorts after the king, and it is reinserted before the
				// hand is laid out again.
				final Iterator<Card> iterator = this.cards.iterator();
				while (iterator.hasNext()) {
					if (iterator.next().equals(card)) {
						iterator.remove();
					}
				}
				
				card.setRank(13);
				this.cards.add(card);
				this.rearrange(false);
				return;
			}
		}
	}
	
	/**
	 * Gathers every card sharing current's runNumber when current is in a run, or its groupNumber
	 * otherwise, so current must already be chosen by selectMovableCard. The group goes to the
	 * first empty pile, and turnStep 3 makes tick wait for current's animation.
	 */
	private void moveSelectedToPile() {
		final List<Card> group = new ArrayList<Card>();
		final Iterator<Card> iterator = this.cards.iterator();
		final boolean byRun = this.current.runNumber != 0;
		while (iterator.hasNext()) {
			final Card card = iterator.next();
			if ((byRun && card.runNumber == this.current.runNumber) || (!byRun && card.groupNumber == this.current.groupNumber)) {
				group.add(card);
				iterator.remove();
			}
		}
		this.context.getSoundManager().playSoundEffect("sound/240776__sampleuser__card-flip.mp3");
		this.rearrange(false);
		if (this.piles[0].getCards().isEmpty()) {
			this.piles[0].setCards(group);
		}
		else {
			this.piles[1].setCards(group);
		}
		this.turnStep = 3;
	}
	
	private void discardCard() {
		// With seven cards grouped, the first ungrouped card in set order is discarded, which is
		// the one card left over.
		if (this.groupedCards.size() == 7) {
			final Iterator<Card> iterator = this.cards.iterator();
			while (iterator.hasNext()) {
				final Card card = iterator.next();
				if (!this.groupedCards.contains(card)) {
					iterator.remove();
					this.context.getSoundManager().playSoundEffect("sound/240776__sampleuser__card-flip.mp3");
					this.rearrange(false);
					(this.current = card).startDiscard();
					this.current.moveTo(447, 201);
					this.current.setFaceUp(true);
					this.discard.add(this.current);
					this.turnStep = 4;
					return;
				}
			}
		}
		int discarded = 0;
		int attempts = 0;
		while (discarded == 0) {
			++attempts;
			// The random target is compared with each card's position in set order. A card is
			// taken only if it is neither grouped nor reserved and is not a joker; jokers become
			// allowed after 100 attempts.
			final int target = RandomUtil.nextInt(8);
			int position = 0;
			final Iterator<Card> iterator = this.cards.iterator();
			while (iterator.hasNext()) {
				final Card card = iterator.next();
				if (position == target && !this.groupedCards.contains(card) && !this.reservedCards.contains(card) && (!card.joker || attempts > 100)) {
					iterator.remove();
					this.context.getSoundManager().playSoundEffect("sound/240776__sampleuser__card-flip.mp3");
					this.rearrange(false);
					(this.current = card).startDiscard();
					this.current.moveTo(447, 201);
					this.current.setFaceUp(true);
					this.discard.add(this.current);
					this.turnStep = 4;
					discarded = 1;
					break;
				}
				++position;
			}
			// After 100 attempts, the grouped and reserved sets are cleared so that any non-joker
			// card qualifies, and after that the joker too, so a hand of the joker alone ends.
			if (attempts == 100) {
				this.groupedCards.clear();
				this.reservedCards.clear();
			}
		}
	}
	
	/**
	 * Each non-joker card adds its same-suit neighbours within ranks 0 to 12 and its rank in the
	 * three other suits. For example, suit 1 rank 5 adds 17, 19, 5, 31 and 44.
	 */
	private void fillJokerValues() {
		for (final Card card : this.cards) {
			if (!card.joker) {
				final int suit = card.getSuit();
				final int below = card.getRank() - 1;
				if (below >= 0) {
					this.jokerValues.add(below + suit * 13);
				}
				final int above = card.getRank() + 1;
				if (above < 13) {
					this.jokerValues.add(above + suit * 13);
				}
				final int rank = card.getRank();
				for (int i = 0; i < 4; ++i) {
					if (i != suit) {
						this.jokerValues.add(rank + i * 13);
					}
				}
			}
		}
	}
	
	private boolean canPlaceOnRack(final Card card) {
		// The table melds stay closed to this seat until rackOpen is set.
		if (!this.rackOpen) {
			return false;
		}
		for (final Meld meld : this.rack) {
			if (meld.canAppend(card)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Reserves the first adjacent equal-rank pair that is not already grouped or reserved, so
	 * discardCard will not discard it.
	 */
	private void lockPair() {
		// Slots get the hand in sorted order, so equal ranks sit side by side. The scan stops at
		// cards.size(), which keeps entries from earlier use out of the search.
		int pairRank = -1;
		int count = 0;
		for (final Card card : this.cards) {
			this.slots[count] = card;
			++count;
		}
		for (int i = 0; i < this.cards.size(); ++i) {
			if (i + 1 < this.cards.size() && this.slots[i + 1].getRank() == this.slots[i].getRank()
					&& !this.groupedCards.contains(this.slots[i]) && !this.reservedCards.contains(this.slots[i])
					&& !this.groupedCards.contains(this.slots[i + 1]) && !this.reservedCards.contains(this.slots[i + 1])) {
				this.reservedCards.add(this.slots[i]);
				this.reservedCards.add(this.slots[i + 1]);
				pairRank = this.slots[i].getRank();
				break;
			}
		}
		if (pairRank == -1) {
			return;
		}
		for (int j = 0; j < 4; ++j) {
			// One card of the pair's rank in each suit, using the same suit * 13 + rank encoding.
			this.wantedCards.add(new Card(j * 13 + pairRank));
		}
		// tick takes a discard found in wantedCards, so the pair's own cards are dropped from it.
		for (final Card card : this.reservedCards) {
			this.wantedCards.remove(card);
		}
	}
	
	/**
	 * Removes the card at selectedIndex in set order, sends it face up to the discard position and
	 * appends it to the discard list. An index outside the hand, such as -1, discards nothing and
	 * leaves turnStep unchanged.
	 */
	public void discardSelected() {
		int index = 0;
		final Iterator<Card> iterator = this.cards.iterator();
		while (iterator.hasNext()) {
			final Card current = iterator.next();
			if (index != this.selectedIndex) {
				++index;
			}
			else {
				iterator.remove();
				this.context.getSoundManager().playSoundEffect("sound/240776__sampleuser__card-flip.mp3");
				this.rearrange(false);
				this.turnStep = 4;
				(this.current = current).highlighted = false;
				this.current.startDiscard();
				this.current.moveTo(447, 201);
				this.current.setFaceUp(true);
				this.discard.add(this.current);
				break;
			}
		}
	}
	
	public void discardAt(final int selectedIndex) {
		this.selectedIndex = selectedIndex;
		this.discardSelected();
	}
	
	public boolean drawCard(final boolean fromStock) {
		
		int index = 0;
		
		if (fromStock) {
			// When the source list is empty, index becomes -1 and the method returns false without
			// changing the hand.
			if ((index = this.stock.size() - 1) >= 0) {
				
				this.current = this.stock.remove(index);
				// Taking the last stock card refills the stock from the discards at once.
				if (this.stock.isEmpty()) {
					this.recycleDiscards();
				}
			}
		}
		else if ((index = this.discard.size() - 1) >= 0) {
			
			this.current = this.discard.remove(index);
		}
		
		if (index >= 0) {
			// Drawing clears the selection. turnStep 1 makes checkCompletion wait for the drawn
			// card before recalculating hints.
			this.selectedIndex = -1;
			this.current.drawnOnTop = false;
			this.current.setFaceUp(this.drawsFaceUp);
			this.cards.add(this.current);
			this.context.getSoundManager().playSoundEffect("sound/240776__sampleuser__card-flip.mp3");
			this.rearrange(false);
			this.turnStep = 1;
			return true;
		}
		
		return false;
	}
	
	public void startAt(final int position) {
		
		this.position = position;
		
		this.cards.clear();
		this.wantedCards.clear();
		this.groupedCards.clear();
		this.reservedCards.clear();
		
		// The position is the seat. Positions 0 and 2 lay the hand in a row at y 373 or 30;
		// positions 1 and 3 lay it in a column at x 33 or 712.
		if (this.position == 0) {
			this.piles[0].start(298, 287, true);
			this.piles[1].start(447, 287, true);
		}
		else if (this.position == 1) {
			this.piles[0].start(97, 202, false);
			this.piles[1].start(161, 202, false);
		}
		else if (this.position == 2) {
			this.piles[0].start(298, 115, true);
			this.piles[1].start(447, 115, true);
		}
		else {
			this.piles[0].start(648, 202, false);
			this.piles[1].start(584, 202, false);
		}
		
		this.current = null;
		this.drawsFaceUp = true;
		this.turnStep = 0;
		// The first tick after a new round waits the full 30 ticks before drawing.
		this.dropTimer = 30;
		// The computer lays down groups this round unless nextInt(8) yields 0.
		this.laysDownGroups = (RandomUtil.nextInt(8) != 0);
		this.rackOpen = false;
	}
	
	public void selectIndex(final int selectedIndex) {
		this.selectedIndex = selectedIndex;
		int i = 0;
		for (final Card card : this.cards) {
			card.highlighted = (i == selectedIndex);
			++i;
		}
	}
	
	public void revealCards() {
		for (final Card card : this.cards) {
			card.startFlip();
		}
	}
	
	/**
	 * When immediately is true, cards are placed at once; when false, they are animated with moveTo.
	 */
	public void rearrange(final boolean immediately) {
		
		if (this.cards.isEmpty()) {
			return;
		}
		
		if (this.position == 2 || this.position == 0) {
			int x = 180;
			int gap = 439 - 55 * this.cards.size();
			if (this.cards.size() > 1) {
				gap /= this.cards.size() - 1;
			}
			if (gap > 4) {
				x += (439 - (55 * this.cards.size() + 4 * (this.cards.size() - 1))) / 2;
				gap = 4;
			}
			for (final Card card : this.cards) {
				if (immediately) {
					card.x = x;
					card.y = (this.position == 2) ? 30.0F : 373.0F;
				}
				else {
					card.moveTo(x, (this.position == 2) ? 30 : 373);
				}
				x += gap + 55;
			}
		}
		else {
			int y = 103;
			// Columns work the same way with cards 77 high in 274 pixels from y 103, but the gap
			// is capped at 0. With 3 cards, the start moves down by 21 to y 124; with 4, each card
			// overlaps the one before it by 11 pixels.
			int gap = 274 - 77 * this.cards.size();
			if (this.cards.size() > 1) {
				gap /= this.cards.size() - 1;
			}
			if (gap > 0) {
				y += (274 - (77 * this.cards.size() + 0 * (this.cards.size() - 1))) / 2;
				gap = 0;
			}
			for (final Card card : this.cards) {
				if (immediately) {
					card.x = (this.position == 1) ? 33.0F : 712.0F;
					card.y = y;
				}
				else {
					card.moveTo((this.position == 1) ? 33 : 712, y);
				}
				y += gap + 77;
			}
		}
	}
	
	public void addCard(final Card card) {
		this.cards.add(card);
		switch (this.position) {
			case 0: {
				card.moveTo(373, 373);
				break;
			}
			case 1: {
				card.moveTo(33, 202);
				break;
			}
			case 2: {
				card.moveTo(373, 30);
				break;
			}
			case 3: {
				card.moveTo(712, 202);
				break;
			}
		}
		// The eighth card puts the seat straight into the deciding step; fewer cards keep it at
		// the draw step.
		this.turnStep = ((this.cards.size() == 8) ? 2 : 0);
	}
	
	public boolean moveSelectedTo(final Meld meld) {
		
		if (!this.rackOpen) {
			return false;
		}
		
		// The selected card is found by its position in set order. The removal below matches on
		// the card's index field rather than on identity.
		int index = 0;
		Card current = null;
		final Iterator<Card> iterator = this.cards.iterator();
		while (iterator.hasNext()) {
			final Card next = iterator.next();
			if (index == this.selectedIndex) {
				current = next;
				break;
			}
			++index;
		}
		
		if (meld.canAppend(current)) {
			this.current = current;
			final Iterator<Card> removeIterator = this.cards.iterator();
			while (removeIterator.hasNext()) {
				if (removeIterator.next().index == this.current.index) {
					removeIterator.remove();
					this.context.getSoundManager().playSoundEffect("sound/240776__sampleuser__card-flip.mp3");
					this.rearrange(false);
					meld.addCard(this.current);
					this.current.highlighted = false;
					this.turnStep = 3;
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Tries triples first, then joker substitution, then sequences first, then the joker again;
	 * groupedCards keeps the result of the last attempt. If there are several jokers, the last one in
	 * set order is used.
	 */
	public void recalculateHints() {
		
		this.joker = null;
		
		// Clearing first leaves nulls after a hand shorter than eight, and both collectors treat
		// those nulls as gaps.
		for (int i = 0; i < this.slots.length; ++i) {
			this.slots[i] = null;
		}
		
		int j = 0;
		for (final Card card : this.cards) {
			card.groupNumber = 0;
			card.runNumber = 0;
			this.slots[j++] = card;
			
			if (card.joker) {
				this.joker = card;
			}
		}
		
		if (this.joker != null) {
			this.fillJokerValues();
		}
		
		this.groupedCards.clear();
		this.collectTriples();
		this.collectSequences();
		
		if (this.groupedCards.size() != 7 && this.joker != null) {
			this.placeJoker();
		}
		
		if (this.groupedCards.size() != 7) {
			
			int slot = 0;
			for (final Card card : this.cards) {
				card.groupNumber = 0;
				card.runNumber = 0;
				this.slots[slot] = card;
				++slot;
			}
			
			this.groupedCards.clear();
			this.collectSequences();
			this.collectTriples();
		}
		
		if (this.groupedCards.size() != 7 && this.joker != null) {
			this.placeJoker();
		}
	}
	
	/**
	 * parts[0] is ignored. The remaining parts are read as hand positions in set order, counted
	 * before any removal, which is the form collectMatchingIndices returns, so "x 0 1 2" moves the
	 * first three cards. A non-numeric part throws NumberFormatException. The group fills the
	 * first empty pile, and the table melds open to this seat.
	 */
	public void applyRemoteMove(final String[] parts) {
		
		final List<Card> group = new ArrayList<Card>();
		int index = 0;
		final Meld meld = this.piles[0].getCards().isEmpty() ? this.piles[0] : this.piles[1];
		final List<Object> positions = new ArrayList<Object>();
		for (int i = 1; i < parts.length; ++i) {
			positions.add(Integer.parseInt(parts[i]));
		}
		final Iterator<Card> iterator = this.cards.iterator();
		while (iterator.hasNext()) {
			final Card card = iterator.next();
			card.highlighted = false;
			if (positions.contains(index)) {
				group.add(card);
				iterator.remove();
			}
			++index;
		}
		this.context.getSoundManager().playSoundEffect("sound/240776__sampleuser__card-flip.mp3");
		this.rearrange(false);
		meld.setCards(group);
		this.turnStep = 3;
		this.rackOpen = true;
	}
	
	/**
	 * Runs the computer's turn as a state machine in turnStep, one step every 30 ticks: 0 draw, 1
	 * wait for the drawn card, 2 decide, 3 wait for a lay-down, 4 wait for the discard. Returns
	 * true only when the discard has landed or the hand is empty.
	 */
	public boolean tick() {
		
		// The timer drops on every call, so each step waits until it reaches 0.
		if (--this.dropTimer > 0) {
			return false;
		}
		
		if (this.turnStep != 0) {
			
			if (this.turnStep != 1) {
				
				if (this.turnStep != 2) {
					
					if (this.turnStep != 3) {
						
						// The turn ends once the discarded card's state returns to 0. From then
						// on, the table melds are open to this seat only if its first pile holds
						// cards.
						if (this.turnStep == 4 && this.current.getState() == 0) {
							this.current = null;
							this.turnStep = 0;
							this.dropTimer = 30;
							this.rackOpen = !this.piles[0].getCards().isEmpty();
							return true;
						}
					}
					else if (this.current.getState() == 0) {
						this.turnStep = 2;
					}
				}
				else {
					
					if (this.cards.isEmpty()) {
						return true;
					}
					
					// The decision order is: lay down a tagged group if this round allows it,
					// otherwise add a card to a table meld once this seat has laid down, and
					// otherwise discard.
					if (this.laysDownGroups && this.selectMovableCard()) {
						this.moveSelectedToPile();
					}
					else if (!this.piles[0].getCards().isEmpty() && this.rackOpen && this.addCardToRack()) {
						this.turnStep = 3;
					}
					else {
						this.discardCard();
					}
				}
			}
			else if (this.current.getState() == 0) {
				// Once the drawn card has landed, it is turned face down. The hand is then
				// regrouped and a pair is reserved, and both results steer the decision step.
				this.current.setFaceUp(false);
				this.recalculateHints();
				this.lockPair();
				this.turnStep = 2;
			}
		}
		else {
			
			Card current = null;
			boolean tookDiscard = false;
			
			if (!this.discard.isEmpty()) {
				
				current = this.discard.get(this.discard.size() - 1);
				// The top discard is taken only if it is in wantedCards, is a joker or fits a table
				// meld; otherwise the stock is drawn.
				if (this.wantedCards.contains(current) || current.joker || this.canPlaceOnRack(current)) {
					
					this.wantedCards.remove(current);
					this.discard.remove(this.discard.size() - 1);
					this.current = current;
					tookDiscard = true;
				}
			}
			
			if (!tookDiscard) {
				
				// Without a wanted discard, the last stock card is drawn, and an emptied stock is
				// refilled from the discards.
				this.current = this.stock.remove(this.stock.size() - 1);
				if (this.stock.isEmpty()) {
					this.recycleDiscards();
				}
			}
			
			this.current.drawnOnTop = false;
			this.cards.add(this.current);
			this.context.getSoundManager().playSoundEffect("sound/240776__sampleuser__card-flip.mp3");
			this.rearrange(false);
			this.turnStep = 1;
		}
		
		this.dropTimer = 30;
		return false;
	}
	
	public void clearSelection() {
		this.turnStep = 0;
		this.current = null;
	}
	
	/**
	 * Polls animations for a player-driven turn and returns true when the hand is empty or the
	 * discard has landed. In step 1, the landed draw only triggers a fresh grouping. In step 3, a
	 * finished lay-down returns the turn to step 2. In step 4, the turn ends and rackOpen is
	 * recomputed as in tick.
	 */
	public boolean checkCompletion() {
		
		if (this.cards.isEmpty()) {
			return true;
		}
		
		if (this.turnStep == 1) {
			
			if (this.current != null && this.current.getState() == 0) {
				this.current = null;
				this.recalculateHints();
			}
		}
		else {
			if (this.turnStep == 3) {
				if (this.current != null && this.current.getState() == 0) {
					this.selectedIndex = -1;
					this.current = null;
					this.turnStep = 2;
					return false;
				}
			}
			if (this.turnStep == 4 && this.current.getState() == 0) {
				this.selectedIndex = -1;
				this.turnStep = 0;
				this.current = null;
				this.recalculateHints();
				this.rackOpen = !this.piles[0].getCards().isEmpty();
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Moves the selected card's whole group to the first empty pile and returns the positions of
	 * those cards, counted before removal, in the form applyRemoteMove reads. The list is empty if
	 * that pile is taken, no card is selected or the card is ungrouped.
	 */
	public List<Integer> collectMatchingIndices() {
		
		final Meld meld = this.piles[0].getCards().isEmpty() ? this.piles[0] : this.piles[1];
		int index = 0;
		Card card = null;
		final Iterator<Card> iterator = this.cards.iterator();
		
		while (iterator.hasNext()) {
			final Card next = iterator.next();
			if (index == this.selectedIndex) {
				card = next;
				break;
			}
			++index;
		}
		
		// A nonzero runNumber means the card is in a run, so the group is matched by runNumber;
		// otherwise it is matched by groupNumber as a set.
		final boolean byRun = card != null && card.runNumber != 0;
		final List<Integer> positions = new ArrayList<Integer>();
		
		// This requires the pile chosen above to be empty, so once the first pile is used the
		// second is checked instead.
		if (meld.getCards().isEmpty() && card != null && (card.runNumber != 0 || card.groupNumber != 0)) {
			
			this.current = card;
			this.current.highlighted = false;
			final List<Card> group = new ArrayList<Card>();
			final Iterator<Card> groupIterator = this.cards.iterator();
			int position = 0;
			while (groupIterator.hasNext()) {
				final Card current = groupIterator.next();
				if ((byRun && current.runNumber == this.current.runNumber) || (!byRun && current.groupNumber == this.current.groupNumber)) {
					positions.add(position);
					group.add(current);
					groupIterator.remove();
				}
				++position;
			}
			this.context.getSoundManager().playSoundEffect("sound/240776__sampleuser__card-flip.mp3");
			this.rearrange(false);
			meld.setCards(group);
			this.turnStep = 3;
		}
		
		return positions;
	}
	
	public Meld[] getRack() {
		return this.rack;
	}
	
	public void setRack(final Meld[] rack) {
		this.rack = rack;
	}
	
	public int getSelectedIndex() {
		return this.selectedIndex;
	}
	
	/**
	 * Returns the hand's own set, so changes through it affect this board directly.
	 */
	public Set<Card> getCards() {
		return this.cards;
	}
	
	public Card getCurrent() {
		return this.current;
	}
	
	public void setPaused(final boolean paused) {
		this.paused = paused;
	}
	
	public void setFaceUp(final boolean drawsFaceUp) {
		this.drawsFaceUp = drawsFaceUp;
	}
	
	public void setTitle(final String title) {
		this.title = title;
	}
	
	public String getTitle() {
		return this.title;
	}
	
	public Meld[] getPiles() {
		return this.piles;
	}
	
	/**
	 * Exposes turnStep, using the step numbers described for tick.
	 */
	public int getState() {
		return this.turnStep;
	}
	
	public boolean isSolved() {
		// A hand counts as solved when it is empty or when at most seven cards are all grouped.
		// Eight cards with seven grouped does not count, since one card still waits to be
		// discarded.
		return this.cards.isEmpty() || (this.cards.size() <= 7 && this.groupedCards.size() == this.cards.size());
	}
	
	public boolean isPaused() {
		return this.paused;
	}
}
