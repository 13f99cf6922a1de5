/*
 * Divides touch pixels by the scale factors to get layout coordinates, and queues only presses and
 * releases. Moves and other actions are dropped, but still consumed.
 */
package app.world;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import app.assets.Assets;

/**
 * The GL view: it hosts the renderer and feeds presses and releases, in layout coordinates, to
 * the touch queue.
 */
public class Stage extends GLSurfaceView {
    private final Assets assets;
    private final float scaleX;
    private final float scaleY;

    public Stage(Context context, Renderer renderer, Assets assets, float scaleX, float scaleY) {
        super(context);
        this.assets = assets;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        setRenderer(renderer);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The cast truncates: with scaleX 2, pixel 601 becomes 300.
        int x = (int) (event.getX() / this.scaleX);
        int y = (int) (event.getY() / this.scaleY);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            this.assets.add(x, y, true);
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            this.assets.add(x, y, false);
        }
        // Returning true for every event keeps the view receiving the gesture, including the
        // release that follows a press.
        return true;
    }
}
