/*
 * Plays sounds through the game's channels on a host player whose every source lasts 500 ms. Each
 * test starts a fresh game and loads entries 0 and 1 of the test pack, then queues plays as
 * channel, sound, count, priority. The tests check three things: a count of 2 ends after two plays
 * while a count of 0 is still playing after more than two, a playing sound gives way to a priority
 * value equal to its own but not to a larger one, and a sound the pack lacks plays nothing. play
 * advances the main looper's clock and then sleeps in real time so the worker can see the new
 * state.
 */
package com.solsatra.android.GAND.GloftNV3M.S800x480;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * On src/test/assets/800x480/sounds.pack, a pack of two entries: every sound plays for 500 ms
 * on the host's player.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class SoundTest {
    @Before
    public void startTheGame() {
        // 500 ms per play is what the timings in the tests count on.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        Game.start();
        // Both entries of the two-entry pack are loaded before each test.
        GameMediaManager.loadData("sounds.pack", 0);
        GameMediaManager.loadData("sounds.pack", 1);
    }

    private static void play(final Duration time) throws InterruptedException {
        // Advancing Robolectric's clock lets the players' 500 ms run out without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(time);
        // the sound channels' worker takes a pass every 55 ms
        Thread.sleep(150);
    }

    @Test
    public void aQueuedSoundPlaysOnItsChannelAsOftenAsAsked() throws Exception {
        // Channel 2 plays sound 1 with a count of 0 and priority 5; the channel then reports id 1.
        GameMediaManager.queuePlay(2, 1, 0, 5);
        Game.waitFor(() -> GameMediaManager.isPlaying(2));
        assertEquals(1, GameMediaManager.getCurrentId(2));
        // 1200 ms is more than two 500 ms plays, and with a count of 0 the sound still plays.
        play(Duration.ofMillis(1200));
        assertTrue(GameMediaManager.isPlaying(2));

        GameMediaManager.queuePlay(4, 0, 2, 5);
        Game.waitFor(() -> GameMediaManager.isPlaying(4));
        // With a count of 2, playing lasts 1000 ms: still playing after 700 ms, ended after 1100
        // ms.
        play(Duration.ofMillis(700));
        assertTrue(GameMediaManager.isPlaying(4));
        play(Duration.ofMillis(400));
        assertFalse(GameMediaManager.isPlaying(4));
    }

    @Test
    public void aPlayingSoundYieldsOnlyToAnEqualOrLowerPriorityValue() throws Exception {
        GameMediaManager.queuePlay(0, 1, 0, 5);
        Game.waitFor(() -> GameMediaManager.isPlaying(0));
        // A priority value of 6, larger than the playing 5, leaves sound 1 on the channel.
        GameMediaManager.queuePlay(0, 0, 0, 6);
        play(Duration.ZERO);
        assertEquals(1, GameMediaManager.getCurrentId(0));
        // An equal value of 5 replaces it with sound 0.
        GameMediaManager.queuePlay(0, 0, 0, 5);
        Game.waitFor(() -> GameMediaManager.getCurrentId(0) == 0);
        assertTrue(GameMediaManager.isPlaying(0));
    }

    @Test
    public void aSoundThePackLacksPlaysNothing() throws Exception {
        // The pack has two entries, so entry 7 gets no data; the next line loads from a pack the
        // assets do not contain.
        GameMediaManager.loadData("sounds.pack", 7);
        GameMediaManager.loadData("missing.pack", 3);
        assertFalse(GameMediaManager.hasSoundData(7));
        GameMediaManager.queuePlay(1, 7, 1, 1);
        GameMediaManager.queuePlay(1, 3, 1, 1);
        // Neither queued play starts channel 1.
        play(Duration.ZERO);
        assertFalse(GameMediaManager.isPlaying(1));
    }
}
