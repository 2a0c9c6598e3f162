package com.solsatra.android.GAND.GloftNV3M.S800x480;

/**
 * Receives every pointer the touch controller records: its last position and which call came last.
 */
final class InputSink {
    static final int MOVE = 0;
    static final int PRESS = 1;
    static final int RELEASE = 2;
    static int x;
    static int y;
    /**
     * The value is -1 until the first pointer call, then one of MOVE, PRESS or RELEASE.
     */
    static int last = -1;

    static void move(int px, int py) {
        take(px, py, MOVE);
    }

    static void press(int px, int py) {
        take(px, py, PRESS);
    }

    static void release(int px, int py) {
        take(px, py, RELEASE);
    }

    /**
     * Each call overwrites the last. Only the latest pointer call is kept between reads.
     */
    private static void take(int px, int py, int call) {
        x = px;
        y = py;
        last = call;
    }
}
