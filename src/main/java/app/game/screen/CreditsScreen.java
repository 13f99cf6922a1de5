package app.game.screen;

import javax.microedition.khronos.opengles.GL10;

import app.core.GameServices;
import app.ui.Sprite;
import app.ui.TouchPoint;
import app.graphics.Canvas;
import app.graphics.Graphics;
import app.graphics.Rect;
import app.graphics.ScreenFx;
import app.input.Input;
import app.util.Tap;

/**
 * Loops the credits upward behind a back button. State 0 is fading in, 1 is shown,
 * and 2 means back was chosen and the screen leaves once the fade has finished.
 */
public class CreditsScreen extends BaseScreen {
   private static final String[] CREDITS = new String[] {
      "Ultra Rummy 2",
      "Version 1.34",
      "(C) Example Games 2024",
      "",
      "Vector Playing Cards 3.0",
      "https://cardartist.example/open-source-vector-playing-cards/",
      "Copyright 2015 - Dana Sample - dana@cardartist.example",
      "Licensed under: LGPL 3.0 - https://www.gnu.org/licenses/lgpl-3.0.html",
      "",
      "Music from OpenGameArt",
      "",
      "A Conversation with Saul (Jazz/Blues Shuffle)",
      "Robin Fields",
      "CC BY 3.0",
      "http://www.robinfields.example",
      "",
      "Bossa Nova",
      "by Kestrel",
      "CC0",
      "",
      "Shake and Bake",
      "by Robin Fields",
      "CC BY 3.0",
      "http://www.robinfields.example",
      "",
      "Trouble Makers (Cool/Riff-Jazz)",
      "by Robin Fields",
      "CC BY 3.0",
      "http://www.robinfields.example",
      "",
      "One Step at a time",
      "by Jordan Hale",
      "CC0",
      "",
      "LaDaDa Guitar",
      "by Jordan Hale",
      "CC0",
      "",
      "Just you and me Guitar",
      "by Jordan Hale",
      "CC0",
      "",
      "Sound Effects from FreeSounds",
      "",
      "3 Men Cheering",
      "by bluefinch",
      "CC0",
      "",
      "boo.wav",
      "by mr_tango",
      "CC0",
      "",
      "Pop 7",
      "by tealbird",
      "CC0",
      "",
      "Card Flip",
      "by pixelfox",
      "CC0"
   };
   private final Rect clipRect;
   private int state;
   private int scrollY;
   private int lineHeight;
   private final Sprite backButton;

   public CreditsScreen(GameServices app, Graphics spriteBatch, float scaleX, float scaleY) {
      super(app, spriteBatch, scaleX, scaleY, true);
      this.background = this.textures.loadTexture("gfx/game/table.png", true);
      this.backButton = new Sprite("gfx/title_screen/back_button.png", app.getAssetLoader());
      this.backButton.offsetX = 295;
      this.backButton.offsetY = 365;
      this.clipRect = new Rect();
      this.clipRect.x = 0;
      this.clipRect.y = (int)(130.0F * scaleY);
      // clipRect is in surface pixels (design values times scaleX/scaleY). textRect in draw()
      // uses 800x480 design units, because draw() applies glScalef first.
      this.clipRect.width = (int)(800.0F * scaleX);
      this.clipRect.height = (int)(320.0F * scaleY);
   }

   private void updateFade() {
      Canvas canvas = this.context.getCanvas();
      canvas.poll();
      if (canvas.isReady()) {
         // A finished fade in state 0 only advances to state 1. Screen id 1 is requested only once
         // back has set state 2.
         if (this.state == 0) {
            this.state = 1;
            return;
         }

         if (this.state == 2) {
            this.context.setScreenId(1);
         }
      }
   }

   public void update() {
      Input touchInput = this.app.getAssets().readInput();
      TouchPoint touch = new TouchPoint(touchInput.x, touchInput.y, touchInput.down);
      if (!this.context.getCanvas().isReady()) {
         this.updateFade();
      } else {
         // Back key or a tap on the back button plays the pop, sets state 2 and restarts the
         // fade. The actual screen change waits for that fade in updateFade.
         if (this.context.isBackPressed() || Tap.isTapped(this.backButton, touch)) {
            this.app.getSoundManager().playSoundEffect("sound/328118__tealbird__pop-7.mp3");
            this.state = 2;
            this.context.restartFade();
         }

         // Scrolls 2 units per frame and restarts at 480, the bottom edge, once the whole list is
         // above the top. With 59 lines and a lineHeight of 24, that happens below -1416, after
         // about 950 frames.
         if ((this.scrollY -= 2) < -CREDITS.length * this.lineHeight) {
            this.scrollY = 480;
         }
      }
   }

   public void draw(GL10 gl) {
      gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
      gl.glLoadIdentity();
      gl.glScalef(this.scaleX, this.scaleY, 0.0F);
      this.spriteBatch.begin();
      this.spriteBatch.translate(0, 0);
      this.spriteBatch.drawTexture(this.background, 0, 0);
      ScreenFx.dim(0, 0, 800, 480, 0.0F, 0.0F, 0.0F, 0.3F, this.spriteBatch);
      this.textRect.x = 77;
      this.textRect.y = this.scrollY;
      this.textRect.width = 646;
      this.textRect.height = 100;

      for (String line : CREDITS) {
         this.font.drawText(0, 1, line, 20, this.textRect, 1, 1, 0.0F, this.clipRect);
         // Lines are stacked lineHeight apart starting at scrollY. textRect is shared, so its
         // position is reset above on every frame.
         this.textRect.y += this.lineHeight;
      }

      this.drawButton(this.backButton);
   }

   public void enter() {
      this.context.restartFade();
      this.scrollY = 480;
      // lineHeight is 0 until this runs, so enter() has to precede the first update or draw.
      this.lineHeight = this.font.getLineHeight(0, 20);
      this.state = 0;
   }
}
