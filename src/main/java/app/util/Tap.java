/*
 * Treats the touch as a 1 by 1 rectangle and tests it against the sprite's offset and size, so a
 * press never counts.
 */
package app.util;

import app.ui.Sprite;
import app.ui.TouchPoint;

public class Tap {
    /**
     * A release inside the sprite. A sprite whose disabled flag is set takes no tap.
     */
    public static boolean isTapped(Sprite sprite, TouchPoint touch) {
        return !touch.down && !sprite.disabled
            && Hit.contains(touch.x, touch.y, 1, 1, sprite.offsetX, sprite.offsetY, sprite.width, sprite.height);
    }
}
