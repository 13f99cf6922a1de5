/*
 * Unlike a phone, where a GL thread draws frame after frame on its own, frames here are drawn only
 * when frames, tap, back or type calls onDrawFrame, and on the calling thread.
 */
package app.device;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import app.MainActivity;
import app.core.GameServices;

/**
 * Stand-in for the phone: builds the real activity on an 800x480 display, runs its renderer on
 * the painting GL, sends touches through the real view, presses back, answers the text dialog
 * and saves pictures. Run it under Robolectric with the ShadowGLUtils shadow and native
 * graphics.
 */
public class Device {
    public final GlPainter painter = new GlPainter(800, 480);
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    private GLSurfaceView.Renderer renderer;

    public Device start() {
        ShadowLog.stream = System.out;
        // The app hands MediaPlayer only music files it has opened from its assets.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        this.controller = Robolectric.buildActivity(MainActivity.class);
        this.activity = this.controller.get();
        this.controller.create();
        this.controller.start().resume().visible();
        View stage = ((ViewGroup) this.activity.findViewById(android.R.id.content)).getChildAt(0);
        this.renderer = ReflectionHelpers.getField(stage, "mRenderer");
        // A GLSurfaceView passes the EGLConfig it chose and the surface's real size; here the
        // config is null and the size is always 800x480.
        this.renderer.onSurfaceCreated(this.painter.gl, null);
        this.renderer.onSurfaceChanged(this.painter.gl, 800, 480);
        return this;
    }

    private static byte[] firstRunSettings;

    /**
     * Starts the app as it starts once its first run is over. The first run is made for real
     * once, until the check in the renderer ends it, and the settings it saved are kept for
     * later starts.
     */
    public Device startAfterFirstRun() throws IOException {
        File settings = new File(RuntimeEnvironment.getApplication().getFilesDir(), "settings.xml");
        if (firstRunSettings == null) {
            start();
            long end = System.currentTimeMillis() + 40000;
            while (!this.activity.isFinishing() && System.currentTimeMillis() < end) {
                frames(10);
            }
            stop();
            firstRunSettings = Files.readAllBytes(settings.toPath());
        } else {
            Files.write(settings.toPath(), firstRunSettings);
        }
        return start();
    }

    public GameServices services() {
        return ReflectionHelpers.getField(this.activity, "services");
    }

    /** The screen the renderer shows. */
    public Object screen() {
        return ReflectionHelpers.getField(this.renderer, "currentScreen");
    }

    public void frames(int count) {
        for (int i = 0; i < count; i++) {
            this.renderer.onDrawFrame(this.painter.gl);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Runs up to count frames of the current screen as the renderer does, but without its
     * pacing and without painting, until the screen asks for another.
     */
    public void fastFrames(int count) {
        Object screen = screen();
        int id = services().getContext().getScreenId();
        this.painter.painting = false;
        for (int i = 0; i < count && services().getContext().getScreenId() == id; i++) {
            ReflectionHelpers.callInstanceMethod(screen, "update");
            ReflectionHelpers.callInstanceMethod(screen, "draw", ReflectionHelpers.ClassParameter.from(GL10.class, this.painter.gl));
            ReflectionHelpers.callInstanceMethod(screen, "drawBackdrop", ReflectionHelpers.ClassParameter.from(GL10.class, this.painter.gl));
            ShadowLooper.idleMainLooper();
        }
        this.painter.painting = true;
    }

    /** A press and a release at a point of the 800x480 layout, a frame apart. */
    public void tap(int x, int y) {
        View stage = ((ViewGroup) this.activity.findViewById(android.R.id.content)).getChildAt(0);
        long now = SystemClock.uptimeMillis();
        stage.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        frames(1);
        stage.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        frames(2);
    }

    public void back() {
        this.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        this.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        frames(1);
    }

    /** Types into the open text dialog and presses OK. */
    public void type(String text) {
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText field = findEditText(dialog.getWindow().getDecorView());
        field.setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        frames(1);
    }

    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public void shot(File file) throws IOException {
        BufferedImage image = new BufferedImage(800, 480, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, 800, 480, this.painter.picture, 0, 800);
        file.getParentFile().mkdirs();
        ImageIO.write(image, "png", file);
    }

    /** Ends the activity and starts it again; its files stay. */
    public void restart() {
        // Unlike a new process on a phone, the app's static fields keep their values across this
        // restart, since the same JVM runs on.
        stop();
        start();
    }

    public void stop() {
        this.controller.pause().stop().destroy();
    }
}
