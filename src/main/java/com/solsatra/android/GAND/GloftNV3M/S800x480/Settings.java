package com.solsatra.android.GAND.GloftNV3M.S800x480;

/**
 * Game-wide settings that the touch controller reads and sets.
 */
final class Settings {
    // Set by the exit key; the game loop then ends the game activity.
    static boolean exitRequested = false;
    // The in-game menu shown, -1 for none.
    static int menuMode = -1;
    static int screenMode;
}
