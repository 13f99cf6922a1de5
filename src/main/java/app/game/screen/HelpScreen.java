package app.game.screen;

import javax.microedition.khronos.opengles.GL10;

import app.core.GameServices;
import app.game.HighScore;
import app.graphics.Canvas;
import app.graphics.Graphics;
import app.graphics.ScreenFx;
import app.graphics.Texture;
import app.input.Input;
import app.net.ServerApi;
import app.net.ServerException;
import app.ui.Sprite;
import app.ui.TouchPoint;
import app.util.Tap;

/**
 * The high scores: loaded from the server off the GL thread, shown as names and wins with the
 * player's own position, or "failed" when the server cannot be reached. Leaves like the credits.
 */
public class HelpScreen extends BaseScreen {
   private final Sprite backButton;
   private final Texture failedText;
   private final Texture[] throbberFrames = new Texture[8];
   private volatile HighScore[] highScores;
   private volatile int position;
   private volatile boolean failed;
   private int state;
   private int throbberFrame;

   public HelpScreen(GameServices app, Graphics spriteBatch, float scaleX, float scaleY) {
      super(app, spriteBatch, scaleX, scaleY, true);
      this.background = this.textures.loadTexture("gfx/game/table.png", true);
      this.failedText = this.textures.loadTexture("gfx/title_screen/failed.png", true);
      for (int i = 0; i < this.throbberFrames.length; i++) {
         this.throbberFrames[i] = this.textures.loadTexture("gfx/title_screen/large_progress_throbber0" + i + ".png", true);
      }
      this.backButton = new Sprite("gfx/title_screen/back_button.png", app.getInput());
      this.backButton.offsetX = 295;
      this.backButton.offsetY = 365;
   }

   public void update() {
      Input touchInput = this.app.getAssets().readInput();
      TouchPoint touch = new TouchPoint(touchInput.x, touchInput.y, touchInput.down);
      this.throbberFrame = (this.throbberFrame + 1) % (this.throbberFrames.length * 5);
      Canvas canvas = this.input.getCanvas();
      if (!canvas.isReady()) {
         canvas.poll();
         if (canvas.isReady() && this.state == 2) {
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
      HighScore[] scores = this.highScores;
      if (this.failed) {
         this.spriteBatch.drawTexture(this.failedText, 209, 33);
      } else if (scores == null) {
         this.spriteBatch.drawTexture(this.throbberFrames[this.throbberFrame / 5], 365, 180);
      } else {
         this.textRect.width = 300;
         this.textRect.height = 28;
         for (int i = 0; i < 10 && scores[i] != null; i++) {
            this.textRect.y = 20 + i * 30;
            this.textRect.x = 100;
            this.font.drawText(0, 1, (i + 1) + ". " + scores[i].name, 22, this.textRect, 0, 1, 0.0F, null);
            this.textRect.x = 400;
            this.font.drawText(0, 1, scores[i].score, 22, this.textRect, 2, 1, 0.0F, null);
         }
         if (this.position > 0) {
            this.textRect.x = 100;
            this.textRect.y = 325;
            this.textRect.width = 600;
            this.font.drawText(0, 1, this.audio.translate("Your position: ") + this.position, 22, this.textRect, 1, 1, 0.0F, null);
         }
      }
      this.drawButton(this.backButton);
   }

   public void enter() {
      this.input.reset();
      this.state = 0;
      this.highScores = null;
      this.failed = false;
      final ServerApi serverApi = this.app.getServerApi();
      final String playerId = this.cardCache.getPlayerId();
      new Thread() {
         @Override
         public void run() {
            try {
               HighScore[] scores = serverApi.getHighScores();
               position = serverApi.getPosition(playerId);
               highScores = scores;
            } catch (ServerException e) {
               failed = true;
            }
         }
      }.start();
   }
}
