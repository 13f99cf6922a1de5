/*
 * show stores the translated text and id, clears selected and opens the dialog. handleTouch turns
 * back or a button release into selected and closes it. draw paints the panel, the text and both
 * buttons. Callers read selected and getQuestionId once open is false.
 */
package app.ui;

import app.config.Font;
import app.graphics.AssetLoader;
import app.graphics.Camera;
import app.graphics.Graphics;
import app.graphics.Rect;
import app.graphics.ScreenFx;
import app.graphics.Texture;
import app.util.Tap;

/**
 * A yes/no question over the screen. show() opens it; a tap on Yes answers 1, on No or the back
 * key 0, and closes it.
 */
public class Hud {
    /**
     * visible and open are always set together, by show and by an answer.
     */
    public boolean visible;
    public boolean open;
    /**
     * -1 until answered, then 0 for No and 1 for Yes.
     */
    public int selected = -1;
    private int id;
    private String text;
    private final Camera camera;
    private final Font font;
    private final Texture buttonTexture;
    private final Sprite yesButton;
    private final Sprite noButton;
    private final Rect textRect = new Rect();

    public Hud(AssetLoader loader, Camera camera, Font font) {
        this.camera = camera;
        this.font = font;
        this.buttonTexture = loader.loadTexture("gfx/buttons/button_0.png", true);
        this.yesButton = new Sprite("gfx/game/yes_button.png", loader);
        // Layout offsets that place both buttons along the bottom of the panel drawn at 80,100,
        // 640 by 290.
        this.yesButton.offsetX = 120;
        this.yesButton.offsetY = 280;
        this.noButton = new Sprite("gfx/game/no_button.png", loader);
        this.noButton.offsetX = 470;
        this.noButton.offsetY = 280;
    }

    public void show(String question, int questionId) {
        this.text = this.font.translate(question);
        this.id = questionId;
        this.selected = -1;
        this.visible = true;
        this.open = true;
    }

    /**
     * The id of the question last shown.
     */
    public int getQuestionId() {
        return this.id;
    }

    public void handleTouch(TouchPoint touch, boolean back) {
        // Back and No are tested first, so the back key answers No even with a touch on Yes.
        if (back || Tap.isTapped(this.noButton, touch)) {
            this.selected = 0;
        } else if (Tap.isTapped(this.yesButton, touch)) {
            this.selected = 1;
        } else {
            // Any other touch leaves the question open and unanswered.
            return;
        }
        this.visible = false;
        this.open = false;
    }

    public void draw(Graphics graphics) {
        ScreenFx.dim(80, 100, 640, 290, 0.1f, 0.3f, 0.2f, 1.0f, graphics);
        this.textRect.x = 100;
        this.textRect.y = 120;
        this.textRect.width = 600;
        this.textRect.height = 140;
        // Only the first element returned by wrap is drawn.
        this.camera.drawText(0, 1, this.camera.wrap(0, this.text, 26, this.textRect)[0], 26, this.textRect, 1, 1, 0, null);
        for (Sprite button : new Sprite[] { this.yesButton, this.noButton }) {
            // The shared button background goes down first and the button's own texture on top at
            // the same point; with two textures, every call flushes the batch.
            graphics.drawTexture(this.buttonTexture, button.offsetX, button.offsetY);
            graphics.drawTexture(button.texture, button.offsetX, button.offsetY);
        }
    }
}
