package com.solsatra.android.GAND.GloftNV3M.S800x480;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

import app.graphics.Graphics;
import app.graphics.Screen;
import app.graphics.ScreenFlags;
import app.graphics.ScreenManager;

import com.solsatra.android.wrapper.GamePaths;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The game's screen and the thread that runs its frames. Its statics are what the sprite, tile,
 * sound and touch code share: the 800x480 screen and the helpers that draw into it, the effects,
 * the touch layouts, the key state and the data packs.
 */
final class GameLoop extends Screen implements Runnable {
    /**
     * 55 ms is about 18 frames a second. The sleep follows each frame, so the frame's own time
     * adds to the period.
     */
    private static final int frameMillis = 55;
    static int screenWidth = ScreenSize.screenWidth;
    static int screenHeight = ScreenSize.screenHeight;
    static ScreenFlags screenImage;
    static Graphics screenGraphics;
    static Graphics drawTarget;
    // While set, no frame runs and the sound channels start nothing.
    static volatile boolean halted = true;
    static int screenId;
    static int subScreenId;
    static boolean changed;
    static int mode2;
    static int buttonCount;
    // Rows of x, y, w, h.
    static int[][] buttonRects = new int[20][4];
    // The sign bit means the button gets no touch rectangle.
    static int[] buttonFlags = new int[20];
    static int toggleState;
    static boolean dirty;
    static int selectedButton;
    static int pageIndex;
    static int pageBase;
    // -1: no soft key.
    static int leftSoftKey = -1;
    static int rightSoftKey = -1;
    static boolean hasOverlay;
    static boolean dialogOpen;
    static int pendingCount;
    static FrameSequence[] sprites = new FrameSequence[90];
    /**
     * This holds the GameLoop constructed last.
     */
    static GameLoop menuHelper;
    // Keys held now, and those that went down or up in the last frame.
    static final Set<Integer> keysHeld = new HashSet<>();
    static final Set<Integer> keysDown = new HashSet<>();
    static final Set<Integer> keysUp = new HashSet<>();
    /**
     * Key events gather here between frames. frame() moves them over, so keysDown and keysUp hold
     * exactly one frame's changes.
     */
    private static final Set<Integer> pendingDown = new HashSet<>();
    private static final Set<Integer> pendingUp = new HashSet<>();
    // Bit n set: effect n is on. 13 scales by effectParams[13][1] percent (alpha in [13][2]), 12
    // fades to the alpha in effectParams[12][1].
    static int effectFlags;
    static final int[][] effectParams = new int[18][3];
    private static int effectIndex;
    static int effectX;
    static int effectY;
    static int effectWidth;
    static int effectHeight;
    static int effectScanWidth;
    static int effectScanHeight;
    static boolean effectHasAlpha;
    private static final Paint blendPaint = new Paint();
    private static byte[] source;
    static int entryLength;
    static int streamLength;
    private final ScreenManager display;
    private TouchMenuController controller;
    private volatile Thread thread;

    GameLoop(final GloftNV3M activity, final ScreenManager display) {
        this.display = display;
        menuHelper = this;
    }

    final void initialize() {
        // The image and its graphics come first, and the screen is made current last. onDraw reads
        // screenImage.bitmap as soon as the screen is shown.
        screenImage = ScreenFlags.createMutable(screenWidth, screenHeight);
        screenGraphics = screenImage.getGraphics();
        drawTarget = screenGraphics;
        controller = TouchMenuController.getInstance(this);
        GameMediaManager.initPlayers();
        display.setCurrentScreen(this);
    }

    final void resume() {
        // Only the first resume starts a thread. Later resumes just let the running loop take up
        // frames again.
        halted = false;
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    final void pause() {
        // The thread keeps running while paused. It sleeps in 55 ms steps and runs no frame until
        // resume.
        halted = true;
        GameMediaManager.stopAllChannels();
    }

    @Override
    public final void run() {
        // The loop ends once thread no longer names it, as after an exit request, or when the
        // thread is interrupted.
        while (thread == Thread.currentThread()) {
            if (!halted) {
                frame();
            }
            try {
                Thread.sleep(frameMillis);
            }
            catch (InterruptedException e) {
                return;
            }
        }
    }

    // Touches become keys, the keys of the frame are taken over, and the screen image is shown.
    final void frame() {
        // Touch-made keys go into the pending sets before those sets are taken over, so they count
        // in this same frame.
        controller.update();
        keysDown.clear();
        keysDown.addAll(pendingDown);
        pendingDown.clear();
        keysUp.clear();
        keysUp.addAll(pendingUp);
        pendingUp.clear();
        // This call comes from the loop thread, so the repaint is posted rather than done here.
        postInvalidate();
        if (Settings.exitRequested) {
            Settings.exitRequested = false;
            // With thread cleared, run stops after this frame's sleep. A later resume would then
            // start a new thread.
            thread = null;
            // The game activity created last is the one that shows the game.
            GloftNV3M.instance.runOnUiThread(GloftNV3M.instance::finish);
        }
    }

    @Override
    protected final void onDraw(final Canvas canvas) {
        // The image is drawn at 0,0 in canvas coordinates; GameView adds the offset and scale.
        canvas.drawBitmap(screenImage.bitmap, 0, 0, null);
    }

    // A press is value 2, a move value 0 and a lift value 1, in canvas coordinates.
    @Override
    public final boolean onTouchEvent(final MotionEvent event) {
        // GameView has already mapped the position to canvas coordinates; here it is truncated to
        // int. Cancels and extra pointers go unhandled.
        final int x = (int)event.getX();
        final int y = (int)event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                TouchMenuController.setPointerPress(x, y);
                return true;
            case MotionEvent.ACTION_MOVE:
                TouchMenuController.setPointerDrag(x, y);
                return true;
            case MotionEvent.ACTION_UP:
                TouchMenuController.setPointerRelease(x, y);
                return true;
            default:
                return false;
        }
    }

    final void keyPressed(final int code) {
        // The sets ignore repeats, so a held key pressed again adds nothing. A key pressed and
        // released within one frame shows in both keysDown and keysUp of the next.
        keysHeld.add(code);
        pendingDown.add(code);
    }

    final void keyReleased(final int code) {
        keysHeld.remove(code);
        pendingUp.add(code);
    }

    final boolean isSoundOn() {
        // Sound counts as on for any positive master volume.
        return GameMediaManager.masterVolume > 0;
    }

    // The in-game menu is up.
    final boolean isReady() {
        return Settings.menuMode != -1;
    }

    // A menu or dialog is open over the screen.
    static boolean isMenuOpen() {
        return dialogOpen;
    }

    // The whole screen is to be repainted.
    static void rebuildScreen() {
        dirty = true;
    }

    static int readShort(final byte[] data, final int offset) {
        // Little-endian and signed: bytes 0x34 0x12 read 0x1234, and 0xFF 0xFF read -1. Callers
        // mask with 0xFFFF for an unsigned value.
        return (short)((data[offset] & 0xFF) + ((data[offset + 1] & 0xFF) << 8));
    }

    /**
     * Opens a pack among the assets of the module's data folder. A pack is its entry count (16
     * bits), count + 1 offsets from the pack's start (32 bits each), then the entries, entry n
     * running from offset n to offset n + 1.
     */
    static void openSource(final String name) {
        // The name is prefixed with the module folder, such as "800x480/". A failed open leaves no
        // pack open, not the one before.
        try (InputStream in = GamePaths.getContext().getAssets().open(GamePaths.resolutionPath + name)) {
            source = in.readAllBytes();
        }
        catch (IOException e) {
            source = null;
        }
    }

    // Null when the open pack lacks entry n.
    static byte[] readEntry(final int n) {
        // The count is read unsigned, so a pack can hold up to 65535 entries.
        if (source == null || n >= (readShort(source, 0) & 0xFFFF)) {
            return null;
        }
        // The offset table starts at byte 2 with 4 bytes per offset. Entry 3 starts at the offset
        // in byte 14 and ends at the one in byte 18.
        final int start = readInt(source, 2 + n * 4);
        final int end = readInt(source, 6 + n * 4);
        // entryLength keeps the length of the last entry read. A null return leaves it as it was.
        entryLength = end - start;
        return Arrays.copyOfRange(source, start, end);
    }

    private static int readInt(final byte[] data, final int offset) {
        // The low half is masked so its sign does not spill into the high half. Bytes 00 80 01 00
        // read 0x18000.
        return (readShort(data, offset) & 0xFFFF) | readShort(data, offset + 2) << 16;
    }

    static void setStreamLength(final int length) {
        streamLength = length;
    }

    // While FrameSequence draws into its pixel target, the clip is the target's.
    static void setClip(final Graphics g, final int x, final int y, final int w, final int h) {
        // While a pixel target is set, the clip lives in FrameSequence's fields and the Graphics
        // clip is left as it is. The getters below read from the same place.
        if (FrameSequence.targetPixels != null) {
            FrameSequence.clipX = x;
            FrameSequence.clipY = y;
            FrameSequence.clipWidth = w;
            FrameSequence.clipHeight = h;
        }
        else {
            g.setClip(x, y, w, h);
        }
    }

    static int getClipX(final Graphics g) {
        return FrameSequence.targetPixels != null ? FrameSequence.clipX : g.getClipX();
    }

    static int getClipY(final Graphics g) {
        return FrameSequence.targetPixels != null ? FrameSequence.clipY : g.getClipY();
    }

    static int getClipWidth(final Graphics g) {
        return FrameSequence.targetPixels != null ? FrameSequence.clipWidth : g.getClipWidth();
    }

    static int getClipHeight(final Graphics g) {
        return FrameSequence.targetPixels != null ? FrameSequence.clipHeight : g.getClipHeight();
    }

    static void getRgb(final ScreenFlags image, final int[] argb, final int offset, final int scan, final int x, final int y, final int w, final int h) {
        image.readPixels(argb, offset, scan, x, y, w, h);
    }

    /**
     * Draws a w x h block turned by one of the 8 transforms. processAlpha blends partly transparent
     * pixels, transparent leaves out those of alpha 0; with neither the block is opaque.
     */
    static void drawRgb(final Graphics g, final int[] argb, final int offset, final int scan, final int x, final int y, final int w, final int h, final boolean processAlpha, final boolean transparent, final int transform) {
        if (FrameSequence.targetPixels != null) {
            // The blit mode is 2 to blend, 1 to skip alpha-0 pixels, and 0 for opaque.
            // processAlpha wins when both flags are set.
            FrameSequence.blitPixels(FrameSequence.targetPixels, FrameSequence.targetWidth, FrameSequence.targetHeight, FrameSequence.targetBlendMode, x, y, argb, w, h, processAlpha ? 2 : (transparent ? 1 : 0), transform);
        }
        else if ((transform & 0x7) == 0) {
            g.drawPixels(argb, offset, scan, x, y, w, h, processAlpha || transparent);
        }
        else {
            // Transforms with bit 0x4 swap the sides: a 10x4 block is drawn 4 wide and 10 high.
            final boolean turned = (transform & 0x4) != 0;
            final int width = turned ? h : w;
            final int height = turned ? w : h;
            g.drawPixels(FrameSequence.rotateBuffer(argb, width, height, transform), 0, width, x, y, width, height, processAlpha || transparent);
        }
    }

    static void drawImage(final Graphics g, final ScreenFlags image, final int x, final int y) {
        g.drawImage(image, x, y, 0);
    }

    static void fillRect(final Graphics g, final int x, final int y, final int w, final int h) {
        if (FrameSequence.targetPixels != null) {
            // The colour is forced opaque here, unlike fillRectBlended, which keeps the alpha.
            FrameSequence.fillRect(FrameSequence.targetPixels, FrameSequence.targetWidth, FrameSequence.targetHeight, FrameSequence.targetBlendMode, x, y, w, h, 0xFF000000 | g.getColor());
        }
        else {
            g.fillRect(x, y, w, h);
        }
    }

    static void setArgbColor(final int argb) {
        blendPaint.setColor(argb);
    }

    // Fills with the colour of setArgbColor, its alpha blended over what is there.
    static void fillRectBlended(final Graphics g, final int x, final int y, final int w, final int h) {
        if (FrameSequence.targetPixels != null) {
            FrameSequence.fillRect(FrameSequence.targetPixels, FrameSequence.targetWidth, FrameSequence.targetHeight, FrameSequence.targetBlendMode, x, y, w, h, blendPaint.getColor());
        }
        else {
            g.canvas.drawRect(x, y, x + w, y + h, blendPaint);
        }
    }

    // Turns effect n on with its values unset (-1); setEffectAmount then sets its first value.
    static void enableEffect(final int n) {
        // n must be below 18, the number of effectParams rows. effectIndex remembers n for
        // setEffectAmount.
        effectFlags |= 1 << n;
        effectIndex = n;
        Arrays.fill(effectParams[n], -1);
    }

    static void disableEffect(final int n) {
        // Disabling keeps the effect's values; the next enable resets them to -1.
        effectFlags &= ~(1 << n);
    }

    static void setEffectAmount(final int amount) {
        effectParams[effectIndex][1] = amount;
    }

    static int getScaleX() {
        // Both axes read the same value, so effect 13 always scales evenly.
        return effectParams[13][1];
    }

    static int getScaleY() {
        return effectParams[13][1];
    }

    /**
     * Returns the w x h pixels turned by the transform, scaled by effect 13 and faded by its alpha
     * or effect 12's, and reports where they stand and how big they now are; null when nothing is
     * left to draw.
     */
    static int[] applyEffects(final Graphics g, final int[] argb, final int x, final int y, int w, int h, final int transform, final boolean hasTransparency, final boolean hasAlpha, final boolean flag) {
        // The sides swap before turning, as in drawRgb.
        if ((transform & 0x4) != 0) {
            final int t = w;
            w = h;
            h = t;
        }
        int[] pixels = FrameSequence.rotateBuffer(argb, w, h, transform);
        effectHasAlpha = hasTransparency || hasAlpha;
        int alpha = -1;
        if ((effectFlags & 0x2000) != 0) {
            // The scale is in percent: 20x10 at 150 becomes 30x15. A scale that rounds a side to
            // 0, or the unset -1, draws nothing.
            final int scaledW = w * getScaleX() / 100;
            final int scaledH = h * getScaleY() / 100;
            if (scaledW <= 0 || scaledH <= 0) {
                return null;
            }
            final int[] scaled = new int[scaledW * scaledH];
            for (int i = 0; i < scaled.length; i++) {
                // Nearest neighbour: each target row and column maps back proportionally. With w
                // 20 and scaledW 30, target column 29 takes source column 19.
                scaled[i] = pixels[i / scaledW * h / scaledH * w + i % scaledW * w / scaledW];
            }
            pixels = scaled;
            w = scaledW;
            h = scaledH;
            alpha = effectParams[13][2];
        }
        if ((effectFlags & 0x1000) != 0) {
            // When effects 12 and 13 are both on, effect 12's alpha overrides effect 13's.
            alpha = effectParams[12][1];
        }
        // Alpha 0 means fully faded, so nothing is drawn. Alpha -1 (unset or no effect) and 255
        // leave the pixels as they are.
        if (alpha == 0) {
            return null;
        }
        if (alpha > 0 && alpha < 255) {
            final int[] faded = new int[w * h];
            for (int i = 0; i < faded.length; i++) {
                // Each pixel's own alpha is scaled and its colour bits are kept. Pixel alpha 255
                // at alpha 128 becomes 128.
                faded[i] = ((pixels[i] >>> 24) * alpha / 255) << 24 | (pixels[i] & 0xFFFFFF);
            }
            pixels = faded;
            effectHasAlpha = true;
        }
        effectX = x;
        effectY = y;
        effectWidth = w;
        effectHeight = h;
        // The returned array is packed, so the scan equals the width.
        effectScanWidth = w;
        effectScanHeight = h;
        return pixels;
    }
}
