/*
 * Chooses which of the app's resolution-specific activities to launch for the current display, and
 * sets up the renderer's scale, viewport and canvas for it. The constructor must run first. It
 * stores the activity, package name, device lists and screen groups in static fields that
 * applyDisplay and its helpers read, and getNavigationBarHeight and getScreenInches dereference
 * the stored activity. applyDisplay measures and orients the screen, fills the module list from
 * the package's activities whose names carry a WxH size, and asks getGameModule for a module,
 * first with exact matching and then without. On success it publishes the sizes to CanvasConfig,
 * GamePaths and Renderer, then restarts the activity's intent on the chosen class. All state is
 * static, so a second construction or call overwrites the first.
 */
package com.solsatra.android.wrapper;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import app.activity.CanvasConfig;
import app.graphics.Renderer;
import app.graphics.ScreenFlags;

/**
 * All fields and methods are static; an instance exists only to run the constructor, which writes
 * into that shared state.
 */
public final class ScreenLayout
{
    static float epsilon = 0.01F;
    /**
     * Screen-group thresholds. The constructor replaces them with its parsed strings, or with a
     * single 0 group when multiScreen is false; getGameModule walks the indices in order.
     */
    public static float[] groups = { 0.0F, 25.0F, 50.0F };
    
    /**
     * Reference resolution, 800 by 480. It is used to find the base module for axis alignment and,
     * through referenceWidth alone, to decide whether a screen is smaller than the reference.
     */
    private static int referenceWidth = 800;
    private static int referenceHeight = 480;
    
    /**
     * Single-axis lookup table for landscape screens. Each row is screen width, screen height,
     * canvas width and canvas height, then three more values that getGameModule never reads. The
     * first row whose width and height both equal the screen wins, so of the two 1920x1080 rows
     * the 854x480 one is always used.
     */
    private static float[][] profilesHLandscape = {
        {  800,  480,   800,  480,  1.0F  ,0,0 },
        {  782,  480,   800,  480,  0.98F ,0,0 },
        {  854,  480,   854,  480,  1.0F  ,0,0 },
        {  640,  480,   800,  480,  0.8F  ,0,0 },
        {  897,  540,   800,  480,  1.12F ,0,0 },
        {  896,  540,   800,  480,  1.12F ,0,0 },
        {  960,  540,   854,  480,  1.13F ,0,0 },
        {  960,  640,   800,  480,  1.2F  ,0,0 },
        { 1024,  552,   854,  480,  1.15F ,0,0 },
        { 1024,  580,   847,  480,  1.21F ,0,0 },
        { 1024,  600,   819,  480,  1.25F ,0,0 },
        { 1024,  672,   800,  480,  1.28F ,0,0 },
        { 1024,  720,   800,  480,  1.28F ,0,0 },
        { 1024,  768,   800,  480,  1.28F ,0,0 },
        { 1196,  720,   800,  480,  1.5F  ,0,0 },
        { 1196,  768,   800,  480,  1.5F  ,0,0 },
        { 1196,  800,   800,  480,  1.5F  ,0,0 },
        { 1217,  720,   812,  480,  1.521F,0,0 },
        { 1280,  720,   854,  480,  1.5F  ,0,0 },
        { 1280,  736,   835,  480,  1.54F ,0,0 },
        { 1280,  752,   817,  480,  1.57F ,0,0 },
        { 1280,  768,   800,  480,  1.6F  ,0,0 },
        { 1280,  800,   800,  480,  1.6F  ,0,0 },
        { 1440,  816,   847,  480,  1.7F  ,0,0 },
        { 1794, 1080,   800,  480,  2.24F ,0,0 },
        { 1800, 1080,   800,  480,  2.25F ,0,0 },
        { 1920, 1080,   854,  480,  2.25F ,0,0 },
        { 1920, 1104,   835,  480,  2.3F  ,0,0 },
        { 1920, 1128,   817,  480,  2.35F ,0,0 },
        { 1920, 1152,   800,  480,  2.4F  ,0,0 },
        { 1920, 1200,   800,  480,  2.4F  ,0,0 },
        { 1920, 1196,   800,  480,  2.4F  ,0,0 },
        { 1920, 1080,   800,  480,  2.4F  ,0,0 },
        { 2560, 1504,   817,  480,  3.14F ,0,0 },
        { 2560, 1600,   800,  480,  3.2F  ,0,0 },
        };
    /**
     * Dual-axis lookup table for landscape screens, with the same row layout and first-match rule.
     * Its later rows give canvases taller than 480; for example, 1280x800 maps to 888x555 here
     * instead of 800x480 in the single-axis table.
     */
    private static float[][] profilesILandscape = {
        {  800,  480,   800,  480,  1.0F  ,0,0 },
        {  854,  480,   854,  480,  1.0F  ,0,0 },
        {  896,  540,   800,  480,  1.12F ,0,0 },
        {  897,  540,   800,  480,  1.12F ,0,0 },
        {  960,  540,   854,  480,  1.13F ,0,0 },
        { 1024,  552,   888,  480,  1.15F ,0,0 },
        { 1024,  580,   847,  480,  1.21F ,0,0 },
        { 1024,  600,   820,  480,  1.25F ,0,0 },
        { 1196,  720,   800,  480,  1.5F  ,0,0 },
        { 1217,  720,   812,  480,  1.521F,0,0 },
        { 1280,  720,   854,  480,  1.5F  ,0,0 },
        { 1280,  736,   837,  480,  1.53F ,0,0 },
        { 1280,  752,   817,  480,  1.57F ,0,0 },
        { 1280,  768,   800,  480,  1.6F  ,0,0 },
        { 1440,  816,   847,  480,  1.7F  ,0,0 },
        { 1794, 1080,   800,  480,  2.25F ,0,0 },
        { 1800, 1080,   800,  480,  2.25F ,0,0 },
        { 1920, 1080,   854,  480,  2.25F ,0,0 },
        { 1920, 1104,   835,  480,  2.3F  ,0,0 },
        { 1920, 1128,   817,  480,  2.35F ,0,0 },
        { 1920, 1152,   800,  480,  2.4F  ,0,0 },
        { 1920, 1080,   800,  480,  2.4F  ,0,0 },
        { 2560, 1504,   818,  480,  3.13F ,0,0 },
        
        { 640,  480,    800,  600,  0.8F  ,0,0 },
        { 791,  480,    800,  480,  0.99F ,0,0 },
        { 782,  480,    800,  480,  0.98F ,0,0 },
        { 960,  640,    882,  588,  1.09F ,0,0 },
        { 1024, 672,    883,  580,  1.16F ,0,0 },
        { 1024, 720,    853,  600,  1.2F  ,0,0 },
        { 1024, 768,    800,  600,  1.28F ,0,0 },
        { 1196, 768,    886,  570,  1.35F ,0,0 },
        { 1196, 800,    886,  594,  1.35F ,0,0 },
        { 1280, 800,    888,  555,  1.44F ,0,0 },
        { 1920, 1196,   885,  553,  2.17F ,0,0 },
        { 1920, 1200,   885,  553,  2.17F ,0,0 },
        { 2560, 1600,   886,  554,  2.89F ,0,0 }
    };
    
    /**
     * Single-axis table for portrait screens, with rows laid out as width, height, canvas width,
     * canvas height; a 600x1024 screen gets a 480x820 canvas.
     */
    private static float[][] profilesHPortrait = {
        {  480,  800,   480,   800,  1.0F  ,0,0 },
        {  480,  854,   480,   854,  1.0F  ,0,0 },
        {  480,  640,   480,   800,  0.8F  ,0,0 },
        {  480,  782,   480,   800,  0.98F ,0,0 },
        {  540,  888,   480,   800,  1.11F ,0,0 },
        {  540,  896,   480,   800,  1.12F ,0,0 },
        {  540,  960,   480,   854,  1.13F ,0,0 },
        {  640,  960,   480,   800,  1.2F  ,0,0 },
        {  600,  976,   480,   800,  1.22F ,0,0 },
        {  768,  976,   480,   800,  1.22F ,0,0 },
        {  600, 1004,   480,   804,  1.25F ,0,0 },
        {  600, 1024,   480,   820,  1.25F ,0,0 },
        {  672, 1024,   480,   800,  1.28F ,0,0 },
        {  768, 1024,   480,   800,  1.28F ,0,0 },
        {  720, 1184,   480,   800,  1.48F ,0,0 },
        {  720, 1217,   480,   812,  1.521F,0,0 },
        {  768, 1184,   480,   800,  1.48F ,0,0 },
        {  800, 1205,   480,   800,  1.51F ,0,0 },
        {  800, 1216,   480,   800,  1.52F ,0,0 },
        {  800, 1232,   480,   800,  1.54F ,0,0 },
        {  720, 1280,   480,   854,  1.5F  ,0,0 },
        {  768, 1280,   480,   800,  1.6F  ,0,0 },
        {  800, 1280,   480,   800,  1.6F  ,0,0 },
        {  900, 1356,   480,   800,  1.7F  ,0,0 },
        { 1080, 1776,   480,   800,  2.22F ,0,0 },
        { 1080, 1800,   480,   800,  2.25F ,0,0 },
        { 1200, 1824,   480,   800,  2.28F ,0,0 },
        { 1200, 1848,   480,   800,  2.31F ,0,0 },
        { 1080, 1920,   480,   854,  2.25F ,0,0 },
        { 1152, 1920,   480,   800,  2.4F  ,0,0 },
        { 1280, 1836,   480,   800,  2.3F  ,0,0 },
        { 1200, 1920,   480,   800,  2.4F  ,0,0 },
        { 1600, 2464,   480,   800,  3.08F ,0,0 },
        { 1600, 2560,   480,   800,  3.2F  ,0,0 }
    };
    
    /**
     * Dual-axis table for portrait screens. When both alignments are on, a match here overwrites
     * the canvas the single-axis table set, so 800x1280 ends at 555x888 rather than 480x800.
     */
    private static float[][] profilesIPortrait = {
        {  480,  800,   480,   800,  1.0F  ,0,0 },
        {  480,  854,   480,   854,  1.0F  ,0,0 },
        {  540,  896,   480,   800,  1.13F ,0,0 },
        {  540,  960,   480,   853,  1.13F ,0,0 },
        {  600, 1004,   480,   803,  1.25F ,0,0 },
        {  600, 1024,   480,   819,  1.25F ,0,0 },
        {  720, 1280,   480,   853,  1.5F  ,0,0 },
        {  768, 1280,   480,   800,  1.6F  ,0,0 },
        { 1080, 1800,   480,   800,  2.25F ,0,0 },
        { 1080, 1920,   480,   853,  2.25F ,0,0 },
        { 1152, 1920,   480,   800,  2.4F  ,0,0 },
        {  480,  640,   600,   800,  0.8F  ,0,0 },
        {  480,  782,   480,   800,  0.98F ,0,0 },
        {  540,  888,   540,   888,  1.0F  ,0,0 },
        {  640,  960,   592,   888,  1.08F ,0,0 },
        {  600, 976,    546,   888,  1.1F  ,0,0 },
        {  768, 976,    630,   800,  1.22F ,0,0 },
        {  672, 1024,   583,   888,  1.15F ,0,0 },
        {  768, 1024,   600,   800,  1.28F ,0,0 },
        {  720,  1184,  540,   888,  1.33F ,0,0 },
        {  720,  1217,  480,   812,  1.521F,0,0 },
        {  768,  1184,  574,   884,  1.34F ,0,0 },
        {  800,  1216,  584,   888,  1.37F ,0,0 },
        {  800,  1205,  589,   888,  1.36F ,0,0 },
        {  800,  1232,  576,   888,  1.39F ,0,0 },
        {  800,  1280,  555,   888,  1.44F ,0,0 },
        {  900,  1356,  589,   887,  1.53F ,0,0 },
        { 1080, 1776,   540,   888,  2F    ,0,0 },
        { 1200, 1824,   586,   888,  2.05F ,0,0 },
        { 1200, 1848,   577,   888,  2.08F ,0,0 },
        { 1200, 1920,   553,   885,  2.17F ,0,0 },
        { 1280, 1836,   598,   858,  2.14F ,0,0 },
        { 1600, 2464,   576,   887,  2.78F ,0,0 },
        { 1600, 2560,   554,   886,  2.89F ,0,0 }
        
    };
    
    /**
     * The constructor reads this when it builds groups, so it must be set before construction.
     * When false, rendering uses the module's data size directly and getGameModule skips its
     * smallest-scale pass.
     */
    public static  boolean	multiScreen	= true;
    /**
     * Screen size after the orientation swap, navigation-bar and Kindle Fire adjustments.
     * getGameModule reads these fields directly for the profile lookups, not its w and h
     * parameters.
     */
    public static int screenWidth  = 0;
    public static int screenHeight = 0;

    // Suffix to add to games' resolution-specific path
    private static String   pathSuffix              = "";

    // Resolution tag of the selected module, as width x height
    private static String   resolutionTag   = "";

    /**
     * Index into modules of the last chosen module, or -1 when applyDisplay found none.
     */
    private static int selectedIndex = 0;

    /**
     * Filled by loadModules and reused by every later applyDisplay. getGameModule returns indices
     * into this list, and both it and applyDisplay change its entries' canvas, scale and
     * translation in place.
     */
    private static ArrayList<ModuleInfo> modules = new ArrayList<>();

    /**
     * Exact, case-sensitive match lists for prefer565: device model names here and WxH resolution
     * strings below, both replaced by the constructor.
     */
    private static String deviceModels [] = { "" };
    private static String resolutions [] = { "" };

    /**
     * Set by the constructor. getScreenInches and getNavigationBarHeight dereference it, so
     * applyDisplay must not run before construction.
     */
    private static Activity activity = null;
    private static String packageName;
    
    /**
     * Overwrites the shared static state. Each screenGroups entry must parse as an integer: "25"
     * is accepted, while "25.5" makes Integer.parseInt throw NumberFormatException.
     */
    public ScreenLayout(Activity activity, final float alignCentreRatio, String screenGroups[], String deviceModels [], String resolutions [], String packageName)
    {
        this.activity = activity;
        epsilon = 0.01F;
        if(multiScreen)
        {
            // Sized to the input, so an empty screenGroups array leaves no groups, and
            // getGameModule's group pass then finds nothing.
            groups = new float [ screenGroups.length ];
            for(int i = 0 ; i < screenGroups.length; i++)
            {
                groups[i] = Integer.parseInt(screenGroups[i]);
            }
        }
        else
        {
            // start game with single screen
            groups = new float[] { 0.0F };
            multiScreen = false;
        }

        // The arrays are kept by reference, not copied.
        this.deviceModels = deviceModels;
        this.resolutions = resolutions;
        this.packageName = packageName;
    }
    
    /**
     * Returns the first positive width (isWidth true) or height (isWidth false) found in a "WxH"
     * fragment of the class name, or -1 if there is none. A name containing "800x480" gives 800 for
     * width and 480 for height. Fragments that do not parse are skipped.
     */
    private static int parseDimension(String className, boolean isWidth)
    {
        int result = -1;
        // Breaks the name into fragments with a character-class pattern built from digits and 'x';
        // each fragment is then tested on its own as a WxH pair.
        String packageNameParts[] = className.split("[^[0-9][x][0-9]]");
        for(int i = 0; i < packageNameParts.length; i++)
        {
            // A fragment counts only when splitting on 'x' gives exactly two pieces. "800x480"
            // qualifies; "800x480x2" gives three pieces, and "800x" gives one because split drops
            // trailing empty strings.
            String wxh[] = packageNameParts[i].split("x");
            if(wxh.length == 2)
            {
                try
                {
                    int index = 1;
                    //Get WXH
                    if(isWidth)
                    {
                        index = 0;
                    }
                    int val = Integer.parseInt(wxh[index]);
                    // A zero is skipped and the search moves on to the next fragment; the first
                    // positive value ends the search.
                    if(val > 0)
                    {
                        result = val;
                        break;
                    }
                }
                catch(Exception e)
                {
                }
            }
        }
        return result;
    }
    
    private static void loadModules(PackageManager pManager)
    {
        try
        {
            // Runs only while the list is empty, so the package is scanned once unless a scan
            // found nothing.
            if(modules.size()  <=  0)
            {
                // Throws if packageName is not installed. The catch below swallows that and leaves
                // modules empty, so a later call tries again.
                ApplicationInfo applicationInfo = pManager.getApplicationInfo(packageName, 0);
                // An intent restricted to the app's package, with no action or category set.
                Intent intent = new Intent();
                intent.setPackage(applicationInfo.packageName);
                List<ResolveInfo> list = pManager.queryIntentActivities(intent, 0);
                for(ResolveInfo resolveInfo : list)
                {
                    String className = null;
                    // The class name is cut from the ResolveInfo's text form: from the first
                    // occurrence of packageName up to the next space or the end, with every '/'
                    // removed.
                    String infoText = resolveInfo.toString();
                    int nameStart = infoText.indexOf(packageName);
                    // packageName must appear after the first character; text that starts with it
                    // is treated as having no name.
                    if(nameStart > 0)
                    {
                        int nameEnd = infoText.indexOf(" ", nameStart);
                        if(nameEnd  <=  0)
                            nameEnd = infoText.length();
                        className = infoText.substring(nameStart, nameEnd);
                        className = className.replace("/", "");
                    }
                    if(className != null && !className.equalsIgnoreCase(""))
                    {
                        int dataWidth = parseDimension(className, true);
                        int dataHeight = parseDimension(className, false);
                        // Activities without a WxH size in their name are not modules and are left
                        // out.
                        if(dataWidth != -1 && dataHeight != -1)
                        {
                            modules.add(new ModuleInfo(className, dataWidth, dataHeight));
                        }
                    }
                }
            }
        }
        catch(Exception e)
        {
        }
    }
    
    /**
     * Entry point. It sizes and orients the screen, sets prefer565, loads modules and picks one.
     * It sets up rendering and starts an activity only when a module is found and the constructor
     * stored an activity.
     */
    public static void applyDisplay(PackageManager pManager, Display display)
    {
        //Get screen Params
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
        
        // Calls getNavigationBarHeight, which dereferences the stored activity, so this line alone
        // already needs the constructor to have run.
        String navBarTitle = " getNavigationBarHeight === " + getNavigationBarHeight();

        // Use the real display size, including system decorations
        if(Config.useRealSize)
        {
            Point realSize = new Point();
            try
            {
                // getRealSize is reached through reflection and made accessible if needed; any
                // exception is swallowed.
                Class displayClass = Class.forName("android.view.Display");
                Method method = displayClass.getDeclaredMethod("getRealSize", Point.class);
                if(!method.isAccessible())
                {
                    method.setAccessible(true);
                }
                method.invoke(display, realSize);
            }
            catch(Exception e)
            {
            }
            screenWidth = realSize.x;
            screenHeight = realSize.y;
        }
        
        // Swap the dimensions to match the configured orientation
        if(Config.orientation.compareTo("landscape") == 0 && screenWidth < screenHeight)
        {
            // Example: an 800x1280 report with landscape configured becomes 1280x800. On a
            // diagonal of 6 inches or more with a 48-pixel navigation bar, it becomes 1328x752.
            int tmp = screenWidth;
            screenWidth = screenHeight;
            screenHeight = tmp;
            if(getScreenInches() >= 6){ //Tablet
                screenWidth = screenWidth + getNavigationBarHeight();
                screenHeight = screenHeight - getNavigationBarHeight();
            }
        }
        else if(Config.orientation.compareTo("portrait") == 0 && screenWidth > screenHeight)
        {
            // Mirror of the landscape case: 1280x800 becomes 800x1280, and on a 6-inch or larger
            // screen the navigation bar height again moves from height to width.
            int tmp = screenWidth;
            screenWidth = screenHeight;
            screenHeight = tmp;
            if(getScreenInches() >= 6){ //Tablet
                screenWidth = screenWidth + getNavigationBarHeight();
                screenHeight = screenHeight - getNavigationBarHeight();
            }
        }

        // Any one of these four exact matches sets prefer565, and nothing here clears it: the
        // resolution in either order, the device model, or the SDK level against a comma-separated
        // list.
        if(containsModel(screenWidth + "x" + screenHeight, resolutions))
            ScreenFlags.prefer565 = true;
        
        if(containsModel(screenHeight + "x" + screenWidth, resolutions))
            ScreenFlags.prefer565 = true;
        
        if(containsModel(getDeviceModel(), deviceModels))
            ScreenFlags.prefer565 = true;
        if(containsModel("" + Build.VERSION.SDK_INT, "${env.FIRMWARE_OPTIMIZE}".split(","))){
            ScreenFlags.prefer565 = true;
        }
        
        // Modules load after the resolution checks but before matching.
        loadModules(pManager);
        
        // Workaround for Kindle Fire
        if(getDeviceModel().equals("Kindle Fire")){
            // Subtracted after the prefer565 checks, so those compare the unreduced height, while
            // module matching, CanvasConfig and the renderer see the reduced one.
            screenHeight -= 20;
        }
        int w = screenWidth;
        int h = screenHeight;
        // Exact matching is tried first, and the second call relaxes it with equals set to false;
        // if both return a negative value, the index is -1.
        int index = getGameModule(w, h, true);
        if(index < 0)
        {
            index = getGameModule(w, h, false);
            if(index < 0)
            {
                index = -1;
            }
        }
        selectedIndex = index;
        if(selectedIndex != -1)
        {
            ModuleInfo module = modules.get(selectedIndex);
            // Without a stored activity, nothing is set up or launched, although selectedIndex is
            // already set.
            if(activity != null)
            {
                // Copied before the alignment override below may change the module's canvas size.
                CanvasConfig.canvasWidth = module.canvasWidth;
                CanvasConfig.canvasHeight = module.canvasHeight;
                CanvasConfig.screenWidth = screenWidth;
                CanvasConfig.screenHeight = screenHeight;
                CanvasConfig.screenInches = getScreenInches();
                
                // use /dataWidth x dataHeight/ as root for resources lookup
                resolutionTag = module.dataWidth + "x" + module.dataHeight;
                // Example: a module with data size 800x480 gives resolutionTag "800x480" and
                // resolutionPath "800x480/".
                GamePaths.resolutionPath = resolutionTag + "/";
                
                //append Suffix to the resolution-specific path
                if( pathSuffix.length () > 0 )
                    pathSuffix += "/";

                // True when the longer side is under referenceWidth: 640x480 and 480x640 qualify,
                // 854x480 does not. A square screen takes the height branch.
                boolean smallerThanReference = ( ( screenWidth > screenHeight ) && ( screenWidth < referenceWidth )  ) || ( ( screenWidth <= screenHeight ) && ( screenHeight < referenceWidth ) );

                // With axis alignment, screens smaller than the reference use their own size unscaled
                if((multiScreen && (Config.singleAxisAlign || Config.dualAxisAlign) ))
                {
                    if( smallerThanReference )
                    {
                        module.scaleX	  = 1.F;
                        module.scaleY	  = 1.F;
                        module.translateX = 0;
                        module.translateY = 0;

                        // The module itself is changed, so these values stay in the cached list
                        // for later calls.
                        module.canvasWidth = screenWidth;
                        module.canvasHeight = screenHeight;
                    }
                }
                
                // In single-screen mode, the viewport and canvas use the module's data size and
                // offset, and no scale is set here.
                if( multiScreen )
                    Renderer.setScale( module.scaleX, module.scaleY );
                else
                {
                    Renderer.setViewport(module.translateX, module.translateY, module.dataWidth, module.dataHeight);
                    Renderer.setCanvasSize(module.dataWidth, module.dataHeight);
                }
                // Set only when both axes differ from 1; a module scaled on one axis alone leaves
                // the flag as it was.
                if(module.scaleX != 1.f && module.scaleY != 1.f){
                    Renderer.setScaled(true);
                }
                // With axis alignment the viewport uses the canvas size, otherwise the data size
                if(multiScreen && (Config.singleAxisAlign || Config.dualAxisAlign) )
                {
                    Renderer.setViewport(module.translateX, module.translateY, module.canvasWidth, module.canvasHeight );
                    Renderer.setCanvasSize(module.canvasWidth, module.canvasHeight );
                }
                else if ( multiScreen ) {
                    Renderer.setViewport(module.translateX, module.translateY, module.dataWidth, module.dataHeight);
                    Renderer.setCanvasSize(module.dataWidth, module.dataHeight);
                }

                // Re-copies the canvas size only when a side is at least 800. The small-screen
                // override above gives canvases under 800 on both sides, so it does not reach
                // CanvasConfig, and the earlier copy stands.
                if( module.canvasWidth >= 800 || module.canvasHeight >= 800 )
                {
                    CanvasConfig.canvasWidth = module.canvasWidth;
                    CanvasConfig.canvasHeight = module.canvasHeight;
                }
                // Reuses the activity's own intent, extras included, retargeted at the module's
                // class inside this activity's package. SINGLE_TOP and REORDER_TO_FRONT let an
                // existing instance come forward instead of stacking a new one.
                Intent intent = activity.getIntent();
                intent.setClassName(activity.getPackageName(), module.className);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                
                // Orientation follows the module's data shape; a square module is sent as
                // portrait.
                if(module.dataWidth > module.dataHeight)
                    intent.putExtra("SCREEN_ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                else
                    intent.putExtra("SCREEN_ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                // START_FROM_PUSH is added only when the incoming extras already hold a
                // "pn_data_bundle" bundle.
                if(intent.getExtras() != null && intent.getExtras().getBundle("pn_data_bundle") != null)
                {
                    intent.putExtra("START_FROM_PUSH", true);
                }
                activity.startActivity(intent);
            }
        }
    }
    
    /**
     * Returns an index into modules for a w by h screen, or a negative value. It runs up to three
     * passes in order: the untranslated module with the smallest scaleX; then, with alignment on,
     * the reference module fitted through the profile tables; then the best-covering module of the
     * earliest group that has one. equals is passed on to each module's match and adjustFor.
     */
    private static int getGameModule(int w, int h, boolean equals)
    {
        int module = -1;
        float minScaleX = 1000F;
        for(int i = 0; i < modules.size(); i++)
        {
            // match runs on every module before any of its scale, translation or group values are
            // read below.
            modules.get(i).match(w, h, equals);
        }
        
        // Runs only with multiScreen on and w under 1000. Example: at w 854, an untranslated
        // 800-wide module with scaleX 1.0 beats an untranslated 480-wide one with scaleX 1.5, and
        // a 960-wide module is never a candidate. On equal scaleX, the earlier module is kept.
        for(int i = 0; i < modules.size() && multiScreen && w < 1000; i++)
        {
            if(w >= modules.get(i).dataWidth && modules.get(i).translateX == 0 && modules.get(i).translateY == 0 && modules.get(i).scaleX  < minScaleX) // untranslated module with the smallest horizontal scale
            {
                minScaleX = modules.get(i).scaleX;
                module = i;
            }
        }
        
        // Reached only when the first pass found nothing; a result there is returned at once.
        if(module  <  0)
        {
            // Axis alignment needs the module matching the reference resolution in either orientation
            if(Config.singleAxisAlign || Config.dualAxisAlign){
                // Takes the first module whose data size is 800x480 or 480x800. With none, module
                // stays -1 and the profile lookups are skipped.
                for(int s = 0; s < modules.size(); s++)
                {
                    if((modules.get(s).dataWidth == referenceHeight && modules.get(s).dataHeight == referenceWidth) ||
                       (modules.get(s).dataWidth == referenceWidth && modules.get(s).dataHeight == referenceHeight))
                    {
                        module = s;
                        
                        break;
                    }else{
                        module = -1;
                    }
                }
            }
            if(module >= 0){
                if(Config.singleAxisAlign){
                    // Orientation comes from the static screen size, and rows are matched against
                    // screenWidth and screenHeight rather than w and h; applyDisplay passes the
                    // same values.
                    if(screenWidth > screenHeight){
                        int i = 0;
                        for(i = 0; i < profilesHLandscape.length; i++)
                        {
                            // Both sides must match exactly; the first such row sets the reference
                            // module's canvas size before adjustFor runs.
                            if(profilesHLandscape[i][0] == screenWidth){
                                if(profilesHLandscape[i][1] == screenHeight){
                                    modules.get(module).canvasWidth = (int)profilesHLandscape[i][2];
                                    modules.get(module).canvasHeight = (int)profilesHLandscape[i][3];
                                    modules.get(module).adjustFor(screenWidth, screenHeight, equals);
                                    break;
                                }
                            }
                        }
                        // The loop runs off the end only when no row matched. Such a screen size
                        // drops alignment and falls through to the group pass.
                        if(i == profilesHLandscape.length){
                            module = -1;
                        }
                    }else{
                        int i = 0;
                        for(i = 0; i < profilesHPortrait.length; i++)
                        {
                            if(profilesHPortrait[i][0] == screenWidth){
                                if(profilesHPortrait[i][1] == screenHeight){
                                    modules.get(module).canvasWidth = (int)profilesHPortrait[i][2];
                                    modules.get(module).canvasHeight = (int)profilesHPortrait[i][3];
                                    modules.get(module).adjustFor(screenWidth, screenHeight, equals);
                                    break;
                                }
                            }
                        }
                        if(i == profilesHPortrait.length){
                            module = -1;
                        }
                    }
                }
                
                // A module the single-axis pass dropped stays dropped.
                if(Config.dualAxisAlign && module >= 0){
                    if(screenWidth > screenHeight){
                        int i = 0;
                        for(i = 0; i < profilesILandscape.length; i++)
                        {
                            if(profilesILandscape[i][0] == screenWidth){
                                if(profilesILandscape[i][1] == screenHeight){
                                    modules.get(module).canvasWidth = (int)profilesILandscape[i][2];
                                    modules.get(module).canvasHeight = (int)profilesILandscape[i][3];
                                    modules.get(module).adjustFor(screenWidth, screenHeight, equals);
                                    break;
                                }
                            }
                        }
                        // A screen missing from this table drops the module even if the
                        // single-axis table matched it.
                        if(i == profilesILandscape.length){
                            module = -1;
                        }
                    }else{
                        int i = 0;
                        for(i = 0; i < profilesIPortrait.length; i++)
                        {
                            if(profilesIPortrait[i][0] == screenWidth){
                                if(profilesIPortrait[i][1] == screenHeight){
                                    modules.get(module).canvasWidth = (int)profilesIPortrait[i][2];
                                    modules.get(module).canvasHeight = (int)profilesIPortrait[i][3];
                                    modules.get(module).adjustFor(screenWidth, screenHeight, equals);
                                    break;
                                }
                            }
                        }
                        if(i == profilesIPortrait.length){
                            module = -1;
                        }
                    }
                }
            }
            
            // An aligned module is returned as it is; otherwise the group pass below picks one.
            if(module >= 0){
                return module;
            }
        }
        else
        {
            return module;
        }
        
        // per group, pick the module that covers most of the screen
        for(int i = 0; i < modules.size(); i++)
            modules.get(i).match(w, h, equals);
        
        // Groups are tried in index order, and the first one with any module ends the search, so a
        // lower group wins even if a higher one covers more.
        for(int g = 0; g < groups.length; g++)
        {
            module = -1;
            // Uncovered area is w*h minus the module's scaled area. Example: on 1280x720, which is
            // 921600 pixels, an 800x480 module scaled 1.5 on both axes covers 864000 and leaves
            // 57600. A scaled area larger than the screen gives a negative value, which beats any
            // positive one.
            int minUncovered = w * h;
            for(int i = 0; i < modules.size(); i++)
            {
                if(g == modules.get(i).getGroup())
                {
                    // The group's first module is taken unconditionally; later ones replace it
                    // only with a strictly smaller uncovered area, so ties keep the earlier
                    // module.
                    if(module == -1 || (minUncovered > (w * h - (int)((modules.get(i).dataWidth * modules.get(i).scaleX * modules.get(i).dataHeight) * modules.get(i).scaleY))))
                    {
                        minUncovered = w * h - (int)((modules.get(i).dataWidth * modules.get(i).scaleX * modules.get(i).dataHeight) * modules.get(i).scaleY);
                        module = i;
                    }
                }
            }
            if(module >= 0) break;
        }
        
        // -1 when no group has a module.
        return module;
    }
    
    /**
     * Exact, case-sensitive comparison against each entry; an empty list gives false.
     */
    private static boolean containsModel(String model, String models[])
    {
        boolean isDevice = false;
        for(int i = 0; i < models.length; i++)
        {
            if(model.compareTo(models[i]) == 0)
            {
                isDevice = true;
                break;
            }
        }
        return isDevice;
    }
    
    private static String getDeviceModel(){
        return Build.MODEL;
    }
    
    /**
     * Diagonal in inches from the activity's display metrics, which may differ from the swapped
     * and adjusted screen fields. Example: 1280x800 pixels at 160 dpi on both axes is 8 by 5
     * inches, about 9.43 inches diagonally; applyDisplay treats 6 or more as a tablet.
     */
    private static double getScreenInches(){
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        float heightInches = dm.heightPixels / dm.ydpi;
        float widthInches = dm.widthPixels / dm.xdpi;
        double screenInches = Math.sqrt( Math.pow(heightInches , 2) + Math.pow(widthInches , 2));
        return screenInches;
    }
    
    /**
     * Pixel size of the platform's navigation_bar_height dimension, looked up by name; 0 when
     * getIdentifier finds no such resource.
     */
    private static int getNavigationBarHeight() {
        int result = 0;
        // models containing "R960" report no navigation bar
        if(getDeviceModel().indexOf("R960") < 0){
            int resourceId = activity.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = activity.getResources().getDimensionPixelSize(resourceId);
            }
        }
        return result;
    }

}
