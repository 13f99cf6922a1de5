/*
 * Unit checks of the Canvas fade, the Tap and Hit rules and Camera text wrapping, on objects built
 * directly without a device.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.graphics.AssetLoader;
import app.graphics.Camera;
import app.graphics.Canvas;
import app.graphics.Rect;
import app.graphics.Texture;
import app.ui.Sprite;
import app.ui.TouchPoint;
import app.util.Hit;
import app.util.Tap;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UiRulesTest {
    @Test
    public void theFadeRunsInFromBlackThenOutAgain() {
        // The first restart runs the fade to alpha 0 over more than five polls; the second restart
        // is not ready at once and runs it back to alpha 1.
        Canvas fade = new Canvas();
        fade.restart();
        int frames = 0;
        while (!fade.isReady()) {
            fade.poll();
            frames++;
        }
        assertEquals(0.0f, fade.alpha, 0.0f);
        assertTrue(frames > 5);
        fade.restart();
        assertFalse(fade.isReady());
        while (!fade.isReady()) {
            fade.poll();
        }
        assertEquals(1.0f, fade.alpha, 0.0f);
    }

    @Test
    public void aTapIsAReleaseInsideAnEnabledButton() {
        // The overridden loader gives the sprite a 210 by 80 texture without reading any asset.
        AssetLoader loader = new AssetLoader(null, null, null, null) {
            @Override
            public Texture loadTexture(String path, boolean cached) {
                return new Texture(1, 210, 80, 0, 0, 1, 1);
            }
        };
        Sprite button = new Sprite("button.png", loader);
        button.offsetX = 100;
        button.offsetY = 50;
        // At offsets 100 and 50 the button covers x 100 to 309 and y 50 to 129, so (309, 129) is
        // the last point inside and x 310 is outside.
        assertTrue(Tap.isTapped(button, new TouchPoint(309, 129, false)));
        // A point whose flag is true is not a tap even inside the button.
        assertFalse(Tap.isTapped(button, new TouchPoint(200, 90, true)));
        assertFalse(Tap.isTapped(button, new TouchPoint(310, 90, false)));
        assertFalse(Tap.isTapped(button, new TouchPoint(-500, -500, false)));
        button.disabled = true;
        // A disabled button rejects a release that lies inside it.
        assertFalse(Tap.isTapped(button, new TouchPoint(200, 90, false)));

        assertTrue(Hit.contains(0, 0, 5, 5, 4, 4, 10, 10));
        // Moving the second box's start from 4 to 5 makes the result false, so touching at 5 does
        // not count.
        assertFalse(Hit.contains(0, 0, 5, 5, 5, 0, 10, 10));
    }

    @Test
    public void textIsWrappedToTheWidthAndMeasuredByItsLongestLine() {
        Camera camera = new Camera(null);
        Rect box = new Rect();
        box.width = 200;
        String text = "The next player can then either take the card that the previous player discarded";
        // Replacing the breaks with spaces restores the text, so wrapping only turns spaces into
        // line breaks; the result must have more than two lines, each no wider than the box's 200.
        String wrapped = camera.wrap(0, text, 20, box)[0];
        assertEquals(text, wrapped.replace('\n', ' '));
        assertTrue(wrapped.split("\n").length > 2);
        for (String line : wrapped.split("\n")) {
            assertTrue(line, camera.measureWidth(0, line, 20) <= 200);
        }
        // Multi-line text measures as wide as its longest line, here "discarded".
        assertEquals(camera.measureWidth(0, "discarded", 20), camera.measureWidth(0, "the\ndiscarded\nx", 20));
        // Width grows with the size argument, 30 against 20.
        assertTrue(camera.measureWidth(0, "discarded", 30) > camera.measureWidth(0, "discarded", 20));
    }
}
