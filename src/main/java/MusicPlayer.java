/*
 * Wraps one media player at a time for three bundled MIDI tracks. preload builds a player for a
 * track without starting it, resume starts it, and stop or closePlayer release it. loadedTrack
 * marks what is held now, while currentTrack and looping survive closing so reopen can rebuild the
 * last track.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MusicPlayer {

    /**
     * Pairs of resource path and MIME type; track t uses entries 2t and 2t+1, so valid tracks are
     * 0 to 2.
     */
    String tracks[] = {
        "/gamebegin.mid", "audio/midi",
        "/gamefight.mid", "audio/midi",
        "/gameover.mid", "audio/midi"
    };
    Player player = null;
    int loadedTrack = -1;
    int currentTrack = -1;
    boolean looping = false;

    public MusicPlayer() {
    }

    /**
     * Skips the work if the track is already loaded; otherwise preloads it, which does not start
     * playback.
     */
    final void play(int track, boolean loop) {
        if (this.loadedTrack == track) {
            return;
        }
        this.preload(track, loop);
    }

    /**
     * A player must exist. loadedTrack is cleared but currentTrack is kept, so reopen can rebuild
     * the track.
     */
    final void closePlayer() {
        this.player.close();
        this.player = null;
        this.loadedTrack = -1;
    }

    /**
     * Rebuilds the player for currentTrack with the saved loop setting, so a successful preload
     * must come first. If creation fails, player stays null.
     */
    final void reopen() {
        if (this.player != null) {
            this.player.close();
            this.player = null;
        }
        try {
            this.player = Manager.createPlayer(getClass().getResourceAsStream(this.tracks[this.currentTrack * 2]), this.tracks[this.currentTrack * 2 + 1]);
            if (this.looping) {
                this.player.setLoopCount(-1);
            } else {
                this.player.setLoopCount(1);
            }
        } catch (MediaException ex) {
        } catch (Exception ex) {
        }
    }

    final void preload(int track, boolean loop) {
        if (this.player != null) {
            this.closePlayer();
        }
        try {
            this.player = Manager.createPlayer(getClass().getResourceAsStream(this.tracks[track * 2]), this.tracks[track * 2 + 1]);
            // A loop count of -1 repeats endlessly and 1 plays once. The track fields change only
            // after the player is created.
            this.player.setLoopCount(loop ? -1 : 1);
            this.looping = loop;
            this.loadedTrack = track;
            this.currentTrack = this.loadedTrack;
        } catch (MediaException ex) {
        } catch (Exception ex) {
        }
    }

    final void resume() {
        if (this.player == null) {
            return;
        }
        if (this.player.getState() == Player.STARTED) {
            return;
        }
        try {
            this.player.start();
        } catch (MediaException ex) {
        }
    }

    /**
     * Stops a playing player before closing it, then calls the garbage collector even when no
     * player was held.
     */
    final void stop() {
        if (this.player != null) {
            if (this.player.getState() == Player.STARTED) {
                try {
                    this.player.stop();
                } catch (MediaException ex) {
                }
            }
            this.player.close();
            this.player = null;
            this.loadedTrack = -1;
        }
        System.gc();
    }
}
