/*
 * Wraps one MediaPlayer over a file and tracks a state number alongside it. prepare moves from
 * realized to prefetched, and start prepares if needed and then plays. stop pauses back to
 * prefetched, deallocate stops back to realized, and close releases the player and deletes its
 * file. Repeats are counted in playsLeft and replayed by onCompletion.
 */
package device.api.media;

import android.media.MediaPlayer;

import java.io.File;
import java.io.IOException;

/**
 * A sound over Android's MediaPlayer, played from a file. States: 0 closed, 200 realized, 300
 * prefetched (ready or stopped), 400 started.
 */
public final class Player implements MediaPlayer.OnCompletionListener {
    private static final int CLOSED = 0;
    private static final int REALIZED = 200;
    private static final int PREFETCHED = 300;
    private static final int STARTED = 400;
    private final MediaPlayer player = new MediaPlayer();
    private final File file;
    private int state;
    private int loopCount = 1;
    private int playsLeft;

    Player(File file) throws IOException {
        this.file = file;
        player.setDataSource(file.getPath());
        player.setOnCompletionListener(this);
        state = REALIZED;
    }

    public void prepare() {
        if (state == REALIZED) {
            try {
                player.prepare();
            } catch (IOException e) {
                // A failed prepare surfaces as an unchecked exception and leaves the state
                // realized.
                throw new IllegalStateException(e);
            }
            state = PREFETCHED;
        }
    }

    // -1 repeats without end; n plays the sound n times.
    public void setLoopCount(int count) {
        loopCount = count;
    }

    public void setMediaTime(long micros) {
        if (state >= PREFETCHED) {
            // MediaPlayer seeks in milliseconds, so 2,500,000 microseconds becomes 2500.
            player.seekTo((int)(micros / 1000));
        }
    }

    public void start() {
        prepare();
        // The count restarts on each start; with -1 the MediaPlayer loops by itself.
        playsLeft = loopCount;
        player.setLooping(loopCount == -1);
        player.start();
        state = STARTED;
    }

    public void stop() {
        if (state == STARTED) {
            player.pause();
            state = PREFETCHED;
        }
    }

    public void deallocate() {
        stop();
        if (state == PREFETCHED) {
            player.stop();
            state = REALIZED;
        }
    }

    public void close() {
        player.release();
        file.delete();
        state = CLOSED;
    }

    public int getState() {
        return state;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // With a loop count of 3, the first two completions leave 2 and then 1 and replay from 0;
        // the third reaches 0 and the state returns to prefetched.
        if (--playsLeft > 0) {
            mp.seekTo(0);
            mp.start();
        } else {
            state = PREFETCHED;
        }
    }
}
