/*
 * Moves a title-screen card round a closed path of vertices, one update at a time, after an
 * initial wait.
 */
package app.game;

import java.util.ArrayList;
import java.util.List;

/**
 * A title-screen card that waits its delay, then travels the vertex path round and round.
 */
public class Tile {
    /**
     * Distance moved per update once the wait is over.
     */
    private static final float SPEED = 8.0f;
    public final int textureIndex;
    private final int delay;
    private final List<int[]> vertices = new ArrayList<>();
    private int wait;
    private int next;
    public float x;
    public float y;

    public Tile(int textureIndex, int delay) {
        this.textureIndex = textureIndex;
        this.delay = delay;
    }

    public void addVertex(int vx, int vy) {
        this.vertices.add(new int[] { vx, vy });
        // The first vertex sets the starting position, so the tile has a place as soon as it has
        // one vertex.
        if (this.vertices.size() == 1) {
            reset();
        }
    }

    public void reset() {
        this.wait = this.delay;
        // With a single vertex, next is 0 and the tile stays where it is.
        this.next = 1 % this.vertices.size();
        this.x = this.vertices.get(0)[0];
        this.y = this.vertices.get(0)[1];
    }

    public void update() {
        if (this.wait > 0) {
            this.wait--;
            return;
        }
        float step = SPEED;
        // Any step left after reaching a vertex carries on to the next one, at most once round the
        // path per update. Example: at (0,0), heading for (5,0) and then (5,10), the tile snaps to
        // (5,0) with 3 left and ends at (5,3).
        for (int i = 0; i < this.vertices.size() && step > 0; i++) {
            int[] target = this.vertices.get(this.next);
            float dx = target[0] - this.x;
            float dy = target[1] - this.y;
            float distance = (float) Math.sqrt(dx * dx + dy * dy);
            // The tile stops partway when the target is farther than the step left.
            if (distance > step) {
                this.x += dx / distance * step;
                this.y += dy / distance * step;
                return;
            }
            this.x = target[0];
            this.y = target[1];
            step -= distance;
            this.next = (this.next + 1) % this.vertices.size();
        }
    }
}
