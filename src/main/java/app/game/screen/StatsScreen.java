/*
 * Opens a store search once the fade-in ends, and draws nothing beyond what PageScreen draws; the
 * player returns and leaves with back.
 */
package app.game.screen;

import android.content.Intent;
import android.net.Uri;

import app.core.GameServices;
import app.graphics.Graphics;

/**
 * More games: once shown, opens the app store's list of the publisher's games, then leaves like
 * the credits.
 */
public class StatsScreen extends PageScreen {
   private static final String STORE = "market://search?q=pub:Example Games";

   public StatsScreen(GameServices app, Graphics spriteBatch, float scaleX, float scaleY) {
      super(app, spriteBatch, scaleX, scaleY);
   }

   @Override
   protected void onShown() {
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(STORE));
      // NEW_TASK lets startActivity work from any Context, not only from an activity.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      this.app.getSoundManager().context.startActivity(intent);
   }

   @Override
   protected void drawPage() {
   }
}
