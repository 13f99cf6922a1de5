/*
 * Drives the whole app on a simulated 800 by 480 landscape screen through Device. tap works in
 * layout coordinates, and frames advances the game. Private fields such as state, page, scrollY,
 * currentMusic and soundPool are read by reflection to check the result. Each test starts at the
 * main menu after first run.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.SoundPool;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import app.core.MusicPlayer;
import app.device.Device;
import app.device.ShadowGLUtils;
import app.game.screen.CreditsScreen;
import app.game.screen.HowToPlayScreen;
import app.game.screen.TitleScreen;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = ShadowGLUtils.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuTest {
    /**
     * Values of the title screen's state field.
     */
    private static final int MAIN_MENU = 1, OPTIONS = 6;
    private Device device;

    @Before
    public void startAtTheMainMenu() throws Exception {
        this.device = new Device().startAfterFirstRun();
        // 20 frames let the title screen settle before the first tap.
        this.device.frames(20);
    }

    private int titleState() {
        return ReflectionHelpers.getField(this.device.screen(), "state");
    }

    private MusicPlayer music() {
        return ReflectionHelpers.getField(this.device.services().getSoundManager(), "currentMusic");
    }

    private int soundsPlayed() {
        SoundPool pool = ReflectionHelpers.getField(this.device.services().getSoundManager(), "soundPool");
        ShadowSoundPool shadow = Shadow.extract(pool);
        // Counts the entries in the shadow pool's playedSounds list.
        return ReflectionHelpers.<java.util.List<?>>getField(shadow, "playedSounds").size();
    }

    private void openOptions() {
        this.device.tap(230, 298);
        // The title screen switches during the tap itself, with no frames needed.
        assertEquals(OPTIONS, titleState());
    }

    @Test
    public void howToPlayTurnsFifteenPagesThenLeavesToTheMenu() {
        openOptions();
        this.device.tap(230, 191);
        // 30 frames let the screen change finish.
        this.device.frames(30);
        assertTrue(this.device.screen() instanceof HowToPlayScreen);
        // Taps 1 to 14 turn to pages 1 to 14; the fifteenth tap, below, leaves.
        for (int page = 1; page < 15; page++) {
            this.device.tap(400, 240);
            assertEquals(page, (int) ReflectionHelpers.getField(this.device.screen(), "page"));
        }
        this.device.tap(400, 240);
        this.device.frames(30);
        assertTrue(this.device.screen() instanceof TitleScreen);

        openOptions();
        this.device.tap(230, 191);
        this.device.frames(30);
        this.device.tap(400, 240);
        // Back, partway through, also returns to the main menu.
        this.device.back();
        this.device.frames(30);
        assertTrue(this.device.screen() instanceof TitleScreen);
        assertEquals(MAIN_MENU, titleState());
    }

    @Test
    public void aboutScrollsTheCreditsAndLeavesByButtonOrKey() {
        openOptions();
        this.device.tap(569, 298);
        this.device.frames(30);
        assertTrue(this.device.screen() instanceof CreditsScreen);
        int top = ReflectionHelpers.getField(this.device.screen(), "scrollY");
        this.device.frames(10);
        // Ten frames move scrollY by 20, two per frame.
        assertEquals(top - 20, (int) ReflectionHelpers.getField(this.device.screen(), "scrollY"));
        // The point 400,405 leaves the credits; on the main menu it exits the app, and in options
        // it returns to the menu.
        this.device.tap(400, 405);
        this.device.frames(30);
        assertTrue(this.device.screen() instanceof TitleScreen);

        openOptions();
        this.device.tap(569, 298);
        this.device.frames(30);
        this.device.back();
        this.device.frames(30);
        assertTrue(this.device.screen() instanceof TitleScreen);
    }

    @Test
    public void optionsSetTheNameAndSoundAndKeepThemAcrossARestart() throws Exception {
        openOptions();
        this.device.tap(399, 78);
        this.device.type("Alice");
        assertEquals("Alice", this.device.services().getSettings().getPlayerName());
        // The name is written to settings.xml in the files directory at once.
        String saved = new String(Files.readAllBytes(new File(this.device.activity.getFilesDir(), "settings.xml").toPath()));
        assertTrue(saved.contains("<player_name>Alice</player_name>"));

        // An empty name or a cancelled dialog changes nothing.
        this.device.tap(399, 78);
        this.device.type("");
        this.device.tap(399, 78);
        // Idling the main looper lets the dialog appear, and then lets the cancel click run.
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        this.device.frames(2);
        assertEquals("Alice", this.device.services().getSettings().getPlayerName());

        assertTrue(music().isPlaying());
        // In options, 230,298 toggles sound; turning it off stops the music at once.
        this.device.tap(230, 298);
        assertFalse(this.device.services().getSettings().isSoundEnabled());
        assertFalse(music().isPlaying());
        this.device.tap(230, 298);
        // Music restarts only after the main looper runs.
        ShadowLooper.idleMainLooper();
        assertTrue(music().isPlaying());
        // Toggled off again, so the restart below must find sound off.
        this.device.tap(230, 298);

        this.device.tap(400, 405);
        assertEquals(MAIN_MENU, titleState());

        // restart rebuilds the app, which must reload the name and sound setting from the saved
        // file.
        this.device.restart();
        assertEquals("Alice", this.device.services().getSettings().getPlayerName());
        assertFalse(this.device.services().getSettings().isSoundEnabled());
    }

    @Test
    public void exitButtonAndBackKeyEndTheApp() throws Exception {
        this.device.tap(400, 405);
        assertTrue(this.device.activity.isFinishing());

        this.device.restart();
        this.device.frames(20);
        // The back key on the main menu also ends the app.
        this.device.back();
        this.device.frames(1);
        assertTrue(this.device.activity.isFinishing());
    }

    @Test
    public void tapsPlayThePopAndTheMusicPausesWithTheApp() {
        int before = soundsPlayed();
        openOptions();
        // Opening options plays exactly one sound.
        assertEquals(before + 1, soundsPlayed());

        assertTrue(music().isPlaying());
        this.device.controller.pause();
        assertFalse(music().isPlaying());
        this.device.controller.resume();
        // Music resumes only after the main looper runs.
        ShadowLooper.idleMainLooper();
        assertTrue(music().isPlaying());
    }
}
