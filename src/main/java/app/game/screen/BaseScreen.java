/*
 * Shared base for the game's screens: the constructor gathers services, settings and the sprite
 * batch, and on request loads button artwork, the text camera, a number format, the translator and
 * the popup. The renderer calls update each frame, calls draw only when update left the screen id
 * unchanged, and then calls drawBackdrop, which overlays the fade and popup and ends the batch.
 * enter runs whenever the renderer switches to a screen. The button helpers draw a frame chosen at
 * construction, then the sprite's own texture at the same offset.
 */
package app.game.screen;

import java.text.NumberFormat;
import java.util.Calendar;

import javax.microedition.khronos.opengles.GL10;

import app.config.Font;
import app.core.GameServices;
import app.game.GameContext;
import app.game.Settings;
import app.ui.Hud;
import app.ui.Sprite;
import app.graphics.AssetLoader;
import app.graphics.Camera;
import app.graphics.Canvas;
import app.graphics.Graphics;
import app.graphics.Rect;
import app.graphics.ScreenFx;
import app.graphics.Texture;

public abstract class BaseScreen {
   protected GameServices app;
   protected GameContext context;
   protected Settings settings;
   protected Graphics spriteBatch;
   protected final float scaleX;
   protected final float scaleY;
   protected Rect textRect;
   protected Texture background;
   private Texture[] buttonTextures;
   private Texture[] tinyButtonTextures;
   private Texture disabledButtonTexture;
   private Texture tinyDisabledButtonTexture;
   protected Camera font;
   protected NumberFormat numberFormat;
   protected AssetLoader textures;
   protected Font translator;
   protected Hud popup;
   public long fps;
   protected int fadeState;
   private int buttonFrame;

   public BaseScreen(GameServices app, Graphics spriteBatch, float scaleX, float scaleY, boolean loadAssets) {
      this.app = app;
      this.context = app.getContext();
      this.settings = app.getSettings();
      this.spriteBatch = spriteBatch;
      this.scaleX = scaleX;
      this.scaleY = scaleY;
      this.textRect = new Rect();
      // The button textures, font, popup and numberFormat are set only when loadAssets is true, so
      // a screen built with false must not use the draw helpers or drawBackdrop.
      if (loadAssets) {
         this.textures = app.getAssetLoader();
         // DAY_OF_YEAR runs from 1 to 366, so buttonFrame is 0 to 3 (day 45 gives 1) and always
         // indexes within these four-element arrays.
         this.buttonTextures = new Texture[4];

         for (int i = 0; i < this.buttonTextures.length; i++) {
            this.buttonTextures[i] = this.textures.loadTexture("gfx/buttons/button_" + i + ".png", true);
         }

         this.tinyButtonTextures = new Texture[4];

         for (int i = 0; i < this.tinyButtonTextures.length; i++) {
            this.tinyButtonTextures[i] = this.textures.loadTexture("gfx/buttons/button_tiny_" + i + ".png", true);
         }

         this.disabledButtonTexture = this.textures.loadTexture("gfx/buttons/button_disabled.png", true);
         this.tinyDisabledButtonTexture = this.textures.loadTexture("gfx/buttons/button_tiny_disabled.png", true);
         this.font = app.getCamera();
         this.numberFormat = NumberFormat.getInstance();
         this.numberFormat.setMaximumFractionDigits(1);
         this.translator = app.getFont();
         this.popup = app.getHud();
         // Button style picked from the day of the year
         this.buttonFrame = Calendar.getInstance().get(Calendar.DAY_OF_YEAR) % 4;
      }
   }

   protected void drawButton(Sprite button) {
      // A set disabled flag selects the disabled artwork; otherwise the frame chosen at
      // construction is drawn. The icon goes on top in both cases.
      if (button.disabled) {
         this.spriteBatch.drawTexture(this.disabledButtonTexture, button.offsetX, button.offsetY);
      } else {
         this.spriteBatch.drawTexture(this.buttonTextures[this.buttonFrame], button.offsetX, button.offsetY);
      }

      this.drawButtonIcon(button);
   }

   /**
    * Draws only the current frame at raw coordinates, with no disabled check and no icon.
    */
   protected void drawDefaultButtonAt(int x, int y) {
      this.spriteBatch.drawTexture(this.buttonTextures[this.buttonFrame], x, y);
   }

   /**
    * Works like drawButton but with the tiny artwork; it shares buttonFrame, so both sizes use the
    * same style.
    */
   protected void drawTinyButton(Sprite button) {
      if (button.disabled) {
         this.spriteBatch.drawTexture(this.tinyDisabledButtonTexture, button.offsetX, button.offsetY);
      } else {
         this.spriteBatch.drawTexture(this.tinyButtonTextures[this.buttonFrame], button.offsetX, button.offsetY);
      }

      this.drawButtonIcon(button);
   }

   public abstract void update();

   public abstract void draw(GL10 gl);

   /**
    * The icon is drawn at the button's own offset, so its artwork must line up with the frame's
    * top-left corner.
    */
   protected void drawButtonIcon(Sprite button) {
      this.spriteBatch.drawTexture(button.texture, button.offsetX, button.offsetY);
   }

   protected void drawBackdrop(GL10 gl) {
      this.font.reset();
      Canvas canvas = this.context.getCanvas();
      if (!canvas.isReady()) {
         // While the shared canvas fade is running, the whole 800x480 design area is covered in
         // the canvas's current colour and alpha.
         ScreenFx.dim(0, 0, 800, 480, canvas.red, canvas.green, canvas.blue, canvas.alpha, this.spriteBatch);
      }

      // The popup is drawn after the fade, over a 75% black dim, so it stays above both the screen
      // and the fade.
      if (this.popup.visible) {
         ScreenFx.dim(0, 0, 800, 480, 0.0F, 0.0F, 0.0F, 0.75F, this.spriteBatch);
         this.popup.draw(this.spriteBatch);
      }

      this.font.reset();
      // Pending sprites are flushed before end so the overlays reach the frame; the batch that a
      // subclass draw began is closed here.
      this.spriteBatch.flush();
      this.spriteBatch.end();
      // GL_TEXTURE_2D and GL_BLEND are left disabled once the batch has ended.
      gl.glDisable(GL10.GL_TEXTURE_2D);
      gl.glDisable(GL10.GL_BLEND);
   }

   public abstract void enter();
}
