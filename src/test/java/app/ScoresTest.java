/*
 * Checks the title screen's score, store and sign-up paths and the crash reporter on a Robolectric
 * device. The device's sockets reach a StandInServer through the SOCKS proxy properties set in
 * setUp. Wins are put into the server first with ServerApiTest.winGame, by socket, and the app
 * then fetches them. Sign-up is checked by removing the saved id and starting again. Here until is
 * bounded by 30 s of wall-clock time rather than a frame count.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import app.device.Device;
import app.device.ShadowGLUtils;
import app.game.HighScore;
import app.game.screen.HelpScreen;
import app.game.screen.StatsScreen;
import app.game.screen.TitleScreen;
import app.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = ShadowGLUtils.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScoresTest {
    private StandInServer server;
    private Device device;

    @Before
    public void setUp() throws Exception {
        this.server = new StandInServer(0, "target/stand-in-keys.p12", "changeit", 100).start();
        System.setProperty("socksProxyHost", "127.0.0.1");
        System.setProperty("socksProxyPort", String.valueOf(this.server.getPort()));
        this.device = new Device().startAfterFirstRun();
        this.device.frames(20);
    }

    @After
    public void tearDown() throws Exception {
        this.device.stop();
        System.clearProperty("socksProxyHost");
        System.clearProperty("socksProxyPort");
        this.server.stop();
    }

    private void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end && !condition.getAsBoolean()) {
            this.device.frames(1);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void highscoresShowTheCountedWinsAndTheBackKeyLeaves() throws Exception {
        // The win is recorded before any tap, so the fetch the screen starts already counts Bob's
        // single win. The scores arrive later, which is why the test waits for the field to become
        // non-null.
        ServerApiTest.winGame("Bob", "Ann");
        this.device.tap(569, 298);
        until(() -> this.device.screen() instanceof HelpScreen);
        until(() -> ReflectionHelpers.getField(this.device.screen(), "highScores") != null);
        HighScore[] scores = ReflectionHelpers.getField(this.device.screen(), "highScores");
        this.device.frames(20);
        assertEquals("Bob", scores[0].name);
        assertEquals("1", scores[0].score);
        this.device.back();
        until(() -> this.device.screen() instanceof TitleScreen);
    }

    @Test
    public void highscoresSayFailedWithoutTheServer() throws Exception {
        // The server stops before the tap, so the fetch fails and the screen's failed flag is set
        // instead of highScores.
        this.server.stop();
        this.device.tap(569, 298);
        until(() -> this.device.screen() instanceof HelpScreen);
        until(() -> ReflectionHelpers.getField(this.device.screen(), "failed"));
        this.device.frames(20);
        this.device.tap(400, 405);
        until(() -> this.device.screen() instanceof TitleScreen);
    }

    @Test
    public void moreGamesOpensTheStoreAndLeaves() {
        this.device.tap(230, 298);
        this.device.tap(569, 191);
        until(() -> this.device.screen() instanceof StatsScreen);
        this.device.frames(20);
        // getNextStartedActivity returns the intent the activity started after the two taps,
        // checked for a view action and its search URI.
        Intent store = shadowOf(this.device.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://search?q=pub:Example Games", store.getDataString());
        this.device.back();
        until(() -> this.device.screen() instanceof TitleScreen);
    }

    @Test
    public void theStartSignsUpOnceAndTheJoinsSendTheId() throws Exception {
        this.device.stop();
        File file = new File(this.device.activity.getFilesDir(), "settings.xml");
        String settings = new String(Files.readAllBytes(file.toPath()));
        // The greedy regex removes the whole player_id element. For example
        // "<player_id>abc</player_id>" becomes "", so the next start finds no id and signs up.
        Files.write(file.toPath(), settings.replaceAll("<player_id>.*</player_id>", "").getBytes());
        this.device.start();
        until(() -> this.device.services().getSettings().getPlayerId() != null);
        String id = this.device.services().getSettings().getPlayerId();
        // The server's private accounts map must hold the new id as a value; the poll below then
        // waits until the saved file has it too.
        Map<String, String> accounts = ReflectionHelpers.getField(this.server, "accounts");
        assertTrue(accounts.containsValue(id));
        until(() -> new String(readQuietly(file)).contains("<player_id>" + id + "</player_id>"));

        this.device.frames(20);
        this.device.tap(569, 191);
        this.device.tap(400, 84);
        // The join taps send the id; the server's names map, keyed by id, must record the app's
        // default name.
        Map<String, String> names = ReflectionHelpers.getField(this.server, "names");
        until(() -> names.containsKey(id));
        assertEquals("Player", names.get(id));
    }

    /**
     * Returns an empty array on any failure, so a poll sees "" and keeps waiting instead of
     * throwing while the file is being rewritten.
     */
    private static byte[] readQuietly(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (Exception e) {
            return new byte[0];
        }
    }

    @Test
    public void aCrashIsReportedThenThePreviousHandlerRuns() throws Exception {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handled = new ArrayList<>();
        // The recorder is installed before restart, so the crash reporter the app installs can
        // pass exceptions on to it; finally puts the JVM's own handler back.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handled.add(e));
        try {
            this.device.restart();
            Thread crashing = new Thread(() -> {
                // The message mixes &, =, +, % and a non-ASCII letter, and the report must carry
                // it unchanged as thrown.
                throw new IllegalStateException("deliberate crash a&b=c+d% \u00e9");
            });
            crashing.start();
            crashing.join();
            // Exactly one call reaches the recorder and exactly one report reaches the server.
            assertEquals(1, handled.size());
            assertEquals(1, this.server.crashReports.size());
            assertTrue(this.server.crashReports.get(0).contains("IllegalStateException: deliberate crash a&b=c+d% \u00e9"));
            assertNotNull(this.server.crashReports.get(0));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}
