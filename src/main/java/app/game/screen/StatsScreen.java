package app.game.screen;

import javax.microedition.khronos.opengles.GL10;

import app.core.GameServices;
import app.graphics.Graphics;

public class StatsScreen extends BaseScreen {
   public StatsScreen(GameServices app, Graphics spriteBatch, float scaleX, float scaleY) {
      super(app, spriteBatch, scaleX, scaleY, true);
   }

   public void update() {
   }

   public void draw(GL10 gl) {
   }

   public void enter() {
   }
}
