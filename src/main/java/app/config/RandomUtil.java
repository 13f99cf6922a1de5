/*
 * Gives random integers from one shared, unseeded generator.
 */
package app.config;

import java.util.Random;

public class RandomUtil {
    private static final Random random = new Random();

    /**
     * A number from 0 to n - 1.
     */
    public static int nextInt(int n) {
        return random.nextInt(n);
    }

    /**
     * A number from lo to hi, both included.
     */
    public static int randomBetween(int lo, int hi) {
        return lo + random.nextInt(hi - lo + 1);
    }
}
