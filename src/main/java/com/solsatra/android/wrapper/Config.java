/*
 * Holds the wrapper's settings as public mutable statics with no logic of their own. CanvasConfig
 * reads useFullScreen in onCreate. orientation starts as landscape, and the other fields keep
 * Java's defaults until they are assigned.
 */
package com.solsatra.android.wrapper;

/**
 * Wrapper settings that the launcher fills in before the layout is chosen.
 */
public final class Config
{
    public static String orientation = "landscape";
    public static boolean singleAxisAlign;
    public static boolean dualAxisAlign;
    // Read the real display size, including system decorations
    public static boolean useRealSize;
    /**
     * Set this before a game activity is created, because onCreate reads it only once.
     */
    public static boolean useFullScreen;
    public static String extraInfo;
    public static boolean hasQwerty;
    public static boolean keepScreenOn;
    public static String channelCode;
    public static boolean isDemo;
    public static boolean isTrial;
    public static String revisionCode;
    public static String buildFamily;
    public static String buildFamilyVariant;
    public static boolean isHdBuild;
    public static boolean isXlBuild;
    public static String wrapperVersion;
    public static boolean enableWrapper;
    public static int defaultLanguage;
    public static boolean debugKeys;
    public static boolean debugTouch;
    public static boolean debugLog;
    public static boolean launchPending;
}
