/*
 * Holds the flags and values that the activity, the screens and the worker threads pass to each
 * other, plus the one canvas whose fade the screens wait on. Each field is volatile, so a write on
 * one thread is seen by the next read on another. Most flags are set by one side and polled by
 * another: the activity sets the advert, pause, back and sync flags, and the screens read them.
 */
package app.game;

import app.graphics.Canvas;

/**
 * The UI state that the screens, the renderer and the activity share. The GL thread, the
 * network threads and the main thread all use it, so every field is volatile.
 */
public class GameContext {
    /**
     * One canvas for the whole game; restartFade restarts its fade, and PageScreen polls it until
     * it is ready.
     */
    private final Canvas canvas = new Canvas();
    /**
     * Which screen is shown; PageScreen sets 1 to go back to the menu.
     */
    private volatile int screenId;
    /** 0 offline, 1 online. */
    private volatile int playMode;
    /** 1 while a text dialog is open. */
    private volatile int dialogMode;
    private volatile int playerCount;
    /**
     * Starts empty rather than null, so the text dialog can show it as it is.
     */
    private volatile String gameName = "";
    private volatile String message;
    private volatile boolean backPressed;
    private volatile boolean paused;
    /**
     * Set at start from whether an advert was ready.
     */
    private volatile boolean advertAvailable;
    /**
     * Set by the callback of the advert shown for message 4.
     */
    private volatile boolean advertWatched;
    private volatile boolean privateGame;
    /**
     * Set by that same advert callback.
     */
    private volatile boolean startRequested;
    private volatile boolean syncPending;
    /**
     * Cleared by message 10; it is the only input to isBusy.
     */
    private volatile boolean syncing;
    /**
     * Set from advert readiness at start, and again after each advert shown for message 2.
     */
    private volatile boolean waiting;
    private volatile boolean hostMode;
    private volatile boolean joinWait;

    public Canvas getCanvas() {
        return this.canvas;
    }

    /**
     * Restarts the screen fade.
     */
    public void restartFade() {
        // The canvas is shared, so a restart here affects every screen that polls it.
        this.canvas.restart();
    }

    /**
     * Whether the back key was pressed since the last call.
     */
    public boolean isBackPressed() {
        // Reading clears the flag, so each press is acted on once; a press stays flagged until a
        // screen reads it.
        boolean pressed = this.backPressed;
        this.backPressed = false;
        return pressed;
    }

    public void setBackPressed(boolean backPressed) {
        this.backPressed = backPressed;
    }

    public int getScreenId() {
        return this.screenId;
    }

    public void setScreenId(int screenId) {
        this.screenId = screenId;
    }

    public int getPlayMode() {
        return this.playMode;
    }

    public void setPlayMode(int playMode) {
        this.playMode = playMode;
    }

    public int getDialogMode() {
        return this.dialogMode;
    }

    public void setDialogMode(int dialogMode) {
        this.dialogMode = dialogMode;
    }

    public int getPlayerCount() {
        return this.playerCount;
    }

    public void setPlayerCount(int playerCount) {
        this.playerCount = playerCount;
    }

    public String getGameName() {
        return this.gameName;
    }

    public void setGameName(String gameName) {
        this.gameName = gameName;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isPaused() {
        return this.paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isAdvertAvailable() {
        return this.advertAvailable;
    }

    public void setAdvertAvailable(boolean advertAvailable) {
        this.advertAvailable = advertAvailable;
    }

    public boolean isAdvertWatched() {
        return this.advertWatched;
    }

    public void setAdvertWatched(boolean advertWatched) {
        this.advertWatched = advertWatched;
    }

    /**
     * Whether creating a private game goes through an advert.
     */
    public boolean isPrivateGame() {
        return this.privateGame;
    }

    public void setPrivateGame(boolean privateGame) {
        this.privateGame = privateGame;
    }

    public boolean isStartRequested() {
        return this.startRequested;
    }

    public void setStartRequested(boolean startRequested) {
        this.startRequested = startRequested;
    }

    public boolean isSyncPending() {
        return this.syncPending;
    }

    public void setSyncPending(boolean syncPending) {
        this.syncPending = syncPending;
    }

    public void setSyncing(boolean syncing) {
        this.syncing = syncing;
    }

    /**
     * Busy while a sync runs.
     */
    public boolean isBusy() {
        return this.syncing;
    }

    /**
     * Whether an interstitial advert is waiting to be shown after a game.
     */
    public boolean isWaiting() {
        return this.waiting;
    }

    public void setWaiting(boolean waiting) {
        this.waiting = waiting;
    }

    public void setHostMode(boolean hostMode) {
        this.hostMode = hostMode;
    }

    public void setJoinWait(boolean joinWait) {
        this.joinWait = joinWait;
    }
}
