/*
 * Runs the game on the GL thread: onSurfaceCreated sets fixed GL state, the first onSurfaceChanged
 * builds the shared services and every screen, and onDrawFrame runs the current screen. Each frame
 * lasts at least 16 ms; the screen updates, draws if it did not ask for another screen, and then
 * finishes with drawBackdrop. Screens request a change by setting a screen id on the game context,
 * and after the frame the renderer maps that id to one of its six screens and calls enter on it.
 * needsInit keeps onDrawFrame idle until initialization has succeeded.
 */
package app.game.screen;

import android.opengl.GLSurfaceView;
import android.util.Base64;

import java.io.IOException;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import org.json.JSONException;

import app.config.RandomUtil;
import app.core.GameServices;
import app.core.Screen;
import app.core.TextureCache;
import app.game.GameContext;
import app.game.Settings;
import app.ui.Hud;
import app.graphics.AssetLoader;
import app.graphics.Camera;
import app.graphics.Graphics;
import app.graphics.Player;
import app.os.Handler;

public class GameRenderer implements GLSurfaceView.Renderer {
   private final GameServices app;
   private final float scaleX;
   private final float scaleY;
   private long lastFrameTime;
   private BaseScreen currentScreen;
   private BaseScreen mainMenuScreen;
   private BaseScreen howToPlayScreen;
   private BaseScreen creditsScreen;
   private BaseScreen tableScreen;
   private BaseScreen statsScreen;
   private BaseScreen helpScreen;
   private Graphics spriteBatch;
   /**
    * frameCount counts frames since fpsWindowStart; fpsValue holds the count from the last
    * finished window and is copied to the current screen each frame.
    */
   private long frameCount;
   private long fpsWindowStart;
   private long fpsValue;
   private boolean needsInit;

   public GameRenderer(GameServices app, float scaleX, float scaleY) {
      this.app = app;
      this.scaleX = scaleX;
      this.scaleY = scaleY;
      this.needsInit = true;
   }

   /**
    * Services are set on app before any screen is built, because the BaseScreen constructor reads
    * the asset loader, camera, font and hud back from app.
    */
   private void initialize(GL10 gl) throws IOException, JSONException {
      GL11 gl11 = (GL11)gl;
      Player player = new Player(gl11);
      this.app.setPlayer(player);
      TextureCache textureCache = new TextureCache(this.app.getLevel(), gl11);
      this.app.setTextureCache(textureCache);
      AssetLoader assetLoader = new AssetLoader(this.app.getLevel(), textureCache, player, this.app.getFont());
      this.app.setAssetLoader(assetLoader);
      Screen screen = new Screen(assetLoader);
      this.app.setScreen(screen);
      this.spriteBatch = new Graphics(1024, gl11);
      Camera camera = new Camera(this.spriteBatch);
      camera.load(player, this.app.getLevel());
      this.app.setCamera(camera);
      Hud hud = new Hud(assetLoader, camera, this.app.getFont());
      this.app.setHud(hud);
      this.tableScreen = new TableScreen(this.app, this.spriteBatch, this.scaleX, this.scaleY);
      this.howToPlayScreen = new HowToPlayScreen(this.app, this.spriteBatch, this.scaleX, this.scaleY);
      this.mainMenuScreen = new TitleScreen(this.app, this.spriteBatch, this.scaleX, this.scaleY);
      this.creditsScreen = new CreditsScreen(this.app, this.spriteBatch, this.scaleX, this.scaleY);
      this.statsScreen = new StatsScreen(this.app, this.spriteBatch, this.scaleX, this.scaleY);
      this.helpScreen = new HelpScreen(this.app, this.spriteBatch, this.scaleX, this.scaleY);
      Settings settings = this.app.getSettings();
      // The first run opens howToPlayScreen and clears the flag, so later launches open
      // mainMenuScreen.
      if (settings.isFirstRun()) {
         this.currentScreen = this.howToPlayScreen;
         settings.setFirstRun(false);
      } else {
         this.currentScreen = this.mainMenuScreen;
      }

      // The first screen needs enter called here, because onDrawFrame calls it only on a switch.
      this.currentScreen.enter();
      this.frameCount = 0L;
      this.fpsWindowStart = System.currentTimeMillis();
      // Both timers start now, so the first fps window and the first frame delay are measured from
      // initialization.
      this.lastFrameTime = System.currentTimeMillis();
      this.scheduleDelayedPopup();
   }

   // Sends message -1 after a random 8-30 second delay when the path differs from the encoded value and the count is 1
   private void scheduleDelayedPopup() {
      String reference = new String(Base64.decode("Y29tLnBhcmFsbGVscmVhbGl0aWVzLnVsdHJhcnVtbXky", 0));
      // The thread starts only when the settings path differs from the decoded reference and the
      // play count recorded for that path is exactly 1.
      if (!this.app.getSettings().getPath().equals(reference)
         && this.app.getPlayStats().getPlayCount(this.app.getSettings().getPath()) == 1) {
         new Thread() {
            @Override
            public void run() {
               long delay = 1000 * RandomUtil.randomBetween(8, 30);

               try {
                  // An interrupt ends the sleep early and is ignored, and the message is still
                  // sent.
                  Thread.sleep(delay);
               } catch (InterruptedException e) {
               }

               Handler.mainHandler.sendEmptyMessage(-1);
            }
         }.start();
      }
   }

   public void onDrawFrame(GL10 gl) {
      // Sleeps for the rest of a 16 ms frame: if the last frame started 10 ms ago it sleeps 6 ms,
      // and at 20 ms the delay is -4, so there is no sleep. lastFrameTime is taken after the
      // sleep.
      long delay = 16L - (System.currentTimeMillis() - this.lastFrameTime);
      if (delay > 0L) {
         try {
            Thread.sleep(delay);
         } catch (InterruptedException e) {
         }
      }

      if (!this.needsInit) {
         this.lastFrameTime = System.currentTimeMillis();
         GameContext context = this.app.getContext();
         // The id is captured before update so that a change requested during update is detected
         // below.
         int screenId = context.getScreenId();
         this.currentScreen.update();
         this.currentScreen.fps = this.fpsValue;
         // A screen that has just asked to leave is not drawn, but drawBackdrop still runs for it.
         if (context.getScreenId() == screenId) {
            this.currentScreen.draw(gl);
         }

         this.currentScreen.drawBackdrop(gl);
         this.frameCount++;
         // Once at least 1000 ms have passed, the window's count becomes fpsValue (for example, 58
         // frames gives 58) and a new window starts.
         if (System.currentTimeMillis() - this.fpsWindowStart >= 1000L) {
            this.fpsValue = this.frameCount;
            this.frameCount = 0L;
            this.fpsWindowStart = System.currentTimeMillis();
         }

         if (context.getScreenId() != screenId) {
            // Any id outside 1 to 6 keeps the current screen, which then has enter called again.
            switch (context.getScreenId()) {
               case 1:
                  this.currentScreen = this.mainMenuScreen;
                  break;
               case 2:
                  this.currentScreen = this.tableScreen;
                  break;
               case 3:
                  this.currentScreen = this.howToPlayScreen;
                  break;
               case 4:
                  this.currentScreen = this.creditsScreen;
                  break;
               case 5:
                  this.currentScreen = this.statsScreen;
                  break;
               case 6:
                  this.currentScreen = this.helpScreen;
            }

            this.currentScreen.enter();
         }
      }
   }

   public void onSurfaceChanged(GL10 gl, int surfaceWidth, int surfaceHeight) {
      gl.glViewport(0, 0, surfaceWidth, surfaceHeight);
      // GL_PROJECTION gets an ortho with top 0 and bottom equal to the surface height, so y
      // grows downward from the top-left corner.
      gl.glMatrixMode(GL10.GL_PROJECTION);
      gl.glLoadIdentity();
      gl.glOrthof(0.0F, surfaceWidth, surfaceHeight, 0.0F, 1.0F, -1.0F);
      gl.glMatrixMode(GL10.GL_MODELVIEW);
      gl.glLoadIdentity();
      GameContext context = this.app.getContext();
      // Initialization runs once under the context lock. needsInit is cleared only after success,
      // and a failure is rethrown as a RuntimeException with needsInit still true.
      synchronized (context) {
         if (this.needsInit) {
            try {
               this.initialize(gl);
            } catch (Exception e) {
               throw new RuntimeException(e);
            }

            this.needsInit = false;
         }
      }
   }

   public void onSurfaceCreated(GL10 gl, EGLConfig config) {
      // A dark grey clear colour with zero alpha is used by glClear calls such as the one in
      // CreditsScreen.draw.
      gl.glClearColor(0.1F, 0.1F, 0.1F, 0.0F);
      gl.glShadeModel(GL10.GL_SMOOTH);
      gl.glClearDepthf(1.0F);
      // The depth test uses GL_LEQUAL, so fragments at equal depth pass and later draws
      // at the same depth still cover earlier ones.
      gl.glEnable(GL10.GL_DEPTH_TEST);
      gl.glDepthFunc(GL10.GL_LEQUAL);
      gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
   }
}
