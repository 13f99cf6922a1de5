/*
 * Final fields, so an event never changes once made; down tells a press from a release.
 */
package app.input;

/**
 * One touch event in layout coordinates; -500, -500 means no touch.
 */
public class Input {
    public final int x;
    public final int y;
    public final boolean down;

    public Input(int x, int y, boolean down) {
        this.x = x;
        this.y = y;
        this.down = down;
    }
}
