/*
 * Starts the game: it installs the crash handler and the main-thread message handler, loads the
 * saved settings, wires the shared context and services, and puts the stage on screen, scaled from
 * an 800 by 480 layout. Messages sent to the handler stored in app.os.Handler.mainHandler run
 * handleMessage on the main thread, which closes the activity, shows adverts, opens text dialogs
 * or ends a sync. Settings are written on pause, after sign-up and after a name change. All three
 * writes go through one synchronized method, so the sign-up thread and the main thread never write
 * the file at the same time.
 */
package app;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import app.ads.Adverts;
import app.assets.Assets;
import app.config.DebugLog;
import app.config.Font;
import app.config.XmlParser;
import app.core.GameServices;
import app.core.SoundManager;
import app.game.GameContext;
import app.game.Settings;
import app.game.screen.GameRenderer;
import app.net.NetworkClient;
import app.net.ServerApi;
import app.net.ServerException;
import app.world.Level;
import app.world.Stage;
import crash.CrashReporter;

/**
 * The start: builds the game's services, hosts the renderer on the GL view and handles the
 * messages the game sends to the main thread.
 */
public class MainActivity extends Activity implements android.os.Handler.Callback {
    /**
     * Saved settings live under this name in the app's private files directory; onCreate reads the
     * file and saveSettings rewrites it whole.
     */
    private static final String SETTINGS_FILE = "settings.xml";
    /**
     * Sound files given to the SoundManager at start; PageScreen plays the first one by name when
     * a page is left.
     */
    private static final String[] SOUNDS = {
        "328118__tealbird__pop-7.mp3",
        "240776__sampleuser__card-flip.mp3",
        "353925__dr-skitz__boo.mp3",
        "274510__jbeetle__3-men-cheering.mp3"
    };
    private GameContext context;
    private Settings settings;
    private GameServices services;
    private Stage stage;
    /**
     * One advert source for the activity's whole life; its readiness seeds the context flags, and
     * message codes 2 and 4 show adverts from it.
     */
    private final Adverts adverts = new Adverts();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, which comes
        // later in this method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Installs a crash reporter only when one is not already in place, so a recreated activity
        // keeps the one already set.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReporter)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashReporter());
        }
        // Every message sent to this handler runs handleMessage on the main looper; the handler is
        // replaced each time the activity is created.
        app.os.Handler.mainHandler = new android.os.Handler(Looper.getMainLooper(), this);

        this.settings = new Settings();
        File file = new File(getFilesDir(), SETTINGS_FILE);
        // A missing file leaves the defaults; a file that can't be read or parsed is only printed,
        // and the settings keep whatever they held when loading stopped.
        if (file.exists()) {
            try {
                String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                this.settings.load(XmlParser.parse(xml).getDocumentElement());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.settings.setPath(getPackageName());

        this.context = new GameContext();
        // Private games go through an advert from the start, and both advert flags begin as the
        // advert's readiness at launch.
        this.context.setPrivateGame(true);
        this.context.setAdvertAvailable(this.adverts.isReady());
        this.context.setWaiting(this.adverts.isReady());
        DebugLog log = new DebugLog();
        Assets assets = new Assets();
        // The services are built before the stage so the renderer can be given them. The same
        // Assets queue goes to the stage, which adds the touches, and to the services, from which
        // the screens read them.
        this.services = new GameServices(this.context, this.settings);
        this.services.setLog(log);
        this.services.setLevel(new Level(getAssets()));
        this.services.setFont(new Font());
        this.services.setSoundManager(new SoundManager(this, this.settings, SOUNDS));
        this.services.setNetworkClient(new NetworkClient(log));
        this.services.setServerApi(new ServerApi());
        this.services.setAssets(assets);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The scale from the 800 by 480 layout to the real screen is worked out per axis: a 1280
        // by 720 display gives 1.6 and 1.5.
        float scaleX = metrics.widthPixels / 800.0f;
        float scaleY = metrics.heightPixels / 480.0f;
        this.stage = new Stage(this, new GameRenderer(this.services, scaleX, scaleY), assets, scaleX, scaleY);
        this.services.setStage(this.stage);
        setContentView(this.stage);

        // Only a first start, or a start after a failed sign-up, has no id.
        if (this.settings.getPlayerId() == null) {
            signUp();
        }
    }

    /**
     * Gets a player id from the server once, off the main thread, and keeps it.
     */
    private void signUp() {
        // Read on the main thread, before the worker starts.
        final ServerApi serverApi = this.services.getServerApi();
        new Thread() {
            @Override
            public void run() {
                try {
                    // Sends two fresh random UUIDs and an empty string; the blocking server call
                    // runs on this worker thread, not the main one.
                    String id = serverApi.signUp(UUID.randomUUID().toString(), UUID.randomUUID().toString(), "");
                    // The id is stored and saved at once, so later starts skip sign-up.
                    settings.setPlayerId(id);
                    saveSettings();
                } catch (ServerException e) {
                    // A failure is only logged; the id stays null, so the next start tries again.
                    services.getLog().log("Sign up failed: " + e.getMessage());
                }
            }
        }.start();
    }

    /**
     * Synchronized because both the sign-up thread and the main thread call it; the file is
     * rebuilt from the current settings, and a write error is only printed.
     */
    private synchronized void saveSettings() {
        try (FileOutputStream out = new FileOutputStream(new File(getFilesDir(), SETTINGS_FILE))) {
            out.write(this.settings.toXml().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The shared context, the view and the music are resumed together; onPause undoes the same
        // three.
        this.context.setPaused(false);
        this.stage.onResume();
        this.services.getSoundManager().resumeMusic();
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.context.setPaused(true);
        this.stage.onPause();
        this.services.getSoundManager().pauseMusic();
        // Saves on every pause, so settings changed during the session are kept even if the
        // process is killed while in the background.
        saveSettings();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the network link and frees the sound resources when the activity goes away.
        this.services.getNetworkClient().disconnect();
        this.services.getSoundManager().release();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed: it only sets a flag that a screen reads and clears, so the app
        // is closed through message -1 instead.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.context.setBackPressed(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean handleMessage(Message message) {
        // Codes: -1 closes the activity, 2 and 4 show an advert, 8 opens a text dialog for the
        // field held in obj, and 10 ends a sync. Any other code is ignored but still reported as
        // handled.
        switch (message.what) {
            case -1:
                finish();
                break;
            case 2:
                // After this advert, waiting is set to whether another advert is ready.
                this.adverts.show(new Runnable() {
                    @Override
                    public void run() {
                        context.setWaiting(adverts.isReady());
                    }
                });
                break;
            case 4:
                // The callback marks the advert as watched and raises the start request, both
                // through the shared context.
                this.adverts.show(new Runnable() {
                    @Override
                    public void run() {
                        context.setAdvertWatched(true);
                        context.setStartRequested(true);
                    }
                });
                break;
            case 8:
                // obj must be the field code as a String: "0", "1" or "2".
                showTextDialog((String) message.obj);
                break;
            case 10:
                // Clears the only flag that isBusy reports.
                this.context.setSyncing(false);
                break;
        }
        return true;
    }

    /**
     * Asks for the player name ("0"), the name of the game to create ("1") or to join ("2").
     */
    private void showTextDialog(final String field) {
        // Joining starts from an empty name rather than the last game name.
        if ("2".equals(field)) {
            this.context.setGameName("");
        }
        final EditText text = new EditText(this);
        text.setSingleLine();
        // The name field starts with the saved player name; the game fields start with the current
        // game name, which for "2" was just cleared.
        text.setText("0".equals(field) ? this.settings.getPlayerName() : this.context.getGameName());
        new AlertDialog.Builder(this)
            .setTitle("0".equals(field) ? "Your name" : "Game name")
            .setView(text)
            .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                // Example: for field "1", the entry "  My game " stores "My game", while an entry
                // of only spaces leaves the old name.
                String value = text.getText().toString().trim();
                if ("0".equals(field)) {
                    // An empty player name is ignored; a new name is saved at once.
                    if (!value.isEmpty()) {
                        this.settings.setPlayerName(value);
                        saveSettings();
                    }
                } else if (!value.isEmpty() || "2".equals(field)) {
                    this.context.setGameName(value);
                }
            })
            .setNegativeButton(android.R.string.cancel, null)
            .setOnDismissListener(dialog -> this.context.setDialogMode(0))
            .show();
    }
}
