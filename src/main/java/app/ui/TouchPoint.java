/*
 * Final fields; Tap reads down to accept releases only.
 */
package app.ui;

public class TouchPoint {
    public final int x;
    public final int y;
    public final boolean down;

    public TouchPoint(int x, int y, boolean down) {
        this.x = x;
        this.y = y;
        this.down = down;
    }
}
