/*
 * update runs a small cycle each frame. While the shared canvas fade runs, it polls it; when the
 * fade ends, it either shows the page or, when leaving, switches to the menu. draw paints the
 * table, a 30% black dim over the whole 800 by 480 layout, the subclass page and then the back
 * button. Subclasses that override enter must call it, so that the fade restarts and leaving is
 * cleared.
 */
package app.game.screen;

import javax.microedition.khronos.opengles.GL10;

import app.core.GameServices;
import app.graphics.Canvas;
import app.graphics.Graphics;
import app.graphics.ScreenFx;
import app.input.Input;
import app.ui.Sprite;
import app.ui.TouchPoint;
import app.util.Tap;

/**
 * A page over the dimmed table with a back button. It fades in; the back button or key fades it
 * out to the menu (screen 1), as the credits leave.
 */
public abstract class PageScreen extends BaseScreen {
   private final Sprite backButton;
   private boolean leaving;

   public PageScreen(GameServices app, Graphics spriteBatch, float scaleX, float scaleY) {
      super(app, spriteBatch, scaleX, scaleY, true);
      this.background = this.textures.loadTexture("gfx/game/table.png", true);
      this.backButton = new Sprite("gfx/title_screen/back_button.png", app.getAssetLoader());
      this.backButton.offsetX = 295;
      this.backButton.offsetY = 365;
   }

   /** Runs once the fade-in has ended. */
   protected void onShown() {
   }

   /** Draws what the page shows between the table and the back button. */
   protected abstract void drawPage();

   public void update() {
      // One touch is taken every frame, even during a fade, so touches made while fading are
      // dropped.
      Input touchInput = this.app.getAssets().readInput();
      TouchPoint touch = new TouchPoint(touchInput.x, touchInput.y, touchInput.down);
      Canvas canvas = this.context.getCanvas();
      if (!canvas.isReady()) {
         canvas.poll();
         // The same fade ends both the entry and the exit; leaving decides which of the two it
         // was.
         if (canvas.isReady() && this.leaving) {
            this.context.setScreenId(1);
         } else if (canvas.isReady()) {
            onShown();
         }
      } else if (this.context.isBackPressed() || Tap.isTapped(this.backButton, touch)) {
         this.app.getSoundManager().playSoundEffect("sound/328118__tealbird__pop-7.mp3");
         this.leaving = true;
         // Restarting the fade makes the canvas not ready, so the next frames poll it and switch
         // screens when it ends.
         this.context.restartFade();
      }
   }

   public void draw(GL10 gl) {
      gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
      gl.glLoadIdentity();
      // Drawing uses the 800 by 480 layout, scaled to the screen.
      gl.glScalef(this.scaleX, this.scaleY, 0.0F);
      this.spriteBatch.begin();
      this.spriteBatch.translate(0, 0);
      this.spriteBatch.drawTexture(this.background, 0, 0);
      ScreenFx.dim(0, 0, 800, 480, 0.0F, 0.0F, 0.0F, 0.3F, this.spriteBatch);
      drawPage();
      this.drawButton(this.backButton);
   }

   public void enter() {
      this.context.restartFade();
      this.leaving = false;
   }
}
