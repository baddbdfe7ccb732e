import java.io.ByteArrayInputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * The sound player (sprites[], made by createPlayer): plays one sound entry at a time through
 * javax.microedition.media, from the data loadStep() put in objectPool. Where the platform cannot
 * play, the calls fail quietly and the player stays idle, as on a phone without sound.
 */
final class Animation implements PlayerListener {
    /** The entry this player holds. */
    public Sprite sound;
    /** The level it was last asked to play at, 0-100. */
    public int volume;
    /**
     * Null until the first play() that gets a platform player; pause() and resume() expect one.
     */
    private Player player;
    // The entry whose data the platform player was made from.
    private Sprite loaded;
    private boolean paused;
    private volatile boolean playing;
    private volatile boolean finished;
    // The current play loops inside the platform player.
    private volatile boolean repeating;

    public void setSound(Sprite entry) {
        sound = entry;
    }

    /**
     * Plays the sound from position (ms) at level. False while its data is not loaded yet, so the
     * command stays queued; a platform that cannot play drops the sound as played.
     */
    public boolean play(int position, int level) {
        // objectPool is indexed by the entry's id; null there means its data is not loaded yet.
        Object data = GameMidlet.objectPool[sound.getId()];
        if (data == null) {
            return false;
        }
        paused = false;
        finished = false;
        try {
            // A player is made only for a new entry. Playing the same entry again reuses the
            // prefetched player, stopped and rewound.
            if (player == null || loaded != sound) {
                // Closes any player of an earlier entry and clears the flags before the new one is
                // made.
                release();
                byte[] bytes = (byte[]) data;
                player = Manager.createPlayer(new ByteArrayInputStream(bytes), contentType(bytes));
                // A platform with no player for this format plays nothing.
                if (player == null) {
                    // True takes the command off the queue even though nothing plays; playing
                    // stays false.
                    return true;
                }
                // Set only once creation succeeded, so a failed entry is made again on its next
                // play.
                loaded = sound;
                // Added before start() so END_OF_MEDIA reaches playerUpdate.
                player.addPlayerListener(this);
                player.prefetch();
            } else {
                player.stop();
            }
            repeating = sound.isRepeating();
            // -1 loops without end inside the player, and playerUpdate then ignores each
            // END_OF_MEDIA.
            player.setLoopCount(repeating ? -1 : 1);
            // Media time is in microseconds: 1500 ms becomes 1,500,000. The long multiply keeps
            // large positions from overflowing int.
            player.setMediaTime(position * 1000L);
            // The level is set before start(), so the sound never begins at the player's default
            // loudness.
            setVolume(level);
            player.start();
            playing = true;
        } catch (Exception e) {
            // No audio here (or no player for this data): the sound is skipped.
            release();
        }
        // Also true after an exception, so a sound that cannot play is dropped rather than
        // retried.
        return true;
    }

    /** The file's own header tells the format. */
    private static String contentType(byte[] data) {
        // Five characters cover the longest tag, "#!AMR". Shorter data gives a shorter head, which
        // matches no tag and falls through to MPEG.
        String head = new String(data, 0, Math.min(5, data.length));
        if (head.startsWith("MThd")) {
            return "audio/midi";
        }
        if (head.startsWith("RIFF")) {
            return "audio/x-wav";
        }
        if (head.startsWith("#!AMR")) {
            return "audio/amr";
        }
        return "audio/mpeg";
    }

    public void setVolume(int level) {
        volume = level;
        if (player != null) {
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                // The entry's percent scales the level: 80 at an entry volume of 50 gives 40.
                // Integer division rounds down.
                control.setLevel(level * sound.getVolume() / 100);
            }
        }
    }

    public void stop() {
        paused = false;
        playing = false;
        finished = false;
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Holds a playing sound until resume(). With freeDevice the platform player also gives up the
     * audio device, as it should while the whole game is paused.
     */
    public void pause(boolean freeDevice) {
        // A stopped or finished sound is not marked paused, so resume() never restarts it.
        if (!playing) {
            return;
        }
        playing = false;
        paused = true;
        try {
            player.stop();
            if (freeDevice) {
                // start() in resume() takes the device again before playing.
                player.deallocate();
            }
        } catch (Exception e) {
        }
    }

    public void resume() {
        if (!paused) {
            return;
        }
        paused = false;
        try {
            player.start();
            // Set only if start() did not throw.
            playing = true;
        } catch (Exception e) {
        }
    }

    /** Closes the platform player; the entry stays until the caller clears sound. */
    public void release() {
        paused = false;
        playing = false;
        finished = false;
        loaded = null;
        if (player != null) {
            player.close();
            player = null;
        }
    }

    /** True once the sound has played to its end (and has not been started again). */
    public boolean isFinished() {
        return finished;
    }

    /** Whether the player is busy: playing, or held by pause() when withPaused is set. */
    public boolean isActive(boolean withPaused) {
        return playing || withPaused && paused;
    }

    public int getPriority() {
        return sound.getPriority();
    }

    public void playerUpdate(Player source, String event, Object data) {
        // A repeating sound never ends; its loops do not stop the player.
        if (source == player && PlayerListener.END_OF_MEDIA.equals(event) && !repeating) {
            playing = false;
            finished = true;
        }
    }
}
