/*
 * restart picks the end opposite the current alpha, and each poll then moves alpha one STEP toward
 * it until isReady turns true. The three methods share one lock, so they can be called from
 * different threads.
 */
package app.graphics;

/**
 * The screen fade. Each restart fades in from black when the screen is dark and out to black
 * when it is shown; poll advances it one step a frame until it is finished.
 */
public class Canvas {
    private static final float STEP = 0.08f;
    public float red;
    public float green;
    public float blue;
    public float alpha = 1.0f;
    private float target = 1.0f;
    private boolean finished = true;

    public synchronized void restart() {
        // Alpha above 0.5 fades to 0, and anything else fades to 1; at alpha 1.0 the target is 0.
        this.target = this.alpha > 0.5f ? 0.0f : 1.0f;
        this.finished = false;
    }

    public synchronized void poll() {
        if (this.finished) {
            return;
        }
        // Snaps to the target within one step: from 1.0, twelve polls leave alpha near 0.04, and
        // the thirteenth sets 0 and finishes.
        if (Math.abs(this.target - this.alpha) <= STEP) {
            this.alpha = this.target;
            this.finished = true;
        } else {
            this.alpha += this.target > this.alpha ? STEP : -STEP;
        }
    }

    public synchronized boolean isReady() {
        return this.finished;
    }
}
