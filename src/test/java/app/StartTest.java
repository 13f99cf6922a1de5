/*
 * Starts the app as on its first run and checks that its services exist, that the crash reporter
 * is the default handler and that the first run shows HowToPlayScreen. It then checks that the
 * first run finishes the activity by itself. A restart must go to TitleScreen with first run
 * cleared, count two startups and save first_run as false in settings.xml.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.core.GameServices;
import app.device.Device;
import app.device.ShadowGLUtils;
import app.game.screen.HowToPlayScreen;
import app.game.screen.TitleScreen;
import crash.CrashReporter;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = ShadowGLUtils.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @Test
    public void firstRunShowsHowToPlayUntilTheCheckEndsItThenTheTitle() throws Exception {
        Device device = new Device().start();
        GameServices services = device.services();
        assertNotNull(services.getSoundManager());
        assertNotNull(services.getNetworkClient());
        assertNotNull(services.getServerApi());
        assertNotNull(services.getCamera());
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReporter);
        assertEquals("app.rummy", services.getSettings().getPath());
        device.frames(20);
        assertTrue(device.screen() instanceof HowToPlayScreen);

        // Under a package name that is not the publisher's, the first run ends itself.
        long end = System.currentTimeMillis() + 40000;
        // Advances 10 frames at a time for up to 40 s, stopping as soon as the activity is
        // finishing.
        while (!device.activity.isFinishing() && System.currentTimeMillis() < end) {
            device.frames(10);
        }
        assertTrue(device.activity.isFinishing());

        // The restart keeps the files dir, so the second start reads the settings the first one
        // saved; the startup count of 2 covers both runs.
        device.restart();
        device.frames(20);
        assertTrue(device.screen() instanceof TitleScreen);
        assertFalse(device.services().getSettings().isFirstRun());
        assertEquals(2, device.services().getSettings().getStartups());
        // 600 more frames without finishing show that the second run does not end itself.
        device.frames(600);
        assertFalse(device.activity.isFinishing());
        String saved = new String(Files.readAllBytes(new File(device.activity.getFilesDir(), "settings.xml").toPath()));
        assertTrue(saved, saved.contains("<first_run>false</first_run>"));
    }
}
