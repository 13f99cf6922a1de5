/*
 * Keeps touch events in arrival order; adding and reading are both synchronized, because different
 * threads do them.
 */
package app.assets;

import java.util.ArrayDeque;
import java.util.Queue;

import app.input.Input;

/**
 * The touch queue: the view adds presses and releases, and the screen reads one a frame.
 */
public class Assets {
    /**
     * Returned when the queue is empty: it is up and lies far outside the 800 by 480 layout, so no
     * button test can match it.
     */
    private static final Input NONE = new Input(-500, -500, false);
    private final Queue<Input> events = new ArrayDeque<>();

    public synchronized void add(int x, int y, boolean down) {
        this.events.add(new Input(x, y, down));
    }

    public synchronized Input readInput() {
        Input input = this.events.poll();
        return input != null ? input : NONE;
    }
}
