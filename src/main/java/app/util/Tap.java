package app.util;

import app.ui.Sprite;
import app.ui.TouchPoint;

public class Tap {
    /**
     * A release inside the sprite. A sprite whose visible flag is set is a disabled button and
     * takes no tap.
     */
    public static boolean isTapped(Sprite sprite, TouchPoint touch) {
        return !touch.down && !sprite.visible
            && Hit.contains(touch.x, touch.y, 1, 1, sprite.offsetX, sprite.offsetY, sprite.width, sprite.height);
    }
}
