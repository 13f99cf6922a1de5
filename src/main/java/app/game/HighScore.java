/*
 * A high-score row: a player name and its score as text, both fixed once made.
 */
package app.game;

public class HighScore {
    public final String name;
    public final String score;

    public HighScore(String name, String score) {
        this.name = name;
        this.score = score;
    }
}
