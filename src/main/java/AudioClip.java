/*
 * Wraps one sound file for MIDP playback. play builds a Manager player from
 * GameController.openResource on its first call and reuses it after that, stop halts it, and
 * release closes it so that a later play builds it again.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * A sound that GameCanvas.loadAudio names. The player is created on the first play, not on load.
 */
public final class AudioClip {
    public String source;
    private Player player;

    /**
     * Plays the clip loopCount times, or without end for -1. Returns false when the media layer
     * refuses it.
     */
    public boolean play(final int loopCount) {
        try {
            if (this.player == null) {
                // The MIME type comes from the source's extension
                final String type = this.source.endsWith(".wav") ? "audio/x-wav" : "audio/midi";
                // Built once; later calls only reset the loop count and start it again.
                this.player = Manager.createPlayer(GameController.openResource(this.source), type);
            }
            this.player.setLoopCount(loopCount);
            this.player.start();
            return true;
        } catch (Exception ex) {
            // Any exception from creating, looping or starting the player becomes false.
            return false;
        }
    }

    public void stop() {
        if (this.player == null) {
            return;
        }
        try {
            this.player.stop();
        } catch (Exception ex) {
        }
    }

    public void release() {
        if (this.player == null) {
            return;
        }
        this.player.close();
        this.player = null;
    }
}
