package app.game.screen;

import android.content.Intent;
import android.net.Uri;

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
 * More games: once shown, opens the app store's list of the publisher's games, then leaves like
 * the credits.
 */
public class StatsScreen extends BaseScreen {
   private static final String STORE = "market://search?q=pub:Example Games";
   private final Sprite backButton;
   private int state;

   public StatsScreen(GameServices app, Graphics spriteBatch, float scaleX, float scaleY) {
      super(app, spriteBatch, scaleX, scaleY, true);
      this.background = this.textures.loadTexture("gfx/game/table.png", true);
      this.backButton = new Sprite("gfx/title_screen/back_button.png", app.getInput());
      this.backButton.offsetX = 295;
      this.backButton.offsetY = 365;
   }

   public void update() {
      Input touchInput = this.app.getAssets().readInput();
      TouchPoint touch = new TouchPoint(touchInput.x, touchInput.y, touchInput.down);
      Canvas canvas = this.input.getCanvas();
      if (!canvas.isReady()) {
         canvas.poll();
         if (canvas.isReady() && this.state == 0) {
            this.state = 1;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(STORE));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.app.getSoundManager().context.startActivity(intent);
         } else if (canvas.isReady() && this.state == 2) {
            this.input.setScreenId(1);
         }
      } else if (this.input.isBackPressed() || Tap.isTapped(this.backButton, touch)) {
         this.app.getSoundManager().playSoundEffect("sound/328118__tealbird__pop-7.mp3");
         this.state = 2;
         this.input.reset();
      }
   }

   public void draw(GL10 gl) {
      gl.glClear(16640);
      gl.glLoadIdentity();
      gl.glScalef(this.scaleX, this.scaleY, 0.0F);
      this.spriteBatch.begin();
      this.spriteBatch.translate(0, 0);
      this.spriteBatch.drawTexture(this.background, 0, 0);
      ScreenFx.dim(0, 0, 800, 480, 0.0F, 0.0F, 0.0F, 0.3F, this.spriteBatch);
      this.drawButton(this.backButton);
   }

   public void enter() {
      this.input.reset();
      this.state = 0;
   }
}
