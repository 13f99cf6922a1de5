/*
 * A playing card that also carries its own on-screen animation. moveTo starts a straight move
 * toward a target and startFlip starts a turn-over. Each update call then advances whichever one
 * the state field selects: 1 for moving, 2 for flipping, 0 for idle. Other classes read that state
 * to wait until cards settle. Ordering sorts by rank and then suit, which keeps the cards in a
 * meld in sequence.
 */
package app.game;

public class Card implements Comparable<Card> {
    public boolean drawnOnTop;
    public int index;
    private int suit;
    private int rank;
    private boolean faceUp;
    private int state;
    public int runNumber;
    public int groupNumber;
    private float targetX;
    private float targetY;
    private float velocityX;
    private float velocityY;
    public float x;
    public float y;
    public boolean joker;
    public int angle;
    public boolean highlighted;

    /**
     * Indexes 0 to 51 map to suit index / 13 and rank index % 13, so 27 gives suit 2, rank 1,
     * shown as S2; index 52 is the joker, with suit 4.
     */
    public Card(int index) {
        this.index = index;
        if (index == 52) {
            this.suit = 4;
            this.rank = 0;
            this.joker = true;
        } else {
            this.suit = index / 13;
            this.rank = index % 13;
        }
        this.groupNumber = 0;
        this.runNumber = 0;
        this.state = 0;
    }

    /**
     * Turning one card takes 60 updates: 30 steps of 3 degrees reach 90, the jump lands on 270,
     * and 30 more reach 360, where the angle and state go back to 0.
     */
    private void advanceRotation() {
        int previous = angle;
        angle += 3;
        // Skip the edge-on half of the flip once the card passes 90 degrees
        if (previous < 90 && angle >= 90) {
            angle += 180;
            faceUp = true;
        }
        if (angle >= 360) {
            angle = 0;
            state = 0;
        }
    }

    /**
     * Snaps to the target and goes idle once both remaining distances are within one step, so the
     * last step never overshoots.
     */
    private boolean arriveAtTarget() {
        if (Math.abs(this.x - targetX) <= Math.abs(velocityX) && Math.abs(this.y - targetY) <= Math.abs(velocityY)) {
            this.x = targetX;
            this.y = targetY;
            velocityX = 0;
            velocityY = 0;
            this.state = 0;
        }
        return false;
    }

    private void stepMove() {
        this.x += velocityX;
        this.y += velocityY;
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        } else if (!(other instanceof Card)) {
            return false;
        } else {
            Card o = (Card) other;
            return o.getRank() == this.rank && o.getSuit() == this.suit && o.joker == this.joker;
        }
    }

    @Override
    public int compareTo(Card o) {
        if (this.rank < o.rank) {
            return -1;
        }
        if (this.rank > o.rank) {
            return 1;
        }
        if (this.suit < o.suit) {
            return -1;
        }
        return 1;
    }

    public void startDiscard() {
        this.groupNumber = 0;
        this.runNumber = 0;
        this.drawnOnTop = true;
    }

    public void startFlip() {
        if (!faceUp) {
            this.state = 2;
        }
    }

    public void update() {
        switch (this.state) {
            case 1:
                stepMove();
                if (arriveAtTarget()) {
                    this.state = 0;
                    return;
                }
                return;
            case 2:
                advanceRotation();
                return;
            default:
                return;
        }
    }

    @Override
    public String toString() {
        switch (this.suit) {
            case 0:
                return "C" + (this.rank + 1);
            case 1:
                return "H" + (this.rank + 1);
            case 2:
                return "S" + (this.rank + 1);
            case 3:
                return "D" + (this.rank + 1);
            default:
                return "J" + (this.rank + 1);
        }
    }

    /**
     * Returns the card to face-down and idle with no meld membership; its position and identity
     * fields are kept.
     */
    public void reset() {
        this.faceUp = false;
        this.velocityX = 0;
        this.velocityY = 0;
        this.angle = 0;
        this.groupNumber = 0;
        this.runNumber = 0;
        this.highlighted = false;
        this.state = 0;
    }

    /**
     * Velocity is the offset divided by the sum of its absolute parts, then scaled by 18, so the
     * two axis steps add up to 18 units per update: an offset of (36, 18) gives (12, 6). A zero
     * offset gives zero velocity, and the next update snaps the card to the target at once.
     */
    public void moveTo(int tx, int ty) {
        targetX = tx;
        targetY = ty;
        velocityX = targetX - this.x;
        velocityY = targetY - this.y;
        double vectorLength = Math.abs(velocityX) + Math.abs(velocityY);
        if (vectorLength != 0.0d) {
            velocityX = (float) (velocityX / vectorLength);
            velocityY = (float) (velocityY / vectorLength);
        } else {
            velocityX = 0;
            velocityY = 0;
        }
        velocityX *= 18f;
        velocityY *= 18f;
        this.state = 1;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    @Override
    public int hashCode() {
        return this.index;
    }

    public int getState() {
        return this.state;
    }

    public int getSuit() {
        return this.suit;
    }

    public int getRank() {
        return this.rank;
    }

    public boolean isFaceUp() {
        return this.faceUp;
    }

    public void setFaceUp(boolean value) {
        this.faceUp = value;
    }

    public void setSuit(int suit) {
        this.suit = suit;
    }
}
