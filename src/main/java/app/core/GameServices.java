/*
 * Holds the game's shared services in one place so screens and systems can reach them through a
 * single object. The context and settings are fixed when it is built. Every other service starts
 * null and is filled in through its setter, so its getter returns null until whoever sets up the
 * game has called that setter. Nothing here creates, checks or releases a service, and a later
 * setter call simply replaces the earlier reference.
 */
package app.core;

import app.config.DebugLog;
import app.config.Font;
import app.game.GameContext;
import app.game.Settings;
import app.net.NetworkClient;
import app.net.ServerApi;
import app.ui.Hud;
import app.assets.Assets;
import app.graphics.AssetLoader;
import app.graphics.Camera;
import app.graphics.Player;
import app.world.Level;
import app.world.Stage;

public class GameServices {
    /**
     * Final and assigned only in the constructor, so getContext and getSettings return the objects
     * passed in for the whole life of this holder.
     */
    private final GameContext context;
    private final Settings settings;
    private Font font;
    private Screen screen;
    private Level level;
    private Stage stage;
    private TextureCache textureCache;
    private Player player;
    private NetworkClient networkClient;
    private Camera camera;
    private Hud hud;
    private SoundManager soundManager;
    private AssetLoader assetLoader;
    private Assets assets;
    private DebugLog log;
    private ServerApi serverApi;

    public GameServices(GameContext context, Settings settings) {
        this.context = context;
        this.settings = settings;
    }

    public Hud getHud() {
        return hud;
    }

    public Camera getCamera() {
        return camera;
    }

    public GameContext getContext() {
        return context;
    }

    public Font getFont() {
        return font;
    }

    public Level getLevel() {
        return level;
    }

    public NetworkClient getNetworkClient() {
        return networkClient;
    }

    public ServerApi getServerApi() {
        return serverApi;
    }

    public Settings getSettings() {
        return settings;
    }

    /**
     * The count of starts is kept with the settings.
     */
    public Settings getPlayStats() {
        // Returns the very same object as getSettings, so a change made through one is seen
        // through the other.
        return settings;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public AssetLoader getAssetLoader() {
        return assetLoader;
    }

    /**
     * Replacing a service here does not release the previous one, so whoever swaps a service in
     * must clean up the old one.
     */
    public void setStage(Stage stage) {
        this.stage = stage;
    }

    public void setHud(Hud hud) {
        this.hud = hud;
    }

    public void setCamera(Camera camera) {
        this.camera = camera;
    }

    public void setFont(Font font) {
        this.font = font;
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public void setNetworkClient(NetworkClient networkClient) {
        this.networkClient = networkClient;
    }

    public void setServerApi(ServerApi serverApi) {
        this.serverApi = serverApi;
    }

    public void setSoundManager(SoundManager soundManager) {
        this.soundManager = soundManager;
    }

    public void setAssetLoader(AssetLoader assetLoader) {
        this.assetLoader = assetLoader;
    }

    public void setPlayer(Player player) {
        this.player = player;
    }

    public void setTextureCache(TextureCache textureCache) {
        this.textureCache = textureCache;
    }

    public void setAssets(Assets assets) {
        this.assets = assets;
    }

    public void setLog(DebugLog log) {
        this.log = log;
    }

    public Assets getAssets() {
        return assets;
    }

    public DebugLog getLog() {
        return log;
    }
}
