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
	private final Set<Card> cards = new TreeSet<Card>();
	private final Set<Card> cards2 = new HashSet<Card>();
	private final Set<Card> cards3 = new HashSet<Card>();
	private final Set<Card> cards4 = new HashSet<Card>();
	/**
	 * Sized for eight, so the hand must never exceed eight cards, or the loops that copy cards
	 * into this array run past its end.
	 */
	private final Card[] cards5 = new Card[8];
	private final Meld[] melds = new Meld[] { new Meld(), new Meld() };
	
	private Meld[] melds2;
	private Card current;
	private Card card;
	final Set<Integer> integers5 = new HashSet<Integer>();
	private int cardType;
	private int selectedIndex;
	private int level;
	private int dropTimer;
	private boolean state1;
	private boolean state2;
	private boolean state3;
	private boolean state5 = true;
	private String title;
	
	public SolitaireBoard(final GameServices context, final List<Card> stock, final List<Card> discard)
	{
		this.melds2 = new Meld[8];
		for (int i = 0; i < this.melds2.length; ++i) {
			this.melds2[i] = new Meld();
		}
		
		this.context = context;
		this.stock = stock;
		this.discard = discard;
	}
	
	/**
	 * Only called once the stock is empty, so after the reverse the oldest discard is drawn next.
	 * Discard A, B, C (C on top) becomes stock C, B, A, and A is taken first.
	 */
	private void recycleDiscards() {
		
		for (final Card card : this.discard) {
			
			card.setFaceUp(false);
			card.moveTo(298, 201);
			
			this.stock.add(card);
		}
		
		Collections.reverse(this.stock);
		// Cleared after the loop, because removing while iterating the list would throw
		// ConcurrentModificationException.
		this.discard.clear();
	}
	
	// Tries each candidate suit/rank for the joker until the hand forms seven matched cards.
	private void findMove() {
		
		for (final int n : this.integers5) {
			// Candidates are stored as suit * 13 + rank; for example, 31 decodes to suit 2, rank
			// 5.
			final int int2 = n / 13;
			final int int3 = n % 13;
			
			// A TreeSet finds elements by comparison, so the joker is taken out before its suit
			// and rank change and added back afterwards.
			final Iterator<Card> removeIterator = this.cards.iterator();
			while (removeIterator.hasNext()) {
				if (this.card == removeIterator.next()) {
					removeIterator.remove();
					break;
				}
			}
			
			this.card.setSuit(int2);
			this.card.setRank(int3);
			boolean b = false;
			for (final Card card2 : this.cards) {
				if (this.card == card2) {
					b = true;
					break;
				}
			}
			
			this.cards.add(this.card);
			if (b) {
				continue;
			}
			
			int index = 0;
			for (final Card card3 : this.cards) {
				card3.moveFrames = 0;
				card3.moveCount = 0;
				this.cards5[index] = card3;
				++index;
			}
			
			// Both grouping orders are tried, because whichever pass runs first removes cards from
			// cards5 that the other pass might have used.
			this.cards2.clear();
			this.collectTriples();
			this.collectSequences();
			
			if (this.cards2.size() == 7) {
				return;
			}
			
			int index2 = 0;
			for (final Card card4 : this.cards) {
				card4.moveFrames = 0;
				card4.moveCount = 0;
				this.cards5[index2] = card4;
				++index2;
			}
			
			this.cards2.clear();
			this.collectSequences();
			this.collectTriples();
			
			if (this.cards2.size() != 7) {
				continue;
			}
			
			return;
		}
		
		// No candidate completed the hand, so the joker is set to suit 4, rank 0 and re-inserted
		// so the set sorts it by its new values.
		this.card.setSuit(4);
		this.card.setRank(0);
		
		final Iterator<Card> iterator = this.cards.iterator();
		while (iterator.hasNext()) {
			if (this.card == iterator.next()) {
				iterator.remove();
				break;
			}
		}
		
		this.cards.add(this.card);
	}
	
	/**
	 * Plays at most one card per call, onto the first table meld that accepts it.
	 */
	private boolean moveToFoundation() {
		
		for (final Meld meld : this.melds2) {
			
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
	
	/**
	 * Only acts while a pile is free, and picks the first grouped card in set order.
	 */
	private boolean selectMovableCard() {
		
		if (this.melds[0].getCards().isEmpty() || this.melds[1].getCards().isEmpty()) {
			
			for (final Card card : this.cards) {
				if (card.moveFrames != 0 || card.moveCount != 0) {
					this.current = card;
					return true;
				}
			}
		}
		
		return false;
	}
	
	private void collectTriples() {
		// Set numbers start at 1, because a moveFrames of 0 marks a card outside any set. Only
		// equal ranks that sit next to each other in cards5 are counted, so grouping depends on
		// the set's order.
		int frame = 0;
		for (int i = 0; i < 8; ++i) {
			
			if (this.cards5[i] == null) {
				continue;
			}
			
			final int rank = this.cards5[i].getRank();
			int n = 1;
			for (int j = i + 1; j < 8; ++j) {
				if (this.cards5[j] == null || this.cards5[j].getRank() != rank) {
					break;
				}
				
				++n;
			}
			
			if (n != 3 && n != 4) {
				continue;
			}
			
			++frame;
			
			this.cards5[i].moveFrames = frame;
			this.cards2.add(this.cards5[i]);
			this.cards5[i] = null;
			for (int k = i + 1; k < 8; ++k) {
				if (this.cards5[k] == null || this.cards5[k].getRank() != rank) {
					break;
				}
				
				this.cards5[k].moveFrames = frame;
				this.cards2.add(this.cards5[k]);
				// Reaching seven grouped cards ends the search at once, and this card is left in
				// cards5.
				if (this.cards2.size() == 7) {
					return;
				}
				
				this.cards5[k] = null;
			}
		}
	}
	
	private void collectSequences() {
		// Runs are tagged through moveCount and numbered from 1, so 0 means the card is in no run.
		// A run skips cards of other suits but ends at the first card of its own suit that does
		// not continue it.
		int frame = 0;
		for (int i = 0; i < 8; ++i) {
			
			if (this.cards5[i] == null) {
				continue;
			}
			
			int n2;
			for (int rank = this.cards5[i].getRank() + 1, suit = this.cards5[i].getSuit(), n = n2 = 1, j = i + 1; j < 8; ++j) {
				
				if (this.cards5[j] != null && this.cards5[j].getSuit() == suit) {
					
					if (this.cards5[j].getRank() != rank) {
						break;
					}
					
					++n2;
					++rank;
					// A run reaching the king may continue with the ace of the same suit.
					if (++n >= 2 && rank == 13) {
						for (int k = 0; k < 8; ++k) {
							if (this.cards5[k] != null && this.cards5[k].getSuit() == suit && this.cards5[k].getRank() == 0) {
								++n2;
							}
						}
					}
				}
			}
			
			// Lengths 3, 4 and 7 are accepted; 7 is a whole hand in one run.
			if (n2 != 3 && n2 != 4 && n2 != 7) {
				continue;
			}
			
			int rank2 = this.cards5[i].getRank() + 1;
			final int suit2 = this.cards5[i].getSuit();
			++frame;
			this.cards5[i].moveCount = frame;
			this.cards2.add(this.cards5[i]);
			this.cards5[i] = null;
			for (int l = i + 1; l < 8; ++l) {
				if (this.cards5[l] == null) {
					continue;
				}
				
				if (this.cards5[l].getSuit() != suit2) {
					continue;
				}
				
				if (this.cards5[l].getRank() != rank2) {
					break;
				}
				
				++rank2;
				this.cards5[l].moveCount = frame;
				this.cards2.add(this.cards5[l]);
				if (this.cards2.size() == 7) {
					return;
				}
				
				this.cards5[l] = null;
				if (rank2 != 13) {
					continue;
				}
				
				// Once the run has passed rank 12 (the king), a rank-0 card of the same suit
				// extends it.
				Card card = null;
				for (int n4 = 0; n4 < 8; ++n4) {
					if (this.cards5[n4] != null && this.cards5[n4].getSuit() == suit2 && this.cards5[n4].getRank() == 0) {
						card = this.cards5[n4];
						card.moveCount = frame;
						this.cards5[n4] = null;
					}
				}
				if (card == null) {
					continue;
				}
				
				this.cards2.add(card);
				if (this.cards2.size() != 7) {
					continue;
				}
				
				// When that card completes the hand, it is re-sorted with rank 13 so it comes
				// after the king. It is removed before its rank changes.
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
	 * Moves every card that shares current's run number, or its set number if current is in no
	 * run, to the first empty pile.
	 */
	private void moveSelectedToPile() {
		final List<Card> list = new ArrayList<Card>();
		final Iterator<Card> iterator = this.cards.iterator();
		final boolean b = this.current.moveCount != 0;
		while (iterator.hasNext()) {
			final Card card = iterator.next();
			if ((b && card.moveCount == this.current.moveCount) || (!b && card.moveFrames == this.current.moveFrames)) {
				list.add(card);
				iterator.remove();
			}
		}
		this.context.getSoundManager().playSoundEffect("sound/240776__sampleuser__card-flip.mp3");
		this.rearrange(false);
		if (this.melds[0].getCards().isEmpty()) {
			this.melds[0].setCards(list);
		}
		else {
			this.melds[1].setCards(list);
		}
		this.cardType = 3;
	}
	
	/**
	 * With a complete hand, the one ungrouped card is discarded. Otherwise random positions 0 to 7
	 * are tried, skipping grouped, reserved and joker cards; a position past the end of the hand
	 * just retries.
	 */
	private void drawHelpCard() {
		if (this.cards2.size() == 7) {
			final Iterator<Card> iterator = this.cards.iterator();
			while (iterator.hasNext()) {
				final Card card = iterator.next();
				if (!this.cards2.contains(card)) {
					iterator.remove();
					this.context.getSoundManager().playSoundEffect("sound/240776__sampleuser__card-flip.mp3");
					this.rearrange(false);
					(this.current = card).resetMotion();
					this.current.moveTo(447, 201);
					this.current.setFaceUp(true);
					this.discard.add(this.current);
					this.cardType = 4;
					return;
				}
			}
		}
		int n = 0;
		int n2 = 0;
		while (n == 0) {
			++n2;
			final int target = RandomUtil.nextInt(8);
			int n3 = 0;
			final Iterator<Card> iterator2 = this.cards.iterator();
			while (iterator2.hasNext()) {
				final Card card2 = iterator2.next();
				if (n3 == target && !this.cards2.contains(card2) && !this.cards3.contains(card2) && (!card2.joker || n2 > 100)) {
					iterator2.remove();
					this.context.getSoundManager().playSoundEffect("sound/240776__sampleuser__card-flip.mp3");
					this.rearrange(false);
					(this.current = card2).resetMotion();
					this.current.moveTo(447, 201);
					this.current.setFaceUp(true);
					this.discard.add(this.current);
					this.cardType = 4;
					n = 1;
					break;
				}
				++n3;
			}
			// After 100 attempts, the grouped and reserved sets are cleared so that any non-joker
			// card qualifies, and after that the joker too, so a hand of the joker alone ends.
			if (n2 == 100) {
				this.cards2.clear();
				this.cards3.clear();
			}
		}
	}
	
	/**
	 * For each non-joker card, collects the joker values that would join it: same suit one rank
	 * below and above, and the same rank in the other three suits. Suit 1, rank 5 adds 17, 19, 5,
	 * 31 and 44.
	 */
	private void fillTargetSet() {
		for (final Card card : this.cards) {
			if (!card.joker) {
				final int suit = card.getSuit();
				final int n = card.getRank() - 1;
				// No neighbour is added below rank 0 or above rank 12; ranks do not wrap here.
				if (n >= 0) {
					this.integers5.add(n + suit * 13);
				}
				final int n2 = card.getRank() + 1;
				if (n2 < 13) {
					this.integers5.add(n2 + suit * 13);
				}
				final int rank = card.getRank();
				for (int i = 0; i < 4; ++i) {
					if (i != suit) {
						this.integers5.add(rank + i * 13);
					}
				}
			}
		}
	}
	
	private boolean canPlaceOnRack(final Card card) {
		if (!this.state2) {
			return false;
		}
		for (final Meld meld : this.melds2) {
			if (meld.canAppend(card)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Reserves the first adjacent equal-rank pair that is not already grouped or reserved, so
	 * drawHelpCard will not discard it.
	 */
	private void lockPair() {
		int n = -1;
		int n2 = 0;
		for (final Card card : this.cards) {
			this.cards5[n2] = card;
			++n2;
		}
		for (int i = 0; i < this.cards.size(); ++i) {
			if (i + 1 < this.cards.size() && this.cards5[i + 1].getRank() == this.cards5[i].getRank()
					&& !this.cards2.contains(this.cards5[i]) && !this.cards3.contains(this.cards5[i])
					&& !this.cards2.contains(this.cards5[i + 1]) && !this.cards3.contains(this.cards5[i + 1])) {
				this.cards3.add(this.cards5[i]);
				this.cards3.add(this.cards5[i + 1]);
				n = this.cards5[i].getRank();
				break;
			}
		}
		if (n == -1) {
			return;
		}
		for (int j = 0; j < 4; ++j) {
			this.cards4.add(new Card(j * 13 + n));
		}
		// tick takes a discard found in cards4, so the pair's own cards are dropped from it.
		for (final Card card2 : this.cards3) {
			this.cards4.remove(card2);
		}
	}
	
	public void moveIndexedCard() {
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
				this.cardType = 4;
				(this.current = current).highlighted = false;
				this.current.resetMotion();
				this.current.moveTo(447, 201);
				this.current.setFaceUp(true);
				this.discard.add(this.current);
				break;
			}
		}
	}
	
	public void moveCardAt(final int selectedIndex) {
		this.selectedIndex = selectedIndex;
		this.moveIndexedCard();
	}
	
	public boolean drawCard(final boolean b) {
		
		int index = 0;
		
		if (b) {
			// The assignment inside the test leaves index at -1 for an empty pile, which skips the
			// block below and returns false.
			if ((index = this.stock.size() - 1) >= 0) {
				
				this.current = this.stock.remove(index);
				if (this.stock.isEmpty()) {
					this.recycleDiscards();
				}
			}
		}
		else if ((index = this.discard.size() - 1) >= 0) {
			
			this.current = this.discard.remove(index);
		}
		
		if (index >= 0) {
			this.selectedIndex = -1;
			this.current.dirty = false;
			this.current.setFaceUp(this.state5);
			this.cards.add(this.current);
			this.context.getSoundManager().playSoundEffect("sound/240776__sampleuser__card-flip.mp3");
			this.rearrange(false);
			this.cardType = 1;
			return true;
		}
		
		return false;
	}
	
	public void startLevel(final int level) {
		
		this.level = level;
		
		this.cards.clear();
		this.cards4.clear();
		this.cards2.clear();
		this.cards3.clear();
		
		// The level picks the seat. Levels 0 and 2 lay the hand in a row at y 373 or 30; levels 1
		// and 3 lay it in a column at x 33 or 712.
		final int level2 = this.level;
		if (level2 == 0) {
			this.melds[0].start(298, 287, true);
			this.melds[1].start(447, 287, true);
		}
		else if (level2 == 1) {
			this.melds[0].start(97, 202, false);
			this.melds[1].start(161, 202, false);
		}
		else if (level2 == 2) {
			this.melds[0].start(298, 115, true);
			this.melds[1].start(447, 115, true);
		}
		else {
			this.melds[0].start(648, 202, false);
			this.melds[1].start(584, 202, false);
		}
		
		this.current = null;
		this.state5 = true;
		this.cardType = 0;
		this.dropTimer = 30;
		// The computer lays down groups this level unless nextInt(8) yields 0.
		this.state3 = (RandomUtil.nextInt(8) != 0);
		this.state2 = false;
	}
	
	public void selectIndex(final int selectedIndex) {
		this.selectedIndex = selectedIndex;
		int i = 0;
		for (final Card card : this.cards) {
			card.highlighted = (i == selectedIndex);
			++i;
		}
	}
	
	public void updateCardImages() {
		for (final Card card : this.cards) {
			card.startFlip();
		}
	}
	
	/**
	 * When b is true, cards are placed at once; when false, they are animated with moveTo.
	 */
	public void rearrange(final boolean b) {
		
		if (this.cards.isEmpty()) {
			return;
		}
		
		final int level = this.level;
		if (level == 2 || level == 0) {
			int width = 180;
			// A row of 55-wide cards in 439 pixels, with the gap capped at 4 and the row centred.
			// Five cards: (439 - 275) / 4 = 41, capped to 4, so the row is 291 wide and starts at
			// x 180 + 74 = 254. Eight cards give a gap of 0.
			int n = 439 - 55 * this.cards.size();
			if (this.cards.size() > 1) {
				n /= this.cards.size() - 1;
			}
			if (n > 4) {
				width += (439 - (55 * this.cards.size() + 4 * (this.cards.size() - 1))) / 2;
				n = 4;
			}
			for (final Card card : this.cards) {
				if (b) {
					card.x = width;
					card.y = (this.level == 2) ? 30.0F : 373.0F;
				}
				else {
					card.moveTo(width, (this.level == 2) ? 30 : 373);
				}
				width += n + 55;
			}
		}
		else {
			int width2 = 103;
			// A column of 77-high cards in 274 pixels, with the gap capped at 0, so cards are only
			// centred or overlap. Four cards: (274 - 308) / 3 = -11, so each overlaps the previous
			// one by 11.
			int n2 = 274 - 77 * this.cards.size();
			if (this.cards.size() > 1) {
				n2 /= this.cards.size() - 1;
			}
			if (n2 > 0) {
				width2 += (274 - (77 * this.cards.size() + 0 * (this.cards.size() - 1))) / 2;
				n2 = 0;
			}
			for (final Card card2 : this.cards) {
				if (b) {
					card2.x = (this.level == 1) ? 33.0F : 712.0F;
					card2.y = width2;
				}
				else {
					card2.moveTo((this.level == 1) ? 33 : 712, width2);
				}
				width2 += n2 + 77;
			}
		}
	}
	
	public void addCard(final Card card) {
		this.cards.add(card);
		switch (this.level) {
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
		// A hand of eight means dealing is done and the turn moves on to deciding.
		this.cardType = ((this.cards.size() == 8) ? 2 : 0);
	}
	
	/**
	 * Needs table plays open. The card is removed by its index field, not by a set lookup.
	 */
	public boolean moveSelectedTo(final Meld meld) {
		
		if (!this.state2) {
			return false;
		}
		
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
			final Iterator<Card> iterator2 = this.cards.iterator();
			while (iterator2.hasNext()) {
				if (iterator2.next().index == this.current.index) {
					iterator2.remove();
					this.context.getSoundManager().playSoundEffect("sound/240776__sampleuser__card-flip.mp3");
					this.rearrange(false);
					meld.addCard(this.current);
					this.current.highlighted = false;
					this.cardType = 3;
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Tries triples first, then joker substitution, then sequences first, then the joker again;
	 * cards2 keeps the result of the last attempt. If there are several jokers, the last one in
	 * set order is used.
	 */
	public void recalculateHints() {
		
		this.card = null;
		
		for (int i = 0; i < this.cards5.length; ++i) {
			this.cards5[i] = null;
		}
		
		int j = 0;
		for (final Card card : this.cards) {
			card.moveFrames = 0;
			card.moveCount = 0;
			this.cards5[j++] = card;
			
			if (card.joker) {
				this.card = card;
			}
		}
		
		if (this.card != null) {
			this.fillTargetSet();
		}
		
		this.cards2.clear();
		this.collectTriples();
		this.collectSequences();
		
		if (this.cards2.size() != 7 && this.card != null) {
			this.findMove();
		}
		
		if (this.cards2.size() != 7) {
			
			int n = 0;
			for (final Card card2 : this.cards) {
				card2.moveFrames = 0;
				card2.moveCount = 0;
				this.cards5[n] = card2;
				++n;
			}
			
			this.cards2.clear();
			this.collectSequences();
			this.collectTriples();
		}
		
		if (this.cards2.size() != 7 && this.card != null) {
			this.findMove();
		}
	}
	
	/**
	 * array[0] is skipped. The remaining entries are hand positions, counted in set order before
	 * any removal, of the cards to place in the first empty pile. A non-numeric entry throws
	 * NumberFormatException.
	 */
	public void applyRemoteMove(final String[] array) {
		
		final List<Card> list = new ArrayList<Card>();
		int index = 0;
		final Meld meld = this.melds[0].getCards().isEmpty() ? this.melds[0] : this.melds[1];
		final List<Object> list2 = new ArrayList<Object>();
		for (int i = 1; i < array.length; ++i) {
			list2.add(Integer.parseInt(array[i]));
		}
		final Iterator<Card> iterator = this.cards.iterator();
		while (iterator.hasNext()) {
			final Card card = iterator.next();
			card.highlighted = false;
			if (list2.contains(index)) {
				list.add(card);
				iterator.remove();
			}
			++index;
		}
		this.context.getSoundManager().playSoundEffect("sound/240776__sampleuser__card-flip.mp3");
		this.rearrange(false);
		meld.setCards(list);
		this.cardType = 3;
		this.state2 = true;
	}
	
	/**
	 * Runs the computer's turn as a state machine in cardType, one step every 30 ticks: 0 draw, 1
	 * wait for the drawn card, 2 decide, 3 wait for a lay-down, 4 wait for the discard. Returns
	 * true only when the discard has landed or the hand is empty.
	 */
	public boolean tick() {
		
		if (--this.dropTimer > 0) {
			return false;
		}
		
		final int cardType = this.cardType;
		if (cardType != 0) {
			
			if (cardType != 1) {
				
				if (cardType != 2) {
					
					if (cardType != 3) {
						
						if (cardType == 4 && this.current.getState() == 0) {
							this.current = null;
							this.cardType = 0;
							this.dropTimer = 30;
							// Table plays stay closed until the first pile holds cards.
							this.state2 = !this.melds[0].getCards().isEmpty();
							return true;
						}
					}
					else if (this.current.getState() == 0) {
						this.cardType = 2;
					}
				}
				else {
					
					if (this.cards.isEmpty()) {
						return true;
					}
					
					// Priority: lay down a whole group, then add one card to the table, then
					// discard.
					if (this.state3 && this.selectMovableCard()) {
						this.moveSelectedToPile();
					}
					else if (!this.melds[0].getCards().isEmpty() && this.state2 && this.moveToFoundation()) {
						this.cardType = 3;
					}
					else {
						this.drawHelpCard();
					}
				}
			}
			else if (this.current.getState() == 0) {
				// The drawn card is turned face down once it lands; then the hand is regrouped and
				// a pair reserved.
				this.current.setFaceUp(false);
				this.recalculateHints();
				this.lockPair();
				this.cardType = 2;
			}
		}
		else {
			
			Card current = null;
			boolean b2 = false;
			
			if (!this.discard.isEmpty()) {
				
				current = this.discard.get(this.discard.size() - 1);
				// The top discard is taken only if it is in cards4, is a joker or fits a table
				// meld; otherwise the stock is drawn.
				if (this.cards4.contains(current) || current.joker || this.canPlaceOnRack(current)) {
					
					this.cards4.remove(current);
					this.discard.remove(this.discard.size() - 1);
					this.current = current;
					b2 = true;
				}
			}
			
			if (!b2) {
				
				this.current = this.stock.remove(this.stock.size() - 1);
				// The stock is refilled from the discards as soon as its last card is taken.
				if (this.stock.isEmpty()) {
					this.recycleDiscards();
				}
			}
			
			this.current.dirty = false;
			this.cards.add(this.current);
			this.context.getSoundManager().playSoundEffect("sound/240776__sampleuser__card-flip.mp3");
			this.rearrange(false);
			this.cardType = 1;
		}
		
		this.dropTimer = 30;
		return false;
	}
	
	public void clearSelection() {
		this.cardType = 0;
		this.current = null;
	}
	
	public boolean checkCompletion() {
		
		if (this.cards.isEmpty()) {
			return true;
		}
		
		if (this.cardType == 1) {
			
			if (this.current != null && this.current.getState() == 0) {
				this.current = null;
				this.recalculateHints();
			}
		}
		else {
			if (this.cardType == 3) {
				if (this.current != null && this.current.getState() == 0) {
					this.selectedIndex = -1;
					this.current = null;
					this.cardType = 2;
					return false;
				}
			}
			if (this.cardType == 4 && this.current.getState() == 0) {
				this.selectedIndex = -1;
				this.cardType = 0;
				this.current = null;
				this.recalculateHints();
				this.state2 = !this.melds[0].getCards().isEmpty();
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
		
		final Meld meld = this.melds[0].getCards().isEmpty() ? this.melds[0] : this.melds[1];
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
		
		// A nonzero moveCount means the card is in a run, so the group is matched by moveCount;
		// otherwise it is matched by moveFrames as a set.
		final boolean b = card != null && card.moveCount != 0;
		final List<Integer> list = new ArrayList<Integer>();
		
		if (meld.getCards().isEmpty() && card != null && (card.moveCount != 0 || card.moveFrames != 0)) {
			
			this.current = card;
			this.current.highlighted = false;
			final List<Card> list2 = new ArrayList<Card>();
			final Iterator<Card> iterator2 = this.cards.iterator();
			int n = 0;
			while (iterator2.hasNext()) {
				final Card current = iterator2.next();
				if ((b && current.moveCount == this.current.moveCount) || (!b && current.moveFrames == this.current.moveFrames)) {
					list.add(n);
					list2.add(current);
					iterator2.remove();
				}
				++n;
			}
			this.context.getSoundManager().playSoundEffect("sound/240776__sampleuser__card-flip.mp3");
			this.rearrange(false);
			meld.setCards(list2);
			this.cardType = 3;
		}
		
		return list;
	}
	
	public Meld[] getRack() {
		return this.melds2;
	}
	
	public void setRack(final Meld[] melds2) {
		this.melds2 = melds2;
	}
	
	public int getSelectedIndex() {
		return this.selectedIndex;
	}
	
	public Set<Card> getCards() {
		return this.cards;
	}
	
	public Card getCurrent() {
		return this.current;
	}
	
	public void setPaused(final boolean state1) {
		this.state1 = state1;
	}
	
	public void setFaceUp(final boolean state5) {
		this.state5 = state5;
	}
	
	public void setTitle(final String title) {
		this.title = title;
	}
	
	public String getTitle() {
		return this.title;
	}
	
	public Meld[] getPiles() {
		return this.melds;
	}
	
	public int getState() {
		return this.cardType;
	}
	
	public boolean isSolved() {
		// Solved when the hand is empty, or holds at most seven cards that are all grouped.
		return this.cards.isEmpty() || (this.cards.size() <= 7 && this.cards2.size() == this.cards.size());
	}
	
	public boolean isPaused() {
		return this.state1;
	}
}
