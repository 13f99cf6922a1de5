/*
 * Loads the game's sound effects into a SoundPool and opens one music player per track, then plays
 * them while honouring the settings' sound switch. The constructor starts all loads. Effects
 * finish asynchronously, and a load listener counts them to set the ready flag, while music tracks
 * are only opened until they are played. Effects are played by asset path through soundIds. Music
 * goes through playMusicTrack, which keeps a single current track and stops the previous one when
 * switching. release must come last, as it frees the pool and every music player.
 */
package app.core;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import app.game.Settings;

public class SoundManager {

    private final Settings settings;
    private final AudioManager audioManager;

    private final SoundPool soundPool;
    private MusicPlayer currentMusic;
    private int loadedCount;
    private boolean ready;
    private int pendingLoads;

    public Context context;

    private final Map<String,Integer> soundIds;
    private final Map<String,MusicPlayer> musicPlayers;

    private static final String[] musicTracks = new String[]{
      "music/8bit Bossa.mp3",
      "music/A Conversation with Saul (Rough Demo.mp3",
      "music/OneStepAtATIme.ogg",
      "music/Shake and Bake.mp3",
      "music/Trouble Makers.mp3"
    };


    public SoundManager(Context context, Settings settings, String[] sounds){
        this.context = context;
        this.settings = settings;

        // With no effects to load the listener never fires, so readiness is set up front.
        ready = sounds.length == 0;

        audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        // At most four effects sound at once, on the music stream.
        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        // Marks the manager ready once every pending sound has loaded
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                // Every completion counts, whatever its status, so ready means all loads finished,
                // not that all of them succeeded.
                loadedCount++;

                if(loadedCount == pendingLoads){
                    ready = true;
                }
            }
        });

        soundIds = new HashMap<>();
        musicPlayers = new HashMap<>();

        // Set before any load starts so the listener compares against the full count; loadSound
        // lowers it for each effect that fails to open.
        pendingLoads = sounds.length;
        for (String sound : sounds) {
            loadSound("sound/" + sound);
        }

        for (String track : musicTracks) {
            loadMusic(track);
        }
        // The default track is loaded apart from the indexed list, so playTrack indices cover only
        // musicTracks, 0 to 4.
        loadMusic("music/Just you and me.mp3");
    }

    private void loadMusic(String file){

        try {
            AssetFileDescriptor fileDescriptor = context.getAssets().openFd(file);
            MusicPlayer player = new MusicPlayer(fileDescriptor, audioManager);
            musicPlayers.put(file, player);
        } catch (IOException e) {
            System.out.println("Failed to load music: "+file);
        }
    }

    private void loadSound(String file) {
        // A failed load still stores -1 under its path, which playSound treats as nothing to play.
        int soundId = -1;
        try {
            AssetFileDescriptor fileDescriptor = context.getAssets().openFd(file);
            soundId = soundPool.load(fileDescriptor, 1);
        } catch (Exception e){
            pendingLoads--;
            System.out.println("Failed to load sound effect: "+file);
        }
        // Keys are full asset paths with the sound/ prefix, so playSound and playSoundEffect must
        // be given that same prefixed path.
        soundIds.put(file,soundId);
    }

    private void playMusicTrack(String file, boolean loop) {

        try {
            MusicPlayer newMusic = musicPlayers.get(file);
            if (currentMusic != null) {

                if (currentMusic.equals(newMusic)) {
                    // It's the same music, so check mute setting and make sure it's playing
                    if (!currentMusic.isPlaying() && settings.isSoundEnabled())
                        currentMusic.playFromStart(true);
                    return;
                }

                currentMusic.stop();
            }

            currentMusic = newMusic;

            // The loop flag only decides whether the new track starts now, and a started track
            // always loops. For example, playTrack(2, false) makes the third track current but
            // silent until resumeMusic starts it from the beginning.
            if (currentMusic != null && settings.isSoundEnabled() && loop)
                currentMusic.playFromStart(true);
        } catch (IllegalStateException e){

        }
    }


    public void release() {
        if(soundPool != null)
            soundPool.release();

        for(MusicPlayer music : musicPlayers.values()){
            if(music != null) {
                music.stop();
                music.release();
            }
        }

        musicPlayers.clear();
    }

    public void pauseMusic() {
        try {
            if (currentMusic != null && settings.isSoundEnabled())
                currentMusic.pausePlayback();
        } catch (IllegalStateException e){

        }
    }

    public void playSound(String file, int loops) {
        if(!settings.isSoundEnabled())
            return;

        Integer soundId = soundIds.get(file);
        // Unknown paths and failed loads are skipped silently. The call plays at full volume on
        // both sides, priority 0, normal rate; loops 0 plays once and -1 repeats until stopped.
        if(soundId != null && soundId != -1) {
            soundPool.play(soundId, 1, 1, 0, loops, 1);
        }
    }

    public void resumeMusic() {
        try {
            if (currentMusic != null && settings.isSoundEnabled())
                currentMusic.resume();
        } catch (IllegalStateException e){

        }
    }

    public void stopMusic() {
        try {
            if (currentMusic != null)
                currentMusic.stop();
        } catch (IllegalStateException e){

        }
    }

    /**
     * idx must be 0 to 4, or the array access throws.
     */
    public void playTrack(int idx, boolean looping){
        playMusicTrack(musicTracks[idx],looping);
    }

    public void playSoundEffect(String name){
        playSound(name,0);
    }

    public void playDefaultMusic(boolean looping) {
        playMusicTrack("music/Just you and me.mp3",looping);
    }
}
