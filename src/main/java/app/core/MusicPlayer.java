/*
 * Wraps one Android MediaPlayer around a single asset file so a track can be started, paused,
 * resumed and stopped. playFromStart resets the player and prepares it asynchronously, and
 * onPrepared starts playback once preparation finishes. The paused flag lets resume tell a paused
 * track apart from one that was stopped or never started.
 */
package app.core;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

public class MusicPlayer implements MediaPlayer.OnPreparedListener{

    private final MediaPlayer player;
    private final AssetFileDescriptor fileDescriptor;

    /**
     * True only between pausePlayback and the next resume or playFromStart.
     */
    private boolean paused;

    public MusicPlayer(AssetFileDescriptor fileDescriptor, AudioManager audioManager){

        this.fileDescriptor = fileDescriptor;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    public void pausePlayback() {
        if(player.isPlaying()){
            player.pause();
            paused = true;
        }
    }

    /**
     * Returns at once when already playing. Otherwise playback begins only when onPrepared fires,
     * so isPlaying is still false right after this call.
     */
    public void playFromStart(boolean looping){

        try {
            if(player.isPlaying()){
                return;
            }
            player.reset();
            player.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
            player.setOnPreparedListener(this);
            player.prepareAsync();
            player.setLooping(looping);
            paused = false;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

    }

    public void resume() {

        // Not playing and not paused means stopped or never started, so the track is prepared
        // again from the start with looping, because a stopped MediaPlayer must be prepared before
        // it can start.
        if(!player.isPlaying() && !paused){
            playFromStart(true);
        } else {
            paused = false;
            player.start();
        }
    }

    public void stop() {
        if(player.isPlaying()) {
            player.stop();
        }
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public void release(){
        player.release();
        try {
            fileDescriptor.close();
        } catch (IOException e) {
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        player.start();
    }
}
