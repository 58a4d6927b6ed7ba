package app;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Queue;

/**
 * The app's one audio player: plays audio bytes through MediaPlayer from a cache file, and plays
 * queued audio in order when the current one ends.
 */
public class AudioPlayer {

    private static AudioPlayer instance;

    private final Context context;
    private final Queue<byte[]> queue = new ArrayDeque<>();
    private MediaPlayer player;

    private AudioPlayer(Context context) {
        this.context = context;
    }

    /**
     * One player per application: a new application (as after a restart) gets a new player.
     */
    public static synchronized AudioPlayer getInstance(Context context) {
        Context app = context.getApplicationContext();
        // Compared by identity, so a different application context replaces the player and drops
        // the old one.
        if (instance == null || instance.context != app) {
            instance = new AudioPlayer(app);
        }
        return instance;
    }

    /**
     * Stops what plays now and plays audio instead; an empty array plays nothing.
     */
    public synchronized void play(byte[] audio) {
        // stop comes first: it empties the queue and releases the player, so start begins from no
        // player.
        stop();
        start(audio);
    }

    /**
     * Plays audio once the current audio and the audio queued before it have ended.
     */
    public synchronized void enqueue(byte[] audio) {
        if (player != null) {
            // A non-null player means audio is playing, so this waits for onCompletion to start
            // it.
            queue.add(audio);
        } else {
            start(audio);
        }
    }

    public synchronized boolean isPlaying() {
        return player != null;
    }

    /**
     * Ends playback and empties the queue.
     */
    public synchronized void stop() {
        queue.clear();
        release();
    }

    private void start(byte[] audio) {
        if (audio.length == 0) {
            return;
        }
        try {
            // One cache file holds every audio. Every path here releases the player before start
            // rewrites the file.
            File file = new File(context.getCacheDir(), "speech.audio");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(audio);
            }
            player = new MediaPlayer();
            player.setDataSource(file.getPath());
            player.setOnCompletionListener(finished -> onCompletion());
            player.prepare();
            player.start();
        } catch (IOException | RuntimeException e) {
            Log.e("AudioPlayer", "Cannot play audio", e);
            // A failed start leaves player null, so the next enqueue or queued item starts at
            // once.
            release();
        }
    }

    private synchronized void onCompletion() {
        release();
        // Loops because start leaves player null on empty or failing audio; it stops at the first
        // one that plays.
        while (player == null && !queue.isEmpty()) {
            start(queue.poll());
        }
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
