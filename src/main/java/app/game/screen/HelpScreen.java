/*
 * enter starts a worker thread that fetches the scores and the player's position. The render
 * loop's update and drawPage read the results through volatile fields and show the failure image,
 * a throbber until the scores arrive, or the rows.
 */
package app.game.screen;

import app.core.GameServices;
import app.game.HighScore;
import app.graphics.Graphics;
import app.graphics.Texture;
import app.net.ServerApi;
import app.net.ServerException;

/**
 * The high scores: loaded from the server off the GL thread, shown as names and wins with the
 * player's own position, or "failed" when the server cannot be reached. Leaves like the credits.
 */
public class HelpScreen extends PageScreen {
   private final Texture failedText;
   /**
    * Eight throbber frames, each held for five updates.
    */
   private final Texture[] throbberFrames = new Texture[8];
   /**
    * Written by the worker thread and read by drawPage; null means the scores are still loading.
    */
   private volatile HighScore[] highScores;
   private volatile int position;
   private volatile boolean failed;
   private int throbberFrame;

   public HelpScreen(GameServices app, Graphics spriteBatch, float scaleX, float scaleY) {
      super(app, spriteBatch, scaleX, scaleY);
      this.failedText = this.textures.loadTexture("gfx/title_screen/failed.png", true);
      for (int i = 0; i < this.throbberFrames.length; i++) {
         this.throbberFrames[i] = this.textures.loadTexture("gfx/title_screen/large_progress_throbber0" + i + ".png", true);
      }
   }

   @Override
   public void update() {
      super.update();
      // The counter runs from 0 to 39, and dividing by 5 picks the frame: count 23 shows frame 4.
      this.throbberFrame = (this.throbberFrame + 1) % (this.throbberFrames.length * 5);
   }

   @Override
   protected void drawPage() {
      HighScore[] scores = this.highScores;
      // A failure wins over any scores already loaded.
      if (this.failed) {
         this.spriteBatch.drawTexture(this.failedText, 209, 33);
      } else if (scores == null) {
         this.spriteBatch.drawTexture(this.throbberFrames[this.throbberFrame / 5], 365, 180);
      } else {
         this.textRect.width = 300;
         this.textRect.height = 28;
         // Draws at most ten rows and stops early at the first empty entry.
         for (int i = 0; i < 10 && scores[i] != null; i++) {
            this.textRect.y = 20 + i * 30;
            this.textRect.x = 100;
            // Names are left-aligned from x 100; scores are right-aligned in a 300-wide box from x
            // 400, so they end at 700.
            this.font.drawText(0, 1, (i + 1) + ". " + scores[i].name, 22, this.textRect, 0, 1, 0.0F, null);
            this.textRect.x = 400;
            this.font.drawText(0, 1, scores[i].score, 22, this.textRect, 2, 1, 0.0F, null);
         }
         // A position of 0 or less is not shown.
         if (this.position > 0) {
            this.textRect.x = 100;
            this.textRect.y = 325;
            this.textRect.width = 600;
            this.font.drawText(0, 1, this.translator.translate("Your position: ") + this.position, 22, this.textRect, 1, 1, 0.0F, null);
         }
      }
   }

   @Override
   public void enter() {
      super.enter();
      // Cleared on every entry, so the throbber shows until this entry's fetch ends.
      this.highScores = null;
      this.failed = false;
      final ServerApi serverApi = this.app.getServerApi();
      final String playerId = this.settings.getPlayerId();
      new Thread() {
         @Override
         public void run() {
            try {
               HighScore[] scores = serverApi.getHighScores();
               // position is written before highScores, so once drawPage sees the scores the
               // position is visible too.
               position = serverApi.getPosition(playerId);
               highScores = scores;
            } catch (ServerException e) {
               // A failure in either call shows the failure image; the scores stay hidden even
               // when the first call worked.
               failed = true;
            }
         }
      }.start();
   }
}
