/*
 * The tests are strict: x=10, width 5 covers 10 to 14, so it does not overlap x2=15.
 */
package app.util;

public class Hit {
    /**
     * Whether the two rectangles overlap.
     */
    public static boolean contains(int x, int y, int width, int height, int x2, int y2, int width2, int height2) {
        return x < x2 + width2 && x2 < x + width && y < y2 + height2 && y2 < y + height;
    }
}
