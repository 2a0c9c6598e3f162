package com.solsatra.android.GAND.GloftNV3M.S800x480;

import app.graphics.Graphics;
import app.graphics.ScreenFlags;

import java.lang.reflect.Array;

public final class FrameSequence
{
    static int startChar = -1;
    static int endChar = -1;
    private static int maxChars = -1;
    private static int measuring = 0;
    static int maxLineWidth;
    static int textExtent;
    static int clipX;
    static int clipY;
    static int clipWidth;
    static int clipHeight;
    private static int boundsMinX;
    private static int boundsMinY;
    private static int boundsMaxX;
    private static int boundsMaxY;
    static int targetWidth;
    static int targetHeight;
    static int[] targetPixels;
    static int targetBlendMode;
    static int[] scratchPixels;
    private static int[] scratchPixels2;
    private static short[] lineBreakBuffer;
    private static int[] cacheCursor;
    private static int[] cacheSize;
    private static short[][] cacheKeys;
    private static FrameSequence[][] cacheOwners;
    private static int savedPlane;
    private static boolean translucent;
    private static char[] charBuffer;
    // maps the 3 transform bits to the image region transform constant
    private static int[] regionTransforms = { 0, 2, 1, 3, 5, 7, 4, 6 };
    private static int[] flipXMap = { 1, 0, 3, 2, 6, 7, 4, 5 };
    private static int[] flipYMap = { 2, 3, 0, 1, 5, 4, 7, 6 };
    private static int[] rotate270Map = { 4, 5, 6, 7, 3, 2, 1, 0 };
    private static int[] frameTempBounds = new int[4];
    private static boolean unusedFlag = true;
    private static char spaceMarker = '|';
    int planeCount;
    private int[] paletteBits;
    private byte[] frameBounds;
    private byte[] collisionRects;
    private byte[] partFlags;
    private short[] partAuxX;
    private byte[] partPlaneIndex;
    private int[] fillColors;
    private byte[] animFrameCounts;
    private int lineHeight;
    private int currentMap;
    private int flags;
    private int currentPlane;
    private short[] partWidths;
    private short[] partHeights;
    private int lineSpacing;
    private boolean hasAlpha;
    private short[][] charMapRows;
    private int modeFlags;
    private byte[] framePartCounts;
    private byte[] partIds;
    private byte[] partTimes;
    private short[] partOffsets;
    private byte[] partXs;
    private byte[] partYs;
    private byte[] partAttributes;
    private short charMapSize;
    private short compression;
    private short[] frameBoundsShort;
    private byte[] pixelStream;
    private byte[] partKinds;
    private byte[] partPaletteIndex;
    private int partCount;
    private short[] partSlotsA;
    private short[] collisionRectsWide;
    private short[] frameRectStarts;
    private short[] partSlots;
    private short[] partDxs;
    private short[] partDys;
    private short[] animFrameStarts;
    private short[] partIdsWide;
    private short[] partXsWide;
    private short[] partYsWide;
    private short[][] moduleMaps;
    int[][][] planes;
    private boolean hasTransparency;
    private int[] paletteMask;
    private int[][][] planePixels;
    private ScreenFlags[][] planeImages;
    private int[][][] cachedPixels;
    private ScreenFlags[][][] cachedImages;
    private int[] pixelOffsets;
    private int[] planeSizes;
    private int spaceWidth;
    private int baseY;
    private int activeCacheValue = -1;
    private boolean underlineMode = false;
    private boolean shadowMode = false;
    private int scale = -1;
    private int savedSlot = -1;
    
    private int getPartDy(final int frame, final int index) {
        return this.partDys[this.partOffsets[frame] + index];
    }
    
    private Object getPalette(final int group, final int plane) {
        return (plane < 0 || plane >= this.planeCount || this.planes == null) ? null : ((plane < this.planes[group].length) ? this.planes[group][plane] : null);
    }
    
    private ScreenFlags getPlaneImage(final int frame, final int plane) {
        ScreenFlags screenFlags;
        if (this.cachedImages != null && this.cachedImages[plane] != null) {
            screenFlags = this.cachedImages[plane][this.currentMap + 1][frame];
        }
        else {
            screenFlags = null;
        }
        return screenFlags;
    }
    
    private void ensureStorage(final int count) {
        if (this.partKinds == null) {
            this.partKinds = new byte[count];
            for (int i = 0; i < count; ++i) {
                this.partKinds[i] = 0;
            }
        }
        if (this.fillColors == null) {
            this.fillColors = new int[count];
        }
    }
    
    private int getPixelOffset(final int module) {
        return (this.pixelOffsets != null) ? this.pixelOffsets[module] : -1;
    }
    
    private static final int getLineEnd(final short[] records, final int line) {
        return records[line * 3 + 1];
    }
    
    private final void storeCacheEntry(final int module, final Object entry) {
        if (this.activeCacheValue >= 0 && (((this.modeFlags & 0x1) != 0x0) ? (this.planePixels[this.currentPlane][module] == null) : (this.planeImages[this.currentPlane][module] == null))) {
            final int slot = FrameSequence.cacheCursor[this.activeCacheValue];
            final short key = FrameSequence.cacheKeys[this.activeCacheValue][slot];
            final int evictedPlane = key >> 10;
            final int evictedModule = key & 0x3FF;
            if (key >= 0) {
                final FrameSequence owner = FrameSequence.cacheOwners[this.activeCacheValue][slot];
                if (owner != null) {
                    if ((this.modeFlags & 0x1) != 0x0) {
                        owner.planePixels[evictedPlane][evictedModule] = null;
                    }
                    else {
                        owner.planeImages[evictedPlane][evictedModule] = null;
                    }
                }
            }
            FrameSequence.cacheKeys[this.activeCacheValue][slot] = (short)((module & 0x3FF) + (this.currentPlane << 10));
            FrameSequence.cacheOwners[this.activeCacheValue][slot] = this;
            FrameSequence.cacheCursor[this.activeCacheValue] = (FrameSequence.cacheCursor[this.activeCacheValue] + 1) % FrameSequence.cacheSize[this.activeCacheValue];
            if ((this.modeFlags & 0x1) != 0x0) {
                if (this.planePixels[this.currentPlane][module] == null || this.planePixels[this.currentPlane][module].length != 0) {
                    this.planePixels[this.currentPlane][module] = new int[0];
                }
                System.arraycopy((int[])entry, 0, this.planePixels[this.currentPlane][module], 0, 0);
            }
            else {
                this.planeImages[this.currentPlane][module] = (ScreenFlags)entry;
            }
        }
    }
    
    private void drawString(final Graphics graphics, final String text, final int x, final int y, final int anchor, final boolean restorePlane) {
        this.drawText(graphics, text, null, x, y, anchor, restorePlane);
    }
    
    private void drawText(final Graphics graphics, final String text, final char[] chars, int x, final int y, final int anchor, final boolean restorePlane) {
        if (text != null || chars != null) {
            int penY;
            if (this.scale >= 0) {
                penY = y + (this.baseY * this.scale >> 8);
            }
            else {
                penY = y + this.baseY;
            }
            final boolean isString = text != null;
            this.measureString(text, chars);
            if ((anchor & 0x2B) != 0x0) {
                if ((anchor & 0x8) != 0x0) {
                    x -= FrameSequence.maxLineWidth;
                }
                else if ((anchor & 0x1) != 0x0) {
                    x -= FrameSequence.maxLineWidth >> 1;
                }
                if ((anchor & 0x20) != 0x0) {
                    penY -= FrameSequence.textExtent;
                }
                else if ((anchor & 0x2) != 0x0) {
                    penY -= FrameSequence.textExtent >> 1;
                }
            }
            if (restorePlane) {
                FrameSequence.savedPlane = this.currentPlane;
            }
            int index;
            if (FrameSequence.startChar >= 0) {
                index = FrameSequence.startChar;
            }
            else {
                index = 0;
            }
            int end;
            if (isString) {
                if (FrameSequence.endChar >= 0) {
                    end = FrameSequence.endChar;
                }
                else {
                    end = text.length();
                }
            }
            else if (FrameSequence.endChar >= 0) {
                end = FrameSequence.endChar;
            }
            else {
                end = chars.length;
            }
            final int limit = (FrameSequence.maxChars >= 0 && end > FrameSequence.maxChars) ? FrameSequence.maxChars : end;
            int penX = x;
            for (; index < limit; ++index) {
                char c;
                if (isString) {
                    c = text.charAt(index);
                }
                else {
                    c = chars[index];
                }
                if (c == '\\') {
                    ++index;
                    char code;
                    if (isString) {
                        code = text.charAt(index);
                    }
                    else {
                        code = chars[index];
                    }
                    if (code == '_') {
                        this.underlineMode = !this.underlineMode;
                    }
                    else if (code == '^') {
                        this.shadowMode = !this.shadowMode;
                    }
                    else {
                        this.setPlane((code & '\u00ff') - 48);
                    }
                }
                else if (c != FrameSequence.spaceMarker) {
                    int glyph;
                    if (c > ' ') {
                        glyph = this.lookupChar(c);
                    }
                    else {
                        if (c == ' ') {
                            if (this.underlineMode) {
                                final int underline = this.lookupChar(95);
                                this.drawPart(graphics, underline, penX + (this.getSpaceWidth() - this.getCharWidth(underline) >> 1), penY, 0, 0, 0);
                            }
                            penX += this.getSpaceWidth();
                            continue;
                        }
                        if (c == '\n') {
                            penY += this.getLineHeight() + this.getLineSpacing();
                            penX = x;
                            continue;
                        }
                        if (c == '\u0001') {
                            ++index;
                            char plane;
                            if (isString) {
                                plane = text.charAt(index);
                            }
                            else {
                                plane = chars[index];
                            }
                            if (plane < this.planeCount) {
                                this.setPlane(plane);
                            }
                            if (plane == '\u00ff') {
                                this.currentPlane = FrameSequence.savedPlane;
                            }
                            continue;
                        }
                        if (c != '\u0002') {
                            continue;
                        }
                        ++index;
                        if (isString) {
                            glyph = text.charAt(index);
                        }
                        else {
                            glyph = chars[index];
                        }
                    }
                    this.drawPart(graphics, glyph, penX, penY, 0, 0, 0);
                    if (this.underlineMode) {
                        final int underline = this.lookupChar(95);
                        this.drawPart(graphics, underline, penX + (this.getCharWidth(glyph) - this.getCharWidth(underline) >> 1), penY, 0, 0, 0);
                    }
                    if (this.shadowMode) {
                        ++penX;
                        this.drawPart(graphics, glyph, penX, penY, 0, 0, 0);
                    }
                    penX += this.getCharWidth(glyph) + this.getCharSpacing();
                }
            }
            if (restorePlane) {
                this.currentPlane = FrameSequence.savedPlane;
            }
        }
    }
    
    private void measureFrame(final int[] bounds, final int frame) {
        FrameSequence.boundsMinX = Integer.MAX_VALUE;
        FrameSequence.boundsMinY = Integer.MAX_VALUE;
        FrameSequence.boundsMaxX = Integer.MIN_VALUE;
        FrameSequence.boundsMaxY = Integer.MIN_VALUE;
        FrameSequence.measuring = 1;
        this.drawPart(null, frame, 0, 0, 0, 0, 0);
        FrameSequence.measuring = 0;
        bounds[0] = FrameSequence.boundsMinX;
        bounds[1] = FrameSequence.boundsMinY;
        bounds[2] = FrameSequence.boundsMaxX;
        bounds[3] = FrameSequence.boundsMaxY;
    }
    
    private static void setRenderTarget(final int[] targetPixels, int width, int height, final int blendMode) {
        if (targetPixels == null) {
            width = GameLoop.screenWidth;
            height = GameLoop.screenHeight;
        }
        FrameSequence.targetPixels = targetPixels;
        FrameSequence.targetBlendMode = blendMode;
        FrameSequence.targetWidth = width;
        FrameSequence.targetHeight = height;
        GameLoop.setClip(GameLoop.screenGraphics, 0, 0, width, height);
    }
    
    static void fillRect(final int[] pixels, final int width, int bottom, final int blendMode, final int x, final int y, final int rectWidth, final int rectHeight, final int color) {
        if (rectWidth > 0 && rectHeight > 0) {
            int left;
            if (x > 0) {
                left = x;
            }
            else {
                left = 0;
            }
            int right;
            if (x + rectWidth < width) {
                right = x + rectWidth;
            }
            else {
                right = width;
            }
            int top;
            if (y > 0) {
                top = y;
            }
            else {
                top = 0;
            }
            if (y + rectHeight < bottom) {
                bottom = y + rectHeight;
            }
            if (left <= FrameSequence.clipX) {
                left = FrameSequence.clipX;
            }
            if (right >= FrameSequence.clipX + FrameSequence.clipWidth) {
                right = FrameSequence.clipX + FrameSequence.clipWidth;
            }
            if (top <= FrameSequence.clipY) {
                top = FrameSequence.clipY;
            }
            if (bottom >= FrameSequence.clipY + FrameSequence.clipHeight) {
                bottom = FrameSequence.clipY + FrameSequence.clipHeight;
            }
            if (left <= right && top <= bottom) {
                final int alpha = color >>> 24;
                if (alpha != 0) {
                    final int spanWidth = right - left;
                    int rows = bottom - top;
                    final int skip = width - spanWidth;
                    int pos = left + top * width - 1;
                    if (alpha == 255) {
                        while (--rows >= 0) {
                            int col = spanWidth;
                            while (--col >= 0) {
                                ++pos;
                                pixels[pos] = color;
                            }
                            pos += skip;
                        }
                        return;
                    }
                    final int colorRb = color & 0xFF00FF;
                    final int colorG = color & 0xFF00;
                    if (blendMode == 0) {
                        final int inverse = 255 - alpha;
                        while (--rows >= 0) {
                            int col = spanWidth;
                            while (--col >= 0) {
                                ++pos;
                                pixels[pos] = 0xFF000000 | (((pixels[pos] & 0xFF00FF) - colorRb) * inverse >> 8) + colorRb & 0xFF00FF | (((pixels[pos] & 0xFF00) - colorG) * inverse >> 8) + colorG & 0xFF00;
                            }
                            pos += skip;
                        }
                        return;
                    }
                    final int inverse = 255 - alpha;
                    while (--rows >= 0) {
                        int col = spanWidth;
                        while (--col >= 0) {
                            ++pos;
                            final int dstAlpha = pixels[pos] >>> 24;
                            if (dstAlpha == 0) {
                                pixels[pos] = color;
                                continue;
                            }
                            if (dstAlpha == 255) {
                                pixels[pos] = 0xFF000000 | (((pixels[pos] & 0xFF00FF) - colorRb) * inverse >> 8) + colorRb & 0xFF00FF | (((pixels[pos] & 0xFF00) - colorG) * inverse >> 8) + colorG & 0xFF00;
                                continue;
                            }
                            final int outAlpha = 65025 - (255 - dstAlpha) * (255 - alpha) >> 8;
                            if (outAlpha == 0) {
                                pixels[pos] = 0;
                                continue;
                            }
                            final int weight = dstAlpha * (255 - alpha);
                            int red = (((pixels[pos] >> 16 & 0xFF) * weight >> 8) + (color >> 16 & 0xFF) * alpha) / outAlpha;
                            int green = (((pixels[pos] >> 8 & 0xFF) * weight >> 8) + (color >> 8 & 0xFF) * alpha) / outAlpha;
                            int blue = ((weight * (pixels[pos] & 0xFF) >> 8) + (color & 0xFF) * alpha) / outAlpha;
                            if (red > 255) {
                                red = 255;
                            }
                            if (green > 255) {
                                green = 255;
                            }
                            if (blue > 255) {
                                blue = 255;
                            }
                            pixels[pos] = blue | (green << 8 | (red << 16 | outAlpha << 24));
                        }
                        pos += skip;
                    }
                }
            }
        }
    }
    
    static void blitPixels(final int[] dst, final int dstWidth, int bottom, final int blendMode, final int x, final int y, final int[] src, final int srcWidth, final int srcHeight, final int drawMode, final int transform) {
        if (srcWidth > 0 && srcHeight > 0) {
            int boxWidth;
            int boxHeight;
            if ((transform & 0x4) != 0x0) {
                boxWidth = srcHeight;
                boxHeight = srcWidth;
            }
            else {
                boxWidth = srcWidth;
                boxHeight = srcHeight;
            }
            int left;
            if (x > 0) {
                left = x;
            }
            else {
                left = 0;
            }
            int right;
            if (x + boxWidth < dstWidth) {
                right = x + boxWidth;
            }
            else {
                right = dstWidth;
            }
            int top;
            if (y > 0) {
                top = y;
            }
            else {
                top = 0;
            }
            if (y + boxHeight < bottom) {
                bottom = y + boxHeight;
            }
            if (left <= FrameSequence.clipX) {
                left = FrameSequence.clipX;
            }
            if (right >= FrameSequence.clipX + FrameSequence.clipWidth) {
                right = FrameSequence.clipX + FrameSequence.clipWidth;
            }
            if (top <= FrameSequence.clipY) {
                top = FrameSequence.clipY;
            }
            if (bottom >= FrameSequence.clipY + FrameSequence.clipHeight) {
                bottom = FrameSequence.clipY + FrameSequence.clipHeight;
            }
            if (left <= right && top <= bottom) {
                int inner = right - left;
                final int spanHeight = bottom - top;
                int srcSkip = boxWidth - inner;
                final int mode = transform & 0x7;
                int outer;
                if ((mode & 0x4) != 0x0) {
                    outer = inner;
                    inner = spanHeight;
                    srcSkip = boxHeight - spanHeight;
                }
                else {
                    outer = spanHeight;
                }
                int dstPos;
                int srcPos;
                int dstSkip;
                int step;
                if (mode == 0) {
                    dstPos = top * dstWidth + left - 1;
                    srcPos = left - x + (top - y) * srcWidth - 1;
                    dstSkip = dstWidth - inner;
                    step = 1;
                }
                else if (mode == 1) {
                    srcPos = (top - y) * srcWidth + (srcWidth - (right - x)) - 1;
                    dstPos = top * dstWidth + right;
                    dstSkip = dstWidth + inner;
                    step = -1;
                }
                else if (mode == 2) {
                    dstPos = (bottom - 1) * dstWidth + left - 1;
                    srcPos = left - x + (srcHeight - (bottom - y)) * srcWidth - 1;
                    dstSkip = -(dstWidth + inner);
                    step = 1;
                }
                else if (mode == 3) {
                    srcPos = (srcHeight - (bottom - y)) * srcWidth + (srcWidth - (right - x)) - 1;
                    dstPos = (bottom - 1) * dstWidth + right;
                    dstSkip = -(dstWidth - inner);
                    step = -1;
                }
                else if (mode == 4) {
                    srcPos = (srcHeight - (right - x)) * srcWidth + (top - y) - 1;
                    dstPos = (top - 1) * dstWidth + right - 1;
                    dstSkip = -(dstWidth * inner) - 1;
                    step = dstWidth;
                }
                else if (mode == 5) {
                    srcPos = (srcHeight - (right - x)) * srcWidth + (srcWidth - (bottom - y)) - 1;
                    dstPos = bottom * dstWidth + right - 1;
                    dstSkip = dstWidth * inner - 1;
                    step = -dstWidth;
                }
                else if (mode == 6) {
                    dstPos = (top - 1) * dstWidth + left;
                    srcPos = (left - x) * srcWidth + (top - y) - 1;
                    dstSkip = -(dstWidth * inner) + 1;
                    step = dstWidth;
                }
                else if (mode == 7) {
                    dstPos = bottom * dstWidth + left;
                    srcPos = (left - x) * srcWidth + (srcWidth - (bottom - y)) - 1;
                    dstSkip = dstWidth * inner + 1;
                    step = -dstWidth;
                }
                else {
                    srcPos = 0;
                    dstPos = 0;
                    step = 0;
                    dstSkip = 0;
                }
                if (drawMode == 0) {
                    while (--outer >= 0) {
                        int col = inner;
                        while (--col >= 0) {
                            dstPos += step;
                            ++srcPos;
                            dst[dstPos] = src[srcPos];
                        }
                        dstPos += dstSkip;
                        srcPos += srcSkip;
                    }
                }
                else if (drawMode == 1) {
                    while (--outer >= 0) {
                        int col = inner;
                        while (--col >= 0) {
                            dstPos += step;
                            ++srcPos;
                            if ((src[srcPos] & 0xFF000000) != 0x0) {
                                dst[dstPos] = src[srcPos];
                            }
                        }
                        dstPos += dstSkip;
                        srcPos += srcSkip;
                    }
                }
                else if (blendMode == 0) {
                    while (--outer >= 0) {
                        int col = inner;
                        while (--col >= 0) {
                            dstPos += step;
                            ++srcPos;
                            final int srcAlpha = src[srcPos] >>> 24;
                            if (srcAlpha == 255) {
                                dst[dstPos] = src[srcPos];
                                continue;
                            }
                            if (srcAlpha != 0) {
                                final int dstRb = dst[dstPos] & 0xFF00FF;
                                final int blendedRb = dstRb + (((src[srcPos] & 0xFF00FF) - dstRb) * srcAlpha >> 8) & 0xFF00FF | 0xFF000000;
                                final int dstG = dst[dstPos] & 0xFF00;
                                dst[dstPos] = (srcAlpha * ((src[srcPos] & 0xFF00) - dstG) >> 8) + dstG & 0xFF00 | blendedRb;
                            }
                        }
                        dstPos += dstSkip;
                        srcPos += srcSkip;
                    }
                }
                else if (drawMode != 3) {
                    while (--outer >= 0) {
                        int col = inner;
                        while (--col >= 0) {
                            dstPos += step;
                            ++srcPos;
                            final int dstAlpha = dst[dstPos] >>> 24;
                            final int srcAlpha = src[srcPos] >>> 24;
                            if (dstAlpha != 0 && srcAlpha != 255) {
                                if (srcAlpha != 0) {
                                    if (dstAlpha == 255) {
                                        final int dstRb = dst[dstPos] & 0xFF00FF;
                                        final int blendedRb = dstRb + (((src[srcPos] & 0xFF00FF) - dstRb) * srcAlpha >> 8) & 0xFF00FF | 0xFF000000;
                                        final int dstG = dst[dstPos] & 0xFF00;
                                        dst[dstPos] = blendedRb | dstG + (((src[srcPos] & 0xFF00) - dstG) * srcAlpha >> 8) & 0xFF00;
                                        continue;
                                    }
                                    final int outAlpha = 65025 - (255 - dstAlpha) * (255 - srcAlpha) >> 8;
                                    if (outAlpha == 0) {
                                        dst[dstPos] = 0;
                                        continue;
                                    }
                                    final int weight = dstAlpha * (255 - srcAlpha);
                                    int red = (((dst[dstPos] >> 16 & 0xFF) * weight >> 8) + (src[srcPos] >> 16 & 0xFF) * srcAlpha) / outAlpha;
                                    int green = (((dst[dstPos] >> 8 & 0xFF) * weight >> 8) + (src[srcPos] >> 8 & 0xFF) * srcAlpha) / outAlpha;
                                    int blue = ((weight * (dst[dstPos] & 0xFF) >> 8) + srcAlpha * (src[srcPos] & 0xFF)) / outAlpha;
                                    if (red > 255) {
                                        red = 255;
                                    }
                                    if (green > 255) {
                                        green = 255;
                                    }
                                    if (blue > 255) {
                                        blue = 255;
                                    }
                                    dst[dstPos] = blue | (green << 8 | (red << 16 | outAlpha << 24));
                                }
                                continue;
                            }
                            dst[dstPos] = src[srcPos];
                        }
                        dstPos += dstSkip;
                        srcPos += srcSkip;
                    }
                }
                else {
                    while (--outer >= 0) {
                        int col = inner;
                        while (--col >= 0) {
                            dstPos += step;
                            ++srcPos;
                            if (src[srcPos] != -1) {
                                dst[dstPos] = src[srcPos];
                            }
                        }
                        dstPos += dstSkip;
                        srcPos += srcSkip;
                    }
                }
            }
        }
    }
    
    static void copyPixels(final int[] src, final int srcWidth, int bottom, final int[] dst, final int blendMode, final int dstStride, final int x, final int y, final int width, final int height) {
        int left;
        if (x > 0) {
            left = x;
        }
        else {
            left = 0;
        }
        int right;
        if (x + width < srcWidth) {
            right = x + width;
        }
        else {
            right = srcWidth;
        }
        int top;
        if (y > 0) {
            top = y;
        }
        else {
            top = 0;
        }
        if (y + height < bottom) {
            bottom = y + height;
        }
        if (left <= right && top <= bottom) {
            int srcPos = x + width - (right - left) + (y + height - (bottom - top)) * srcWidth - 1;
            final int spanWidth = right - left;
            int dstPos = width - (right - left) + (height - (bottom - top)) * dstStride - 1;
            int rows = bottom - top;
            while (--rows >= 0) {
                int col = spanWidth;
                while (--col >= 0) {
                    ++dstPos;
                    ++srcPos;
                    dst[dstPos] = src[srcPos];
                }
                dstPos = dstStride - spanWidth + dstPos;
                srcPos += srcWidth - spanWidth;
            }
        }
    }
    
    private boolean drawPixelsOrImage(final Graphics graphics, final int frame, final int[] pixels, final ScreenFlags screenFlags, final int x, final int y, final int width, final int height, final int transform) {
        int[] result;
        if (pixels != null && screenFlags == null) {
            result = GameLoop.applyEffects(graphics, pixels, x, y, width, height, transform, this.hasTransparency, this.hasAlpha, true);
        }
        else {
            if (screenFlags == null || pixels != null) {
                return false;
            }
            final int[] scratchBuffer = scratchBuffer(null);
            GameLoop.getRgb(screenFlags, scratchBuffer, 0, width, 0, 0, width, height);
            result = GameLoop.applyEffects(graphics, scratchBuffer, x, y, width, height, transform, this.hasTransparency, this.hasAlpha, true);
        }
        if (result != null) {
            GameLoop.drawRgb(graphics, result, 0, GameLoop.effectScanWidth, x, y, GameLoop.effectScanWidth, GameLoop.effectScanHeight, GameLoop.effectHasAlpha, true, 0);
        }
        return true;
    }
    
    static int[] scratchBuffer(final int[] inUse) {
        int[] buffer;
        if (inUse != null && inUse == FrameSequence.scratchPixels) {
            if (inUse != null && inUse == FrameSequence.scratchPixels2) {
                buffer = null;
            }
            else {
                if (FrameSequence.scratchPixels2 == null) {
                    FrameSequence.scratchPixels2 = new int[192000];
                }
                buffer = FrameSequence.scratchPixels2;
            }
        }
        else {
            if (FrameSequence.scratchPixels == null) {
                FrameSequence.scratchPixels = new int[192000];
            }
            buffer = FrameSequence.scratchPixels;
        }
        return buffer;
    }
    
    static final int[] allocScratch(final int[] source, final int width, final int height) {
        final int[] scratchBuffer = scratchBuffer(null);
        return (scratchBuffer == source) ? new int[width * height] : scratchBuffer;
    }
    
    private int getCharSpacing() {
        return (this.scale >= 0) ? (this.scale * 0 >> 8) : 0;
    }
    
    private int lookupChar(final int code) {
        short glyph = 0;
        if (this.charMapRows != null) {
            final int row = code % this.charMapSize;
            if (this.charMapRows[row][0] == code) {
                glyph = this.charMapRows[row][1];
            }
            else {
                int index = 2;
                final int length = this.charMapRows[row].length;
                for (; index < length && this.charMapRows[row][index] != code; index += 2) {}
                if (index >= length) {
                    glyph = 1;
                }
                else {
                    glyph = this.charMapRows[row][index + 1];
                }
            }
        }
        return glyph;
    }
    
    private void ensureCacheSlot(final int plane) {
        if ((this.modeFlags & 0x1) != 0x0) {
            if (this.planePixels == null) {
                this.planePixels = new int[this.planeCount][][];
            }
            if (this.planePixels[plane] == null) {
                this.planePixels[plane] = new int[this.partCount][];
            }
        }
        else {
            if (this.planeImages == null) {
                this.planeImages = new ScreenFlags[this.planeCount][];
            }
            if (this.planeImages[plane] == null) {
                this.planeImages[plane] = new ScreenFlags[this.partCount];
            }
        }
    }
    
    private int[] getCachedPixels(final int frame) {
        final int currentPlane = this.currentPlane;
        return (this.cachedPixels != null && this.cachedPixels[currentPlane] != null) ? this.cachedPixels[currentPlane][frame] : null;
    }
    
    private int[] decodePixels(final int module) {
        final boolean hasData = this.pixelOffsets != null && this.pixelStream != null;
        if (hasData) {
            byte paletteIndex;
            if (this.partPaletteIndex == null) {
                paletteIndex = 0;
            }
            else {
                paletteIndex = this.partPaletteIndex[module];
            }
            final byte[] stream = this.pixelStream;
            int pos = this.getPixelOffset(module);
            final int width = this.partWidths[module] & 0xFFFF;
            final int height = this.partHeights[module] & 0xFFFF;
            int out = 0;
            int count = width * height;
            if (FrameSequence.scratchPixels == null) {
                FrameSequence.scratchPixels = new int[192000];
            }
            final int[] palette = (int[])this.getPalette(paletteIndex, this.currentPlane);
            boolean decoded;
            if (palette == null) {
                decoded = false;
            }
            else {
                if (this.compression == 512) {
                    int bytes = ((count & 0x7) == 0 ? 0 : 8) + count >> 3;
                    while (--bytes >= 0) {
                        final byte bits = stream[pos++];
                        FrameSequence.scratchPixels[out++] = palette[bits >> 7 & 0x1];
                        FrameSequence.scratchPixels[out++] = palette[bits >> 6 & 0x1];
                        FrameSequence.scratchPixels[out++] = palette[bits >> 5 & 0x1];
                        FrameSequence.scratchPixels[out++] = palette[bits >> 4 & 0x1];
                        FrameSequence.scratchPixels[out++] = palette[bits >> 3 & 0x1];
                        FrameSequence.scratchPixels[out++] = palette[bits >> 2 & 0x1];
                        FrameSequence.scratchPixels[out++] = palette[bits >> 1 & 0x1];
                        FrameSequence.scratchPixels[out++] = palette[bits & 0x1];
                    }
                }
                else if (this.compression == 22018) {
                    while (--count >= 0) {
                        FrameSequence.scratchPixels[out] = palette[stream[pos] & 0xFF];
                        ++out;
                        ++pos;
                    }
                }
                else if (this.compression == -23198) {
                    while (--count >= 0) {
                        final int alpha = (stream[pos++] & 0xFF) << 24;
                        FrameSequence.scratchPixels[out] = palette[stream[pos++] & 0xFF] & 0xFFFFFF | alpha;
                        ++out;
                    }
                }
                else if (this.compression == -22976) {
                    // color runs, followed by an alpha channel pass
                    while (out < count) {
                        final int value = stream[pos++] & 0xFF;
                        final int color = palette[this.paletteMask[paletteIndex] & value];
                        int run = value >> this.paletteBits[paletteIndex];
                        while (run >= 0) {
                            FrameSequence.scratchPixels[out] = color;
                            ++out;
                            --run;
                        }
                    }
                    int index = 0;
                    while (index < count) {
                        final int value = stream[pos++] & 0xFF;
                        if (value == 254) {
                            int run = stream[pos++] & 0xFF;
                            final int alpha = stream[pos++] & 0xFF;
                            while (run > 0) {
                                FrameSequence.scratchPixels[index] = (alpha << 24 | (FrameSequence.scratchPixels[index] & 0xFFFFFF));
                                ++index;
                                --run;
                            }
                        }
                        else {
                            FrameSequence.scratchPixels[index] = (value << 24 | (FrameSequence.scratchPixels[index] & 0xFFFFFF));
                            ++index;
                        }
                    }
                }
                else if (this.compression == -23978) {
                    // run-length coded indices, followed by an alpha channel pass
                    while (out < count) {
                        int value = stream[pos++] & 0xFF;
                        if (value > 127) {
                            value -= 128;
                            while (value > 0) {
                                FrameSequence.scratchPixels[out] = palette[stream[pos] & 0xFF];
                                ++out;
                                ++pos;
                                --value;
                            }
                        }
                        else {
                            final int color = palette[stream[pos++] & 0xFF];
                            while (value > 0) {
                                FrameSequence.scratchPixels[out] = color;
                                ++out;
                                --value;
                            }
                        }
                    }
                    int index = 0;
                    while (index < count) {
                        final int value = stream[pos++] & 0xFF;
                        if (value == 254) {
                            int run = stream[pos++] & 0xFF;
                            final int alpha = stream[pos++] & 0xFF;
                            while (run > 0) {
                                FrameSequence.scratchPixels[index] = (alpha << 24 | (FrameSequence.scratchPixels[index] & 0xFFFFFF));
                                ++index;
                                --run;
                            }
                        }
                        else {
                            FrameSequence.scratchPixels[index] = (value << 24 | (FrameSequence.scratchPixels[index] & 0xFFFFFF));
                            ++index;
                        }
                    }
                }
                decoded = true;
            }
            if (decoded) {
                return FrameSequence.scratchPixels;
            }
        }
        return null;
    }
    
    private final int getCharWidth(final int glyph) {
        return (this.scale >= 0) ? (this.getPartDx(glyph, 0) * this.scale >> 8) : this.getPartDx(glyph, 0);
    }
    
    private static final int getLineWidth(final short[] records, final int line) {
        return records[line * 3 + 2];
    }
    
    static void drawRectOutline(final int[] pixels, final int width, final int height, final int blendMode, final int x, final int y, final int rectWidth, final int rectHeight, final int color) {
        drawLine(pixels, width, height, blendMode, x, y, x + rectWidth, y, color);
        drawLine(pixels, width, height, blendMode, x, y, x, y + rectHeight, color);
        drawLine(pixels, width, height, blendMode, x + rectWidth, y, x + rectWidth, y + rectHeight, color);
        drawLine(pixels, width, height, blendMode, x, y + rectHeight, x + rectWidth, y + rectHeight, color);
    }
    
    static final int[] rotateBuffer(int[] pixels, final int width, int height, final int transform) {
        int srcStart = 0;
        if ((transform & 0x7) != 0x0) {
            final int[] rotated = allocScratch(pixels, width, height);
            switch (transform & 0x7) {
                case 1: {
                    int dstPos = width * height;
                    int srcPos = (height - 1) * width;
                    while (--height >= 0) {
                        int col = width;
                        while (--col >= 0) {
                            rotated[--dstPos] = pixels[srcPos];
                            ++srcPos;
                        }
                        srcPos -= width << 1;
                    }
                    break;
                }
                case 2: {
                    int dstPos = (height - 1) * width;
                    while (--height >= 0) {
                        System.arraycopy(pixels, srcStart, rotated, dstPos, width);
                        dstPos -= width;
                        srcStart += width;
                    }
                    break;
                }
                case 3: {
                    int srcPos = width * height - 1;
                    int dstPos = 0;
                    while (srcPos >= 0) {
                        rotated[dstPos] = pixels[srcPos];
                        --srcPos;
                        ++dstPos;
                    }
                    break;
                }
                case 4: {
                    int dstPos = width * height;
                    int row = height;
                    while (--row >= 0) {
                        int col = width;
                        int srcPos = row;
                        while (--col >= 0) {
                            rotated[--dstPos] = pixels[srcPos];
                            srcPos += height;
                        }
                    }
                    break;
                }
                case 5: {
                    int dstPos = width * height;
                    int row = height;
                    while (--row >= 0) {
                        int srcPos = height - 1 - row;
                        int col = width;
                        while (--col >= 0) {
                            rotated[--dstPos] = pixels[srcPos];
                            srcPos += height;
                        }
                    }
                    break;
                }
                case 6: {
                    int dstPos = width * height;
                    int srcPos = dstPos - 1;
                    int row = height;
                    while (--row >= 0) {
                        final int nextStart = srcPos - 1;
                        int col = width;
                        while (--col >= 0) {
                            rotated[--dstPos] = pixels[srcPos];
                            srcPos -= height;
                        }
                        srcPos = nextStart;
                    }
                    break;
                }
                case 7: {
                    int dstPos = width * height;
                    int srcPos = dstPos - height;
                    int row = height;
                    while (--row >= 0) {
                        final int nextStart = srcPos + 1;
                        int col = width;
                        while (--col >= 0) {
                            rotated[--dstPos] = pixels[srcPos];
                            srcPos -= height;
                        }
                        srcPos = nextStart;
                    }
                    break;
                }
                default:
                    break;
            }
            pixels = rotated;
        }
        return pixels;
    }
    
    static void drawLine(final int[] pixels, final int width, final int height, final int blendMode, final int x0, final int y0, final int x1, final int y1, final int color) {
        final int alpha = color >>> 24;
        if (alpha != 0) {
            int minX;
            if (FrameSequence.clipX > 0) {
                minX = FrameSequence.clipX;
            }
            else {
                minX = 0;
            }
            final int right = (FrameSequence.clipX + FrameSequence.clipWidth < width) ? (FrameSequence.clipX + FrameSequence.clipWidth) : width;
            int minY;
            if (FrameSequence.clipY > 0) {
                minY = FrameSequence.clipY;
            }
            else {
                minY = 0;
            }
            final int bottom = (FrameSequence.clipY + FrameSequence.clipHeight < height) ? (FrameSequence.clipY + FrameSequence.clipHeight) : height;
            final int maxX = right - 1;
            final int maxY = bottom - 1;
            if (((x0 > x1) ? x0 : x1) >= minX && ((x0 < x1) ? x0 : x1) <= maxX && ((y0 > y1) ? y0 : y1) >= minY && ((y0 < y1) ? y0 : y1) <= maxY) {
                final int dx = x1 - x0;
                final int dy = y1 - y0;
                // the major axis is the one along which the line is longer
                int steep;
                int minorMin;
                int minorMax;
                int minorOther;
                int minor;
                int majorHigh;
                int majorLow;
                int major;
                int majorMax;
                if (((dy < 0) ? -dy : dy) > ((dx < 0) ? -dx : dx)) {
                    steep = 1;
                    minorMin = minX;
                    minorMax = maxX;
                    minorOther = x0;
                    minor = x1;
                    majorHigh = y0;
                    majorLow = y1;
                    major = minY;
                    majorMax = maxY;
                }
                else {
                    steep = 0;
                    minorMin = minY;
                    major = minX;
                    minorMax = maxY;
                    minor = y1;
                    majorLow = x1;
                    minorOther = y0;
                    majorMax = maxX;
                    majorHigh = x0;
                }
                int minorTarget;
                if (majorHigh > majorLow) {
                    minorTarget = minorOther;
                }
                else {
                    minorTarget = minor;
                    minor = minorOther;
                    final int swap = majorLow;
                    majorLow = majorHigh;
                    majorHigh = swap;
                }
                final int majorLength = majorHigh - majorLow;
                int minorLength;
                if (minorTarget - minor < 0) {
                    minorLength = -(minorTarget - minor);
                }
                else {
                    minorLength = minorTarget - minor;
                }
                int error = majorLength / 2;
                int minorDir;
                if (minor < minorTarget) {
                    minorDir = 1;
                }
                else {
                    minorDir = -1;
                }
                if (majorLow < major) {
                    for (; majorLow < major; ++majorLow) {
                        error -= minorLength;
                        if (error < 0) {
                            minor += minorDir;
                            error += majorLength;
                        }
                    }
                }
                else {
                    major = majorLow;
                }
                while (minor < minorMin || minor > minorMax) {
                    ++major;
                    error -= minorLength;
                    if (error < 0) {
                        minor += minorDir;
                        error += majorLength;
                    }
                }
                int count = ((majorHigh < majorMax) ? majorHigh : majorMax) - (major - 1);
                int majorStep;
                int minorStep;
                int pos;
                if (steep != 0) {
                    pos = major * width + minor;
                    majorStep = width;
                    minorStep = minorDir;
                }
                else {
                    pos = minor * width + major;
                    if (minorDir > 0) {
                        majorStep = 1;
                        minorStep = width;
                    }
                    else {
                        minorStep = -width;
                        majorStep = 1;
                    }
                }
                if (alpha == 255) {
                    while (--count >= 0) {
                        pixels[pos] = color;
                        pos += majorStep;
                        error -= minorLength;
                        if (error < 0) {
                            minor += minorDir;
                            pos += minorStep;
                            error += majorLength;
                            if (minor < minorMin || minor > minorMax) {
                                return;
                            }
                        }
                    }
                    return;
                }
                if (blendMode == 0) {
                    while (--count >= 0) {
                        final int dstRb = pixels[pos] & 0xFF00FF;
                        final int dstG = pixels[pos] & 0xFF00;
                        pixels[pos] = dstRb + (((0xFF00FF & color) - dstRb) * alpha >> 8) & 0xFF00FF | 0xFF000000 | dstG + (((0xFF00 & color) - dstG) * alpha >> 8) & 0xFF00;
                        pos += majorStep;
                        error -= minorLength;
                        if (error < 0) {
                            minor += minorDir;
                            pos += minorStep;
                            error += majorLength;
                            if (minor < minorMin || minor > minorMax) {
                                return;
                            }
                        }
                    }
                    return;
                }
                while (--count >= 0) {
                    final int dstAlpha = pixels[pos] >>> 24;
                    if (dstAlpha == 0) {
                        pixels[pos] = color;
                    }
                    else if (dstAlpha == 255) {
                        final int dstRb = pixels[pos] & 0xFF00FF;
                        final int dstG = pixels[pos] & 0xFF00;
                        pixels[pos] = dstRb + (((0xFF00FF & color) - dstRb) * alpha >> 8) & 0xFF00FF | 0xFF000000 | dstG + (((0xFF00 & color) - dstG) * alpha >> 8) & 0xFF00;
                    }
                    else {
                        final int outAlpha = 65025 - (255 - dstAlpha) * (255 - alpha) >> 8;
                        if (outAlpha == 0) {
                            pixels[pos] = 0;
                        }
                        else {
                            final int weight = dstAlpha * (255 - alpha);
                            int red = (((pixels[pos] >> 16 & 0xFF) * weight >> 8) + (color >> 16 & 0xFF) * alpha) / outAlpha;
                            int green = (((pixels[pos] >> 8 & 0xFF) * weight >> 8) + (color >> 8 & 0xFF) * alpha) / outAlpha;
                            int blue = ((weight * (pixels[pos] & 0xFF) >> 8) + (color & 0xFF) * alpha) / outAlpha;
                            if (red > 255) {
                                red = 255;
                            }
                            if (green > 255) {
                                green = 255;
                            }
                            if (blue > 255) {
                                blue = 255;
                            }
                            pixels[pos] = blue | (green << 8 | (red << 16 | outAlpha << 24));
                        }
                    }
                    pos += majorStep;
                    error -= minorLength;
                    if (error < 0) {
                        minor += minorDir;
                        pos += minorStep;
                        error += majorLength;
                        if (minor < minorMin || minor > minorMax) {
                            return;
                        }
                    }
                }
            }
        }
    }
    
    static void initCacheSlot(final int cache, final int size) {
        FrameSequence.cacheSize[cache] = size;
        FrameSequence.cacheKeys[cache] = new short[size];
        FrameSequence.cacheOwners[cache] = new FrameSequence[size];
        for (int i = 0; i < FrameSequence.cacheKeys[cache].length; ++i) {
            FrameSequence.cacheKeys[cache][i] = -1;
        }
    }
    
    private int getPartCountFor(final int frame) {
        return this.framePartCounts[frame] & 0xFF;
    }
    
    private static boolean isOnScreen(final Graphics graphics, final int x, final int y, int width, int height) {
        boolean visible = true;
        final int clipLeft = GameLoop.getClipX(graphics);
        final int clipTop = GameLoop.getClipY(graphics);
        final int clipW = GameLoop.getClipWidth(graphics);
        final int clipH = GameLoop.getClipHeight(graphics);
        if ((GameLoop.effectFlags & 0x2000) != 0x0) {
            final int scaleX = GameLoop.getScaleX();
            final int scaleY = GameLoop.getScaleY();
            width = scaleX * width / 100;
            height = height * scaleY / 100;
        }
        else if ((GameLoop.effectFlags & 0x8000) != 0x0) {
            return visible;
        }
        if (x + width < clipLeft || y + height < clipTop || x >= clipLeft + clipW || y >= clipTop + clipH) {
            visible = false;
        }
        return visible;
    }
    
    private int getPartX(final int index) {
        return ((this.flags & 0x40000) != 0x0) ? this.partXsWide[index] : this.partXs[index];
    }
    
    static void initCache(final int count) {
        FrameSequence.cacheKeys = new short[count][];
        FrameSequence.cacheOwners = new FrameSequence[count][];
        FrameSequence.cacheCursor = new int[count];
        FrameSequence.cacheSize = new int[count];
    }
    
    private int getPartSlot(final int frame, final int index) {
        return this.partSlots[this.partOffsets[frame] + index];
    }
    
    static void clearCacheSlot(final int cache) {
        FrameSequence.cacheKeys[cache] = null;
        FrameSequence.cacheOwners[cache] = null;
        FrameSequence.cacheCursor[cache] = 0;
        FrameSequence.cacheSize[cache] = 0;
    }
    
    private int getPartY(final int index) {
        return ((this.flags & 0x40000) != 0x0) ? this.partYsWide[index] : this.partYs[index];
    }
    
    private int getSpaceWidth() {
        return (this.scale >= 0) ? (this.spaceWidth * this.scale >> 8) : this.spaceWidth;
    }
    
    private int getPartFlags(final int frame, final int index) {
        return this.partFlags[this.partOffsets[frame] + index] & 0xFF;
    }
    
    private int getPartDx(final int frame, final int index) {
        return this.partDxs[this.partOffsets[frame] + index];
    }
    
    final void copyPlane(final int from, final int to) {
        System.arraycopy(this.planes[0][from], 0, this.planes[0][to], 0, this.planes[0][from].length);
    }
    
    final void fadePlane(final int plane) {
        this.blendPlanes(plane, this.planeCount - 1);
    }
    
    final int getAnimFrameCount(final int anim) {
        return this.animFrameCounts[anim] & 0xFF;
    }
    
    final boolean hasPlanePixels(final int plane) {
        return plane >= 0 && this.planePixels != null && plane < this.planePixels.length && this.planePixels[plane] != null;
    }
    
    final boolean hasPlaneImage(final int plane) {
        return plane >= 0 && this.planeImages != null && plane < this.planeImages.length && this.planeImages[plane] != null;
    }
    
    final int getFrameWidth(final int frame) {
        return ((this.flags & 0x400) == 0x0 && (this.modeFlags & 0x4) == 0x0) ? (this.frameBounds[(frame << 2) + 2] & 0xFF) : (this.frameBoundsShort[(frame << 2) + 2] & 0xFFFF);
    }
    
    final int getFrameHeight(final int frame) {
        return ((this.flags & 0x400) == 0x0 && (this.modeFlags & 0x4) == 0x0) ? (this.frameBounds[(frame << 2) + 3] & 0xFF) : (this.frameBoundsShort[(frame << 2) + 3] & 0xFFFF);
    }
    
    final void setModuleMap(final int currentMap) {
        this.currentMap = currentMap;
    }
    
    final void readPartMetrics(final int anim, final int frame, final int rect, final int[] out, final int transform) {
        final int index = this.animFrameStarts[anim] + frame;
        int frameId;
        if ((this.flags & 0x200000) != 0x0) {
            frameId = this.partIdsWide[index];
        }
        else {
            frameId = (this.partIds[index] & 0xFF);
        }
        if ((this.flags & 0x200000) == 0x0) {
            frameId |= (this.partAttributes[index] & 0xC0) << 2;
        }
        final int mirror = (this.partAttributes[index] & 0xF) ^ transform;
        if (this.frameRectStarts != null && out != null) {
            final short first = this.frameRectStarts[frameId];
            ++frameId;
            final int rectCount = this.frameRectStarts[frameId] - first;
            if (rectCount > 0 && rect < rectCount) {
                final int rectIndex = first + rect << 2;
                if ((this.flags & 0x400) != 0x0) {
                    if (this.collisionRectsWide != null) {
                        out[0] = this.collisionRectsWide[rectIndex];
                        out[1] = this.collisionRectsWide[rectIndex + 1];
                        out[2] = (this.collisionRectsWide[rectIndex + 2] & 0xFFFF);
                        out[3] = (this.collisionRectsWide[rectIndex + 3] & 0xFFFF);
                    }
                }
                else if (this.collisionRects != null) {
                    out[0] = this.collisionRects[rectIndex];
                    out[1] = this.collisionRects[rectIndex + 1];
                    out[2] = (this.collisionRects[rectIndex + 2] & 0xFF);
                    out[3] = (this.collisionRects[rectIndex + 3] & 0xFF);
                }
                if ((mirror & 0x1) != 0x0) {
                    out[0] = -out[0] - out[2];
                }
                if ((mirror & 0x2) != 0x0) {
                    out[1] = -out[1] - out[3];
                }
            }
            else {
                out[0] = 0;
                out[1] = 0;
                out[2] = 0;
                out[3] = 0;
            }
        }
    }
    
    final void loadModuleMap(final int map, final byte[] remap) {
        if (this.moduleMaps[map] == null) {
            this.moduleMaps[map] = new short[this.partCount];
            for (int i = 0; i < this.partCount; ++i) {
                this.moduleMaps[map][i] = (short)i;
            }
        }
        if (remap != null) {
            int pos = 0;
            while (pos < remap.length) {
                final int from = (remap[pos++] & 0xFF) + ((remap[pos++] & 0xFF) << 8);
                this.moduleMaps[map][from] = (short)((remap[pos++] & 0xFF) + ((remap[pos++] & 0xFF) << 8));
            }
        }
    }
    
    final void drawFrameCentered(final Graphics graphics, final int x, final int y) {
        if ((this.flags & 0x400) == 0x0 && (this.modeFlags & 0x4) == 0x0) {
            FrameSequence.frameTempBounds[0] = this.frameBounds[0];
            FrameSequence.frameTempBounds[1] = this.frameBounds[1];
            FrameSequence.frameTempBounds[2] = (this.frameBounds[2] & 0xFF) + FrameSequence.frameTempBounds[0];
            FrameSequence.frameTempBounds[3] = (this.frameBounds[3] & 0xFF) + FrameSequence.frameTempBounds[1];
        }
        else {
            FrameSequence.frameTempBounds[0] = this.frameBoundsShort[0];
            FrameSequence.frameTempBounds[1] = this.frameBoundsShort[1];
            FrameSequence.frameTempBounds[2] = (this.frameBoundsShort[2] & 0xFFFF) + FrameSequence.frameTempBounds[0];
            FrameSequence.frameTempBounds[3] = (this.frameBoundsShort[3] & 0xFFFF) + FrameSequence.frameTempBounds[1];
        }
        this.drawPart(graphics, 0, x - (FrameSequence.frameTempBounds[0] + (FrameSequence.frameTempBounds[2] - FrameSequence.frameTempBounds[0] >> 1)), y - (FrameSequence.frameTempBounds[1] + (FrameSequence.frameTempBounds[3] - FrameSequence.frameTempBounds[1] >> 1)), 0, 0, 0);
    }
    
    final void drawNumber(final Graphics graphics, int value, final int x, final int y) {
        char[] charBuffer = FrameSequence.charBuffer;
        if (charBuffer == null) {
            charBuffer = new char[33];
            FrameSequence.charBuffer = charBuffer;
        }
        final int length = charBuffer.length;
        int pos = length - 1;
        final boolean negative = value < 0;
        if (!negative) {
            value = -value;
        }
        while (value <= -10) {
            charBuffer[pos] = (char)(48 - value % 10);
            value /= 10;
            --pos;
        }
        charBuffer[pos] = (char)(48 - value);
        while (length - pos < 2) {
            charBuffer[--pos] = '0';
        }
        if (negative) {
            charBuffer[--pos] = '-';
        }
        final int startChar = FrameSequence.startChar;
        final int endChar = FrameSequence.endChar;
        FrameSequence.startChar = pos;
        FrameSequence.endChar = 33;
        this.drawText(graphics, null, FrameSequence.charBuffer, x, y, 6, true);
        FrameSequence.startChar = startChar;
        FrameSequence.endChar = endChar;
    }
    
    final void drawSprite(final Graphics graphics, final int frame, final int x, final int y, final int transform, final int effectAmount) {
        GameLoop.enableEffect(13);
        GameLoop.setEffectAmount(effectAmount);
        this.drawPart(graphics, frame, x, y, transform, 0, 0);
        GameLoop.disableEffect(13);
    }
    
    final void drawPart(final Graphics graphics, final int frame, final int x, final int y, final int transform, final int childFlags, final int childParam) {
        int partTotal;
        if (FrameSequence.measuring == 0) {
            final int plane = this.currentPlane;
            final int mapSlot = this.currentMap + 1;
            if ((this.cachedImages != null && this.cachedImages[plane] != null && this.cachedImages[plane][mapSlot][frame] != null) || (this.cachedPixels != null && this.cachedPixels[plane] != null && this.cachedPixels[plane][frame] != null)) {
                final int frameWidth = this.getFrameWidth(frame);
                final int frameHeight = this.getFrameHeight(frame);
                final int frameX = this.getFrameX(frame);
                final int frameY = this.getFrameY(frame);
                int flippedX;
                int flippedY;
                if ((transform & 0x4) == 0x0) {
                    flippedX = frameX;
                    flippedY = frameY;
                }
                else {
                    flippedX = frameY;
                    flippedY = frameX;
                }
                if ((transform & 0x1) != 0x0) {
                    flippedX = -flippedX - frameWidth;
                }
                if ((transform & 0x2) != 0x0) {
                    flippedY = -flippedY - frameHeight;
                }
                int offsetX;
                int offsetY;
                if ((transform & 0x4) != 0x0) {
                    offsetX = -flippedY - frameHeight;
                    offsetY = flippedX;
                }
                else {
                    offsetX = flippedX;
                    offsetY = flippedY;
                }
                int drawX = x + offsetX;
                int drawY = y + offsetY;
                if ((GameLoop.effectFlags & 0x2000) != 0x0) {
                    final int scaleX = GameLoop.getScaleX();
                    final int scaleY = GameLoop.getScaleY();
                    offsetX -= scaleX * offsetX / 100;
                    offsetY -= scaleY * offsetY / 100;
                    drawX -= offsetX;
                    drawY -= offsetY;
                }
                if ((GameLoop.effectFlags & 0x8000) != 0x0) {
                    drawX -= offsetX;
                    drawY -= offsetY;
                }
                int drawn;
                if ((FrameSequence.targetPixels != null || graphics != null) && !isOnScreen(graphics, drawX, drawY, frameWidth, frameHeight)) {
                    drawn = 1;
                }
                else if ((this.modeFlags & 0x1) != 0x0) {
                    final int[] pixels = this.getCachedPixels(frame);
                    if (pixels != null) {
                        if ((GameLoop.effectFlags & 0x3F7E0) == 0x0 || !this.drawPixelsOrImage(graphics, frame, pixels, null, drawX, drawY, frameWidth, frameHeight, transform)) {
                            GameLoop.drawRgb(graphics, pixels, 0, frameWidth, drawX, drawY, frameWidth, frameHeight, true, true, transform);
                        }
                        drawn = 1;
                    }
                    else {
                        final ScreenFlags planeImage = this.getPlaneImage(frame, this.currentPlane);
                        if (planeImage == null) {
                            drawn = 0;
                        }
                        else if ((GameLoop.effectFlags & 0x3F7E0) == 0x0 || !this.drawPixelsOrImage(graphics, frame, null, planeImage, drawX, drawY, frameWidth, frameHeight, transform)) {
                            if (transform != 0) {
                                graphics.drawImageRegion(planeImage, 0, 0, frameWidth, frameHeight, FrameSequence.regionTransforms[transform & 0x7], drawX, drawY, 0);
                                drawn = 1;
                            }
                            else {
                                graphics.drawImage(planeImage, drawX, drawY, 0);
                                drawn = 1;
                            }
                        }
                        else {
                            drawn = 1;
                        }
                    }
                }
                else {
                    final ScreenFlags planeImage = this.getPlaneImage(frame, this.currentPlane);
                    if (planeImage != null) {
                        if ((GameLoop.effectFlags & 0x3F7E0) == 0x0 || !this.drawPixelsOrImage(graphics, frame, null, planeImage, drawX, drawY, frameWidth, frameHeight, transform)) {
                            if (transform == 0) {
                                graphics.drawImage(planeImage, drawX, drawY, 0);
                            }
                            else {
                                graphics.drawImageRegion(planeImage, 0, 0, frameWidth, frameHeight, FrameSequence.regionTransforms[transform & 0x7], drawX, drawY, 0);
                            }
                        }
                        drawn = 1;
                    }
                    else {
                        final int[] pixels = this.getCachedPixels(frame);
                        if (pixels == null) {
                            drawn = 0;
                        }
                        else {
                            if ((GameLoop.effectFlags & 0x3F7E0) == 0x0 || !this.drawPixelsOrImage(graphics, frame, pixels, null, drawX, drawY, frameWidth, frameHeight, transform)) {
                                GameLoop.drawRgb(graphics, pixels, 0, frameWidth, drawX, drawY, frameWidth, frameHeight, true, true, transform);
                            }
                            drawn = 1;
                        }
                    }
                }
                if (drawn != 0) {
                    partTotal = -1;
                }
                else {
                    partTotal = this.getPartCountFor(frame);
                }
            }
            else {
                partTotal = this.getPartCountFor(frame);
            }
        }
        else {
            partTotal = this.getPartCountFor(frame);
        }
        if (partTotal > 0) {
            for (int i = 0; i < partTotal; ++i) {
                final int entry = this.partOffsets[frame] + i;
                int partFlag = this.partFlags[entry] & 0xFF;
                final short module = this.partSlots[entry];
                if ((this.flags & 0x4000) != 0x0 && (this.modeFlags & 0x10) == 0x0) {
                    this.currentPlane = (this.partPlaneIndex[entry] & 0xFF);
                }
                int width = 0;
                int height = 0;
                short mapped;
                if ((partFlag & 0x10) == 0x0 && this.currentMap >= 0) {
                    mapped = this.moduleMaps[this.currentMap][module];
                }
                else {
                    mapped = module;
                }
                if ((partFlag & 0x10) == 0x0) {
                    width = this.partWidths[mapped] & 0xFFFF;
                    height = this.partHeights[mapped] & 0xFFFF;
                }
                int offsetX = this.partDxs[entry] + 0;
                int offsetY = this.partDys[entry] + 0;
                int boxWidth;
                int boxHeight;
                if ((partFlag & 0x4) != 0x0) {
                    boxWidth = height;
                    boxHeight = width;
                }
                else {
                    boxWidth = width;
                    boxHeight = height;
                }
                if ((transform & 0x1) != 0x0) {
                    partFlag = ((partFlag & ~0x7) | FrameSequence.flipXMap[partFlag & 0x7]);
                    offsetX = -offsetX - boxWidth;
                }
                if ((transform & 0x2) != 0x0) {
                    partFlag = ((partFlag & ~0x7) | FrameSequence.flipYMap[partFlag & 0x7]);
                    offsetY = -offsetY - boxHeight;
                }
                int shiftX;
                int shiftY;
                if ((transform & 0x4) != 0x0) {
                    partFlag = ((partFlag & ~0x7) | FrameSequence.rotate270Map[partFlag & 0x7]);
                    shiftX = -offsetY - boxHeight;
                    shiftY = offsetX;
                }
                else {
                    shiftX = offsetX;
                    shiftY = offsetY;
                }
                if ((GameLoop.effectFlags & 0x2000) != 0x0 && FrameSequence.measuring != 1) {
                    final int scaleX = GameLoop.getScaleX();
                    final int scaleY = GameLoop.getScaleY();
                    shiftX = shiftX * scaleX / 100;
                    shiftY = shiftY * scaleY / 100;
                }
                final int partX = shiftX + x;
                final int partY = y + shiftY;
                if ((partFlag & 0x10) != 0x0) {
                    this.drawPart(graphics, mapped, partX, partY, partFlag & 0xF, childFlags, childParam);
                }
                else {
                    this.drawPartCell(graphics, module, partX, partY, partFlag & 0xF, width, height);
                }
            }
        }
    }
    
    final void drawStringAt(final Graphics graphics, final String text, final int x, final int y, final int anchor) {
        this.drawString(graphics, text, x, y, anchor, true);
    }
    
    final void drawFormattedText(final Graphics graphics, final String text, final short[] lines, final int x, final int y, final int firstLine, final int lineCount, final int charLimit) {
        this.drawWrappedText(graphics, text, lines, x, y, firstLine, lineCount, 20, charLimit, false);
    }
    
    final void drawWrappedText(final Graphics graphics, final String text, final short[] lines, final int x, int y, int line, int lineCount, final int anchor, final int charLimit, final boolean unusedOption) {
        final short totalLines = lines[0];
        final int lineSpacing = this.getLineSpacing();
        if (lineCount == -1) {
            lineCount = totalLines;
        }
        if (line + lineCount > totalLines) {
            lineCount = totalLines - line;
        }
        final int lineStep = this.getLineHeight() + lineSpacing;
        if ((anchor & 0x20) != 0x0) {
            y -= (lineCount - 1) * lineStep;
        }
        else if ((anchor & 0x2) != 0x0) {
            y -= (lineCount - 1) * lineStep >> 1;
        }
        FrameSequence.savedPlane = this.currentPlane;
        final boolean shadowMode = this.shadowMode;
        final boolean underlineMode = this.underlineMode;
        if (charLimit >= 0) {
            int lineStart;
            if (line > 0) {
                lineStart = getLineEnd(lines, line - 1);
            }
            else {
                lineStart = 0;
            }
            FrameSequence.maxChars = lineStart;
            FrameSequence.maxChars = lineStart + charLimit;
        }
        final int clipTop = GameLoop.getClipY(graphics);
        final int clipBottom = GameLoop.getClipHeight(graphics) + clipTop;
        final int minY = clipTop - lineStep;
        final int maxY = clipBottom + lineStep;
        for (int drawn = 0; line < totalLines && drawn <= lineCount - 1; ++line, ++drawn) {
            FrameSequence.startChar = ((line > 0) ? getLineEnd(lines, line - 1) : 0);
            FrameSequence.endChar = getLineEnd(lines, line);
            if (FrameSequence.startChar < text.length() && text.charAt(FrameSequence.startChar) == '\n') {
                ++FrameSequence.startChar;
            }
            int lineY = y + drawn * lineStep;
            if (lineY >= minY) {
                if (lineY > maxY) {
                    break;
                }
                int lineX;
                if ((anchor & 0x2B) != 0x0) {
                    if (this.scale >= 0) {
                        if ((anchor & 0x8) != 0x0) {
                            lineX = x - (getLineWidth(lines, line) * this.scale >> 8);
                        }
                        else if ((anchor & 0x1) != 0x0) {
                            lineX = x - (getLineWidth(lines, line) * this.scale >> 9);
                        }
                        else {
                            lineX = x;
                        }
                    }
                    else if ((anchor & 0x8) != 0x0) {
                        lineX = x - getLineWidth(lines, line);
                    }
                    else if ((anchor & 0x1) != 0x0) {
                        lineX = x - (getLineWidth(lines, line) >> 1);
                    }
                    else {
                        lineX = x;
                    }
                    if ((anchor & 0x20) != 0x0) {
                        lineY -= this.getLineSpacing();
                    }
                    else if ((anchor & 0x2) != 0x0) {
                        lineY -= this.getLineSpacing() >> 1;
                    }
                }
                else {
                    lineX = x;
                }
                final short style = lines[line * 3 + 3];
                this.shadowMode = ((style & 0x1000) != 0x0);
                this.underlineMode = ((style & 0x2000) != 0x0);
                this.setPlane(style & 0xFFF);
                this.drawString(graphics, text, lineX, lineY, 0, false);
            }
        }
        FrameSequence.startChar = -1;
        FrameSequence.endChar = -1;
        FrameSequence.maxChars = -1;
        this.currentPlane = FrameSequence.savedPlane;
        this.shadowMode = shadowMode;
        this.underlineMode = underlineMode;
    }
    
    final void measureString(final String text, final char[] chars) {
        if (text != null || chars != null) {
            FrameSequence.maxLineWidth = 0;
            FrameSequence.textExtent = this.getLineSpacing();
            final boolean isString = text != null;
            int index;
            if (FrameSequence.startChar >= 0) {
                index = FrameSequence.startChar;
            }
            else {
                index = 0;
            }
            final int end = isString ? ((FrameSequence.endChar >= 0) ? FrameSequence.endChar : text.length()) : ((FrameSequence.endChar >= 0) ? FrameSequence.endChar : chars.length);
            boolean shadow = this.shadowMode;
            int lineWidth = 0;
            for (; index < end; ++index) {
                char c;
                if (isString) {
                    c = text.charAt(index);
                }
                else {
                    c = chars[index];
                }
                if (c == '\\') {
                    ++index;
                    if ((isString ? text.charAt(index) : chars[index]) == '^') {
                        shadow = !shadow;
                    }
                }
                else {
                    int glyph;
                    if (c > ' ' && c != FrameSequence.spaceMarker) {
                        glyph = this.lookupChar(c);
                    }
                    else {
                        if (c == ' ' || c == FrameSequence.spaceMarker) {
                            lineWidth = (c == ' ') ? (this.getSpaceWidth() + lineWidth) : lineWidth;
                            continue;
                        }
                        if (c == ' ') {
                            lineWidth += this.getSpaceWidth();
                            continue;
                        }
                        if (c == '\n') {
                            if (lineWidth > FrameSequence.maxLineWidth) {
                                FrameSequence.maxLineWidth = lineWidth;
                            }
                            FrameSequence.textExtent += this.getLineHeight() + this.getLineSpacing();
                            lineWidth = 0;
                            continue;
                        }
                        if (c == '\u0001') {
                            ++index;
                            continue;
                        }
                        if (c != '\u0002') {
                            continue;
                        }
                        ++index;
                        glyph = isString ? (int)text.charAt(index) : (int)chars[index];
                    }
                    lineWidth += this.getCharWidth(glyph) + this.getCharSpacing();
                    if (shadow) {
                        ++lineWidth;
                    }
                }
            }
            if (lineWidth > FrameSequence.maxLineWidth) {
                FrameSequence.maxLineWidth = lineWidth;
            }
            if (FrameSequence.maxLineWidth > 0) {
                FrameSequence.maxLineWidth -= this.getCharSpacing();
            }
        }
    }
    
    final void measureBounds(final int[] bounds, final int anim, final int frame, final int x, final int y, final int transform) {
        FrameSequence.boundsMinX = Integer.MAX_VALUE;
        FrameSequence.boundsMinY = Integer.MAX_VALUE;
        FrameSequence.boundsMaxX = Integer.MIN_VALUE;
        FrameSequence.boundsMaxY = Integer.MIN_VALUE;
        FrameSequence.measuring = 1;
        this.drawPartAt(null, anim, frame, x, y, transform);
        FrameSequence.measuring = 0;
        bounds[0] = FrameSequence.boundsMinX;
        bounds[1] = FrameSequence.boundsMinY;
        bounds[2] = FrameSequence.boundsMaxX;
        bounds[3] = FrameSequence.boundsMaxY;
    }
    
    final int[] renderPart(final int frame, final int plane, int[] buffer, final int blendMode, final int transform) {
        int width = this.getFrameWidth(frame);
        int height = this.getFrameHeight(frame);
        int frameX = this.getFrameX(frame);
        int frameY = this.getFrameY(frame);
        if ((transform & 0x1) != 0x0) {
            frameX = -frameX - width;
        }
        if ((transform & 0x2) != 0x0) {
            frameY = -frameY - height;
        }
        int shiftX;
        int shiftY;
        if ((transform & 0x4) != 0x0) {
            shiftX = -frameY - height;
            shiftY = frameX;
        }
        else {
            shiftX = frameX;
            shiftY = frameY;
        }
        int drawX = -shiftX;
        int drawY = -shiftY;
        if ((GameLoop.effectFlags & 0x2000) != 0x0) {
            final int scaleX = GameLoop.getScaleX();
            final int scaleY = GameLoop.getScaleY();
            width = width * scaleX / 100;
            height = height * scaleY / 100;
            drawX = drawX * scaleX / 100;
            drawY = drawY * scaleY / 100;
        }
        final int length = width * height;
        if (width != 0 && height != 0) {
            if (buffer == null || buffer.length < length) {
                buffer = new int[length];
            }
            final int previousPlane = this.currentPlane;
            this.currentPlane = plane;
            setRenderTarget(buffer, width, height, blendMode);
            this.drawPart(GameLoop.screenGraphics, frame, drawX, drawY, transform, 0, 0);
            setRenderTarget(null, 0, 0, 2);
            FrameSequence.translucent = true;
            this.currentPlane = previousPlane;
        }
        return buffer;
    }
    
    final short[] layoutText(final String text, final int maxWidth, final boolean unusedOption) {
        if (FrameSequence.lineBreakBuffer == null) {
            FrameSequence.lineBreakBuffer = new short[1000];
        }
        final int length = text.length();
        short lineWidth = 0;
        short writeIndex = 1;
        int breakIndex = 0;
        boolean breakShadow = this.shadowMode;
        boolean breakUnderline = this.underlineMode;
        int breakPlane = this.currentPlane;
        boolean hasBreak = false;
        short widthSinceBreak = 0;
        boolean shadow = this.shadowMode;
        boolean underline = this.underlineMode;
        int plane = this.currentPlane;
        // each line record holds: end index, width, style (plane | shadow | underline)
        int lineStyle = plane & 0xFFF | (shadow ? 4096 : 0) | (underline ? 8192 : 0);
        for (int i = 0; i < length; ++i) {
            final char c = text.charAt(i);
            if (c != ' ' && c != FrameSequence.spaceMarker) {
                if (c == '\\') {
                    ++i;
                    final char code = text.charAt(i);
                    if (code == '^') {
                        shadow = !shadow;
                    }
                    else if (code == '_') {
                        underline = !underline;
                    }
                    else {
                        int newPlane = (code & '\u00ff') - 48;
                        if (newPlane >= this.planeCount) {
                            newPlane = plane;
                        }
                        plane = newPlane;
                    }
                }
                else if (c == '\n') {
                    FrameSequence.lineBreakBuffer[writeIndex++] = (short)i;
                    FrameSequence.lineBreakBuffer[writeIndex++] = lineWidth;
                    widthSinceBreak = 0;
                    FrameSequence.lineBreakBuffer[writeIndex++] = (short)lineStyle;
                    lineStyle = ((underline ? 8192 : 0) | (plane & 0xFFF | (shadow ? 4096 : 0)));
                    lineWidth = 0;
                }
                else {
                    int glyph;
                    if (c < ' ') {
                        if (c == '\u0001') {
                            ++i;
                            continue;
                        }
                        if (c != '\u0002') {
                            continue;
                        }
                        ++i;
                        glyph = text.charAt(i);
                    }
                    else {
                        glyph = this.lookupChar(c);
                    }
                    if (glyph >= this.getCharCount()) {
                        glyph = 0;
                    }
                    int advance = this.getCharWidth(glyph) + this.getCharSpacing();
                    if (shadow) {
                        ++advance;
                    }
                    widthSinceBreak = (short)((short)advance + widthSinceBreak);
                    lineWidth = (short)((short)advance + lineWidth);
                    if (lineWidth > maxWidth) {
                        final boolean noBreak = !hasBreak;
                        if (noBreak) {
                            breakIndex = (short)(i - 1);
                            lineWidth -= (short)advance;
                        }
                        for (int k = breakIndex; k >= 0 && (text.charAt(k) == ' ' || text.charAt(k) == FrameSequence.spaceMarker); --k) {
                            if (text.charAt(k) == ' ') {
                                lineWidth -= (short)this.getSpaceWidth();
                            }
                        }
                        if (noBreak) {
                            widthSinceBreak = 0;
                        }
                        else {
                            plane = breakPlane;
                            underline = breakUnderline;
                            shadow = breakShadow;
                        }
                        FrameSequence.lineBreakBuffer[writeIndex++] = (short)(breakIndex + 1);
                        FrameSequence.lineBreakBuffer[writeIndex++] = (short)(lineWidth - widthSinceBreak);
                        FrameSequence.lineBreakBuffer[writeIndex++] = (short)lineStyle;
                        breakShadow = shadow;
                        lineWidth = 0;
                        breakPlane = plane;
                        breakUnderline = underline;
                        hasBreak = false;
                        i = breakIndex;
                        lineStyle = ((underline ? 8192 : 0) | (plane & 0xFFF | (shadow ? 4096 : 0)));
                    }
                }
            }
            else {
                if (c == ' ') {
                    lineWidth = (short)((short)this.getSpaceWidth() + lineWidth);
                }
                short position = (short)i;
                widthSinceBreak = 0;
                if (lineWidth > maxWidth) {
                    hasBreak = false;
                    for (int k = position; k >= 0 && (text.charAt(k) == ' ' || text.charAt(k) == FrameSequence.spaceMarker); --k) {
                        if (text.charAt(k) == ' ') {
                            lineWidth -= (short)this.getSpaceWidth();
                        }
                    }
                    for (; position < length && (text.charAt(position) == ' ' || text.charAt(position) == FrameSequence.spaceMarker); ++position) {}
                    i = (short)(position - 1);
                    FrameSequence.lineBreakBuffer[writeIndex++] = (short)(i + 1);
                    FrameSequence.lineBreakBuffer[writeIndex++] = lineWidth;
                    FrameSequence.lineBreakBuffer[writeIndex++] = (short)lineStyle;
                    lineStyle = ((underline ? 8192 : 0) | (plane & 0xFFF | (shadow ? 4096 : 0)));
                    breakShadow = shadow;
                    breakIndex = i;
                    lineWidth = 0;
                    breakPlane = plane;
                    breakUnderline = underline;
                }
                else {
                    hasBreak = true;
                    breakShadow = shadow;
                    breakIndex = position;
                    breakUnderline = underline;
                    breakPlane = plane;
                }
            }
        }
        FrameSequence.lineBreakBuffer[writeIndex++] = (short)length;
        FrameSequence.lineBreakBuffer[writeIndex++] = lineWidth;
        FrameSequence.lineBreakBuffer[writeIndex] = (short)lineStyle;
        FrameSequence.lineBreakBuffer[0] = (short)((short)(writeIndex + 1) / 3);
        return FrameSequence.lineBreakBuffer;
    }
    
    final int getPlane() {
        return this.currentPlane;
    }
    
    final int addPlane() {
        final int planeCount = this.planeCount;
        final int size = this.planeSizes[0];
        this.planes[0][planeCount] = new int[size];
        int added = -1;
        if ((this.modeFlags & 0x1) != 0x0) {
            if (this.planePixels != null) {
                if (planeCount >= this.planePixels.length) {
                    final int[][][] oldPixels = this.planePixels;
                    this.planePixels = new int[planeCount + 1][][];
                    int i = oldPixels.length;
                    while (--i >= 0) {
                        this.planePixels[i] = oldPixels[i];
                    }
                    added = planeCount;
                }
                else {
                    added = planeCount;
                }
            }
        }
        else if (this.planeImages != null) {
            if (planeCount >= this.planeImages.length) {
                final ScreenFlags[][] oldImages = this.planeImages;
                this.planeImages = new ScreenFlags[planeCount + 1][];
                int j = oldImages.length;
                while (--j >= 0) {
                    this.planeImages[j] = oldImages[j];
                }
            }
            added = planeCount;
        }
        if (added >= 0) {
            if (this.planeCount <= added) {
                this.planeCount = added + 1;
            }
            this.ensureCacheSlot(added);
        }
        if (added < 0 && planeCount >= this.planeCount) {
            this.planeCount = planeCount + 1;
        }
        return planeCount;
    }
    
    final void releaseData() {
        this.planes = null;
        this.pixelStream = null;
        this.pixelOffsets = null;
    }
    
    final void setPixelMode() {
        this.modeFlags |= 0x1;
    }
    
    final int getFrameX(final int frame) {
        return ((this.flags & 0x400) == 0x0 && (this.modeFlags & 0x4) == 0x0) ? this.frameBounds[frame << 2] : this.frameBoundsShort[frame << 2];
    }
    
    final int getCharCount() {
        return (this.framePartCounts == null) ? 0 : this.framePartCounts.length;
    }
    
    // 0 when the data holds modules only, so tiles name modules; 1 when it holds frames.
    final int getType() {
        return (this.framePartCounts == null) ? 0 : 1;
    }
    
    final ScreenFlags getPlaneImageAt(final int module) {
        return (this.planeImages != null && this.planeImages.length > 0 && this.planeImages[0] != null && module >= 0 && module < this.planeImages[0].length) ? this.planeImages[0][module] : null;
    }
    
    final void clearPlane(final int plane) {
        if ((this.modeFlags & 0x1) != 0x0) {
            if (this.planePixels != null && plane < this.planePixels.length) {
                this.planePixels[plane] = null;
            }
        }
        else if (this.planeImages != null && plane < this.planeImages.length) {
            this.planeImages[plane] = null;
        }
    }
    
    final void buildCache(int lastFrame) {
        int frame = 5;
        final int charCount = this.getCharCount();
        if (9 >= charCount) {
            lastFrame = charCount - 1;
        }
        if ((this.modeFlags & 0x1) != 0x0) {
            if (this.cachedPixels == null) {
                this.cachedPixels = new int[this.planeCount][][];
            }
            if (this.cachedPixels[2] == null) {
                this.cachedPixels[2] = new int[charCount][];
            }
            for (; frame <= lastFrame; ++frame) {
                this.cachedPixels[2][frame] = this.renderPart(frame, 2, null, 2, 0);
            }
        }
        else {
            if (this.cachedImages == null) {
                this.cachedImages = new ScreenFlags[this.planeCount][][];
            }
            final int mapSlot = this.currentMap + 1;
            if (this.cachedImages[2] == null) {
                int length;
                if (this.moduleMaps != null) {
                    if (this.moduleMaps.length != 16) {
                        length = this.moduleMaps.length;
                    }
                    else {
                        for (length = 15; length >= 0 && this.moduleMaps[length] == null; --length) {}
                        ++length;
                    }
                }
                else {
                    length = 0;
                }
                ++length;
                this.cachedImages[2] = new ScreenFlags[length][];
            }
            if (this.cachedImages[2][mapSlot] == null) {
                this.cachedImages[2][mapSlot] = new ScreenFlags[charCount];
            }
            for (; frame <= lastFrame; ++frame) {
                final ScreenFlags[] images = this.cachedImages[2][mapSlot];
                int width = this.getFrameWidth(frame);
                int height = this.getFrameHeight(frame);
                if ((GameLoop.effectFlags & 0x2000) != 0x0) {
                    final int scaleX = GameLoop.getScaleX();
                    final int scaleY = GameLoop.getScaleY();
                    width = width * scaleX / 100;
                    height = height * scaleY / 100;
                }
                ScreenFlags created;
                if (width != 0 && height != 0) {
                    final int[] rendered = this.renderPart(frame, 2, null, 2, 0);
                    created = ((rendered == null) ? null : ScreenFlags.create(rendered, width, height, FrameSequence.translucent));
                }
                else {
                    created = null;
                }
                images[frame] = created;
            }
        }
    }
    
    final int getLineHeight() {
        return (this.scale >= 0) ? (this.lineHeight * this.scale >> 8) : this.lineHeight;
    }
    
    final void setPlane(final int currentPlane) {
        if (currentPlane < this.planeCount && currentPlane >= 0) {
            this.currentPlane = currentPlane;
        }
    }
    
    final int getLineSpacing() {
        return (this.scale >= 0) ? (this.lineSpacing * this.scale >> 8) : this.lineSpacing;
    }
    
    final void drawPartAt(final Graphics graphics, final int anim, final int frame, final int x, final int y, final int transform) {
        final int index = this.animFrameStarts[anim] + frame;
        int frameId;
        if ((this.flags & 0x200000) != 0x0) {
            frameId = this.partIdsWide[index];
        }
        else {
            frameId = (this.partIds[index] & 0xFF);
        }
        final int partIndex = ((this.flags & 0x200000) == 0x0) ? (frameId | (this.partAttributes[index] & 0xC0) << 2) : frameId;
        int partX = this.getPartX(index);
        int partY = this.getPartY(index);
        int partFlag = this.partAttributes[index] & 0xF;
        if ((transform & 0x1) != 0x0) {
            partFlag = (FrameSequence.flipXMap[partFlag & 0x7] | (partFlag & ~0x7));
            partX = -partX;
        }
        if ((transform & 0x2) != 0x0) {
            partFlag = (FrameSequence.flipYMap[partFlag & 0x7] | (partFlag & ~0x7));
            partY = -partY;
        }
        int shiftX;
        int shiftY;
        if ((transform & 0x4) != 0x0) {
            partFlag = (FrameSequence.rotate270Map[partFlag & 0x7] | (partFlag & ~0x7));
            shiftX = -partY;
            shiftY = partX;
        }
        else {
            shiftX = partX;
            shiftY = partY;
        }
        if ((GameLoop.effectFlags & 0x2000) != 0x0) {
            final int scaleX = GameLoop.getScaleX();
            final int scaleY = GameLoop.getScaleY();
            shiftX = shiftX * scaleX / 100;
            shiftY = shiftY * scaleY / 100;
        }
        this.drawPart(graphics, partIndex, x + shiftX, y + shiftY, partFlag, 0, 0);
    }
    
    final void drawPartCell(final Graphics graphics, int module, int cellX, int cellY, int transform, final int width, final int height) {
        FrameSequence.frameTempBounds[0] = width;
        FrameSequence.frameTempBounds[1] = height;
        final int[] bounds = FrameSequence.frameTempBounds;
        if (this.currentMap >= 0) {
            module = this.moduleMaps[this.currentMap][module];
        }
        int sourceWidth = bounds[0];
        int sourceHeight = bounds[1];
        int boxWidth;
        int boxHeight;
        if ((transform & 0x4) != 0x0) {
            boxHeight = sourceWidth;
            boxWidth = sourceHeight;
        }
        else {
            boxHeight = sourceHeight;
            boxWidth = sourceWidth;
        }
        if (((this.partKinds != null) ? this.partKinds[module] : 0) != 0 && graphics != null) {
            if ((GameLoop.effectFlags & 0x2000) != 0x0) {
                final int scaleX = GameLoop.getScaleX();
                final int scaleY = GameLoop.getScaleY();
                boxWidth = scaleX * boxWidth / 100;
                boxHeight = boxHeight * scaleY / 100;
            }
            graphics.setColor(this.fillColors[module]);
            switch (this.partKinds[module]) {
                case 2:
                    if ((this.fillColors[module] & 0xFF000000) != 0xFF000000 && (this.fillColors[module] & 0xFF000000) != 0) {
                        GameLoop.setArgbColor(this.fillColors[module]);
                        GameLoop.fillRectBlended(graphics, cellX, cellY, boxWidth, boxHeight);
                        break;
                    }
                    if ((GameLoop.effectFlags & 0x1000) != 0x0) {
                        GameLoop.setArgbColor(GameLoop.effectParams[12][1] << 24 | (this.fillColors[module] & 0xFFFFFF));
                        GameLoop.fillRectBlended(graphics, cellX, cellY, boxWidth, boxHeight);
                        break;
                    }
                    GameLoop.fillRect(graphics, cellX, cellY, boxWidth, boxHeight);
                    break;
                default:
                    break;
            }
        }
        else if (FrameSequence.measuring == 1) {
            if (((this.partKinds != null) ? this.partKinds[module] : 0) == 5) {
                cellX -= boxWidth >> 1;
                cellY -= boxHeight >> 1;
            }
            if (cellX < FrameSequence.boundsMinX) {
                FrameSequence.boundsMinX = cellX;
            }
            if (cellY < FrameSequence.boundsMinY) {
                FrameSequence.boundsMinY = cellY;
            }
            if (cellX + boxWidth > FrameSequence.boundsMaxX) {
                FrameSequence.boundsMaxX = cellX + boxWidth;
            }
            if (cellY + boxHeight > FrameSequence.boundsMaxY) {
                FrameSequence.boundsMaxY = boxHeight + cellY;
            }
        }
        else if (((this.partKinds != null) ? this.partKinds[module] : 0) == 0 && boxWidth > 0 && boxHeight > 0 && (!(FrameSequence.targetPixels != null || graphics != null) || isOnScreen(graphics, cellX, cellY, boxWidth, boxHeight))) {
            int[] pixels = null;
            ScreenFlags screenFlags = null;
            if ((this.flags & 0x1000008) != 0x0) {
                if (this.planeImages != null && this.planeImages[this.currentPlane] != null) {
                    screenFlags = this.planeImages[this.currentPlane][module];
                }
                if (this.planePixels != null && this.planePixels[this.currentPlane] != null) {
                    pixels = this.planePixels[this.currentPlane][module];
                }
                boolean transparent = this.hasTransparency;
                if ((this.modeFlags & 0x1) != 0x0) {
                    if (pixels == null) {
                        pixels = this.decodePixels(module);
                    }
                    if ((GameLoop.effectFlags & 0x3F7E0) != 0x0) {
                        pixels = GameLoop.applyEffects(graphics, pixels, cellX, cellY, sourceWidth, sourceHeight, transform, transparent, this.hasAlpha, true);
                        if (pixels == null) {
                            return;
                        }
                        transparent = GameLoop.effectHasAlpha;
                        transform = 0;
                        cellX = GameLoop.effectX;
                        cellY = GameLoop.effectY;
                        sourceWidth = GameLoop.effectWidth;
                        sourceHeight = GameLoop.effectHeight;
                    }
                    if (pixels != null) {
                        GameLoop.drawRgb(graphics, pixels, 0, sourceWidth, cellX, cellY, sourceWidth, sourceHeight, transparent, transparent, transform);
                    }
                }
                else if (screenFlags == null) {
                    if (pixels == null) {
                        pixels = this.decodePixels(module);
                    }
                    if (pixels != null) {
                        boolean drawnWithEffects;
                        if ((GameLoop.effectFlags & 0x3F7E0) != 0x0) {
                            pixels = GameLoop.applyEffects(graphics, pixels, cellX, cellY, sourceWidth, sourceHeight, transform, transparent, this.hasAlpha, true);
                            if (pixels == null) {
                                return;
                            }
                            transparent = GameLoop.effectHasAlpha;
                            transform = 0;
                            cellX = GameLoop.effectX;
                            cellY = GameLoop.effectY;
                            sourceWidth = GameLoop.effectWidth;
                            sourceHeight = GameLoop.effectHeight;
                            GameLoop.drawRgb(graphics, pixels, 0, sourceWidth, cellX, cellY, sourceWidth, sourceHeight, transparent, transparent, 0);
                            drawnWithEffects = true;
                            boxWidth = sourceWidth;
                            boxHeight = sourceHeight;
                        }
                        else {
                            drawnWithEffects = false;
                        }
                        if (this.activeCacheValue >= 0) {
                            if (this.planeImages == null) {
                                this.planeImages = new ScreenFlags[this.planeCount][];
                                for (int i = 0; i < this.planeCount; ++i) {
                                    this.planeImages[i] = new ScreenFlags[this.partCount];
                                }
                            }
                            ScreenFlags created;
                            if ((transform & 0x4) != 0x0) {
                                created = ScreenFlags.create(pixels, boxHeight, boxWidth, this.hasTransparency);
                            }
                            else {
                                created = ScreenFlags.create(pixels, boxWidth, boxHeight, this.hasTransparency);
                            }
                            this.storeCacheEntry(module, created);
                            if (!drawnWithEffects) {
                                if (created != null) {
                                    if (FrameSequence.regionTransforms[transform & 0x7] == 0) {
                                        graphics.drawImage(created, cellX, cellY, 0);
                                    }
                                    else if ((transform & 0x4) != 0x0) {
                                        graphics.drawImageRegion(created, 0, 0, boxHeight, boxWidth, FrameSequence.regionTransforms[transform & 0x7], cellX, cellY, 0);
                                    }
                                    else {
                                        graphics.drawImageRegion(created, 0, 0, boxWidth, boxHeight, FrameSequence.regionTransforms[transform & 0x7], cellX, cellY, 0);
                                    }
                                }
                            }
                        }
                        else if (!drawnWithEffects) {
                            GameLoop.drawRgb(graphics, pixels, 0, sourceWidth, cellX, cellY, sourceWidth, sourceHeight, transparent, transparent, transform);
                        }
                    }
                }
                else if ((GameLoop.effectFlags & 0x3F7E0) != 0x0) {
                    final int[] buffer = scratchBuffer(null);
                    GameLoop.getRgb(screenFlags, buffer, 0, sourceWidth, 0, 0, sourceWidth, sourceHeight);
                    final int[] processed = GameLoop.applyEffects(graphics, buffer, cellX, cellY, sourceWidth, sourceHeight, transform, transparent, this.hasAlpha, true);
                    if (processed != null) {
                        GameLoop.drawRgb(graphics, processed, 0, GameLoop.effectWidth, GameLoop.effectX, GameLoop.effectY, GameLoop.effectWidth, GameLoop.effectHeight, GameLoop.effectHasAlpha, true, 0);
                    }
                }
                else if (FrameSequence.targetPixels != null) {
                    final int[] buffer = scratchBuffer(FrameSequence.targetPixels);
                    GameLoop.getRgb(screenFlags, buffer, 0, sourceWidth, 0, 0, sourceWidth, sourceHeight);
                    GameLoop.drawRgb(graphics, buffer, 0, sourceWidth, cellX, cellY, sourceWidth, sourceHeight, transparent, transparent, transform);
                }
                else {
                    this.storeCacheEntry(module, screenFlags);
                    if (screenFlags != null) {
                        if (FrameSequence.regionTransforms[transform & 0x7] == 0) {
                            graphics.drawImage(screenFlags, cellX, cellY, 0);
                        }
                        else {
                            graphics.drawImageRegion(screenFlags, 0, 0, sourceWidth, sourceHeight, FrameSequence.regionTransforms[transform & 0x7], cellX, cellY, 0);
                        }
                    }
                }
            }
        }
    }
    
    final void loadFrames(final short[] data) {
        this.charMapSize = data[0];
        this.charMapRows = new short[this.charMapSize][];
        int pos = 1;
        for (int i = 0; i < this.charMapSize; ++i) {
            this.charMapRows[i] = new short[2];
            this.charMapRows[i][0] = data[pos++];
            this.charMapRows[i][1] = data[pos++];
        }
        while (pos < data.length) {
            final short row = data[pos++];
            final short extra = data[pos++];
            final short[] entries = new short[(extra << 1) + 2];
            entries[0] = this.charMapRows[row][0];
            entries[1] = this.charMapRows[row][1];
            for (int j = 0; j < extra; ++j) {
                entries[(j << 1) + 2] = data[pos++];
                entries[(j << 1) + 3] = data[pos++];
            }
            this.charMapRows[row] = entries;
        }
        this.baseY = -this.getPartDy(0, 0);
        this.lineSpacing = this.getPartDy(0, 1) + this.baseY;
        this.lineHeight = this.getPartDy(0, 2) - this.getPartDy(0, 1);
        this.spaceWidth = this.getPartDx(this.lookupChar(32), 0);
    }
    
    final int[] collectParts(final int frame, int[] out, final int filter) {
        final int scanTotal = this.getPartCountFor(frame);
        int found = 0;
        for (int i = 0; i < scanTotal; ++i) {
            final int slot = this.getPartSlot(frame, i);
            if ((this.getPartFlags(frame, i) & 0x10) == 0x0 && ((this.partKinds != null) ? this.partKinds[slot] : 0) == 5 && (filter == -1 || filter == slot)) {
                ++found;
            }
        }
        if (found > 0) {
            final int size = found << 1;
            if (out == null || out.length < size) {
                out = new int[size];
            }
            final int copyTotal = this.getPartCountFor(frame);
            int pos = 0;
            for (int j = 0; j < copyTotal; ++j) {
                final int slot = this.getPartSlot(frame, j);
                if ((this.getPartFlags(frame, j) & 0x10) == 0x0 && ((this.partKinds != null) ? this.partKinds[slot] : 0) == 5 && (filter == -1 || filter == slot)) {
                    out[pos] = this.getPartDx(frame, j);
                    out[pos + 1] = this.getPartDy(frame, j);
                    pos += 2;
                }
            }
        }
        else {
            out = null;
        }
        return out;
    }
    
    final void release() {
        int index = 0;
        this.partAuxX = null;
        this.partSlotsA = null;
        this.partWidths = null;
        this.partHeights = null;
        this.partSlots = null;
        this.framePartCounts = null;
        this.partIdsWide = null;
        this.partIds = null;
        this.animFrameCounts = null;
        this.partOffsets = null;
        this.frameBounds = null;
        this.frameBoundsShort = null;
        this.collisionRects = null;
        this.collisionRectsWide = null;
        this.frameRectStarts = null;
        this.animFrameStarts = null;
        if (this.moduleMaps != null) {
            for (int i = 0; i < this.moduleMaps.length; ++i) {
                this.moduleMaps[i] = null;
            }
            this.moduleMaps = null;
        }
        if (this.planes != null) {
            for (int j = 0; j < this.planes.length; ++j) {
                this.planes[j] = null;
            }
            this.planes = null;
        }
        if ((this.modeFlags & 0x1) != 0x0) {
            if (this.planePixels != null) {
                for (int k = 0; k < this.planePixels.length; ++k) {
                    if (this.planePixels[k] != null) {
                        for (int l = 0; l < this.planePixels[k].length; ++l) {
                            this.planePixels[k][l] = null;
                        }
                        this.planePixels[k] = null;
                    }
                }
                this.planePixels = null;
            }
        }
        else if (this.planeImages != null) {
            for (; index < this.planeImages.length; ++index) {
                this.planeImages[index] = null;
            }
            this.planeImages = null;
        }
    }
    
    final void setPlaneLocked(final boolean lockPlane) {
        if (lockPlane) {
            this.modeFlags |= 0x10;
        }
        else {
            this.modeFlags &= ~0x10;
        }
    }
    
    final void load(final byte[] data) {
        if (data != null) {
            try {
                this.flags = ((data[2] & 0xFF) + ((data[3] & 0xFF) << 8) + ((data[4] & 0xFF) << 16) + ((data[5] & 0xFF) << 24));
                int offset = 8;
                this.partCount = (short)((data[6] & 0xFF) + ((data[7] & 0xFF) << 8));
                // modules
                if (this.partCount > 0) {
                    if ((this.flags & 0x20) != 0x0) {
                        this.partSlotsA = new short[this.partCount];
                        this.partAuxX = new short[this.partCount];
                    }
                    this.partWidths = new short[this.partCount];
                    this.partHeights = new short[this.partCount];
                    if ((this.flags & 0x4) != 0x0) {
                        this.partPaletteIndex = new byte[this.partCount];
                    }
                    boolean hasColor = false;
                    boolean hasAux = false;
                    boolean hasSize = false;
                    short[][] shapeData = null;
                    for (int part = 0; part < this.partCount; ++part) {
                        boolean hasRect = false;
                        boolean hasQuad = false;
                        boolean hasArc = false;
                        if ((data[offset] & 0xFF) == 0) {
                            ++offset;
                            if ((this.flags & 0x4) != 0x0) {
                                this.partPaletteIndex[part] = data[offset];
                                hasAux = true;
                                hasColor = false;
                                ++offset;
                                hasSize = true;
                            }
                            else {
                                hasSize = true;
                                hasColor = false;
                                hasAux = true;
                            }
                        }
                        else if ((data[offset] & 0xFF) == 255) {
                            this.ensureStorage(this.partCount);
                            this.partKinds[part] = 1;
                            hasAux = false;
                            ++offset;
                            hasSize = true;
                            hasColor = true;
                        }
                        else if ((data[offset] & 0xFF) == 254) {
                            this.ensureStorage(this.partCount);
                            this.partKinds[part] = 2;
                            hasAux = false;
                            ++offset;
                            hasSize = true;
                            hasColor = true;
                        }
                        else if ((data[offset] & 0xFF) == 253) {
                            this.ensureStorage(this.partCount);
                            this.partKinds[part] = 5;
                            hasAux = false;
                            ++offset;
                            hasSize = true;
                            hasColor = false;
                        }
                        else if ((data[offset] & 0xFF) == 252) {
                            this.ensureStorage(this.partCount);
                            this.partKinds[part] = 3;
                            hasAux = false;
                            ++offset;
                            hasSize = true;
                            hasColor = true;
                            hasRect = true;
                        }
                        else if ((data[offset] & 0xFF) == 251) {
                            this.ensureStorage(this.partCount);
                            this.partKinds[part] = 4;
                            hasAux = false;
                            ++offset;
                            hasSize = true;
                            hasColor = true;
                            hasRect = true;
                        }
                        else if ((data[offset] & 0xFF) == 250) {
                            this.ensureStorage(this.partCount);
                            this.partKinds[part] = 6;
                            hasAux = false;
                            ++offset;
                            hasSize = false;
                            hasColor = true;
                            hasQuad = true;
                        }
                        else if ((data[offset] & 0xFF) == 249) {
                            this.ensureStorage(this.partCount);
                            this.partKinds[part] = 7;
                            hasAux = false;
                            ++offset;
                            hasSize = false;
                            hasColor = true;
                            hasQuad = true;
                        }
                        else if ((data[offset] & 0xFF) == 248) {
                            this.ensureStorage(this.partCount);
                            this.partKinds[part] = 8;
                            hasAux = false;
                            ++offset;
                            hasSize = true;
                            hasColor = true;
                            hasQuad = false;
                        }
                        else if ((data[offset] & 0xFF) == 247) {
                            this.ensureStorage(this.partCount);
                            this.partKinds[part] = 9;
                            hasAux = false;
                            ++offset;
                            hasSize = true;
                            hasColor = true;
                            hasQuad = false;
                            hasArc = true;
                        }
                        if (hasColor) {
                            this.fillColors[part] = ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8) + ((data[offset++] & 0xFF) << 16) + ((data[offset++] & 0xFF) << 24));
                        }
                        if (hasArc) {
                            if (shapeData == null) {
                                shapeData = new short[this.partCount][];
                            }
                            final short[] arc = new short[3];
                            final int packed = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8) + ((data[offset++] & 0xFF) << 16) + ((data[offset++] & 0xFF) << 24);
                            arc[0] = (short)packed;
                            arc[1] = (short)(packed >> 16);
                            arc[2] = (short)data[offset++];
                            shapeData[part] = arc;
                        }
                        if (hasAux && (this.flags & 0x20) != 0x0) {
                            this.partSlotsA[part] = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                            this.partAuxX[part] = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                        }
                        if (hasSize) {
                            if ((this.flags & 0x10) == 0x0) {
                                this.partWidths[part] = (short)(data[offset++] & 0xFF);
                                this.partHeights[part] = (short)(data[offset++] & 0xFF);
                            }
                            else {
                                this.partWidths[part] = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                                this.partHeights[part] = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                            }
                        }
                        if (hasRect) {
                            if (shapeData == null) {
                                shapeData = new short[this.partCount][];
                            }
                            final short[] rect = new short[2];
                            rect[0] = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                            rect[1] = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                            shapeData[part] = rect;
                        }
                        if (hasQuad) {
                            if (shapeData == null) {
                                shapeData = new short[this.partCount][];
                            }
                            final short[] quad = new short[4];
                            quad[0] = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                            quad[1] = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                            quad[2] = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                            quad[3] = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                            shapeData[part] = quad;
                        }
                    }
                }
                // frame modules
                final short moduleEntryCount = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                if (moduleEntryCount > 0) {
                    this.partSlots = new short[moduleEntryCount];
                    this.partDxs = new short[moduleEntryCount];
                    this.partDys = new short[moduleEntryCount];
                    this.partFlags = new byte[moduleEntryCount];
                    if ((this.flags & 0x4000) != 0x0) {
                        this.partPlaneIndex = new byte[moduleEntryCount];
                    }
                    for (int entry = 0; entry < moduleEntryCount; ++entry) {
                        if ((this.flags & 0x100000) != 0x0) {
                            this.partSlots[entry] = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                        }
                        else {
                            this.partSlots[entry] = (short)(data[offset++] & 0xFF);
                        }
                        if ((this.flags & 0x400) == 0x0) {
                            this.partDxs[entry] = (short)data[offset++];
                            this.partDys[entry] = (short)data[offset++];
                        }
                        else {
                            this.partDxs[entry] = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                            this.partDys[entry] = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                        }
                        if ((this.flags & 0x4000) != 0x0) {
                            this.partPlaneIndex[entry] = data[offset++];
                        }
                        this.partFlags[entry] = data[offset++];
                    }
                }
                // collision rectangles
                if ((this.flags & 0x8000) != 0x0) {
                    final short rectCount = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                    if ((this.flags & 0x400) == 0x0) {
                        this.collisionRects = new byte[rectCount << 2];
                        System.arraycopy(data, offset, this.collisionRects, 0, rectCount << 2);
                        offset += rectCount << 2;
                    }
                    else {
                        this.collisionRectsWide = new short[rectCount << 2];
                        final int total = rectCount << 2;
                        for (int k = 0; k < total; ++k) {
                            this.collisionRectsWide[k] = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                        }
                    }
                }
                // frames
                final short frameCount = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                if (frameCount > 0) {
                    this.framePartCounts = new byte[frameCount];
                    this.partOffsets = new short[frameCount];
                    if ((this.flags & 0x8000) != 0x0) {
                        this.frameRectStarts = new short[frameCount + 1];
                    }
                    short rectTotal = 0;
                    for (int frame = 0; frame < frameCount; ++frame) {
                        this.framePartCounts[frame] = data[offset++];
                        this.partOffsets[frame] = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                        if ((this.flags & 0x8000) != 0x0) {
                            this.frameRectStarts[frame] = rectTotal;
                            rectTotal += data[offset++];
                        }
                    }
                    if ((this.flags & 0x8000) != 0x0) {
                        this.frameRectStarts[this.frameRectStarts.length - 1] = rectTotal;
                    }
                    if ((this.flags & 0x1000) == 0x0) {
                        final int boundsLength = frameCount << 2;
                        if ((this.flags & 0x400) == 0x0) {
                            this.frameBounds = new byte[boundsLength];
                            for (int k = 0; k < boundsLength; ++k) {
                                this.frameBounds[k] = data[offset++];
                            }
                        }
                        else {
                            this.frameBoundsShort = new short[boundsLength];
                            for (int k = 0; k < boundsLength; ++k) {
                                this.frameBoundsShort[k] = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                            }
                        }
                    }
                }
                // animation frames
                final short animFrameCount = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                if (animFrameCount > 0) {
                    if ((this.flags & 0x200000) != 0x0) {
                        this.partIdsWide = new short[animFrameCount];
                    }
                    else {
                        this.partIds = new byte[animFrameCount];
                    }
                    this.partTimes = new byte[animFrameCount];
                    if ((this.flags & 0x40000) != 0x0) {
                        this.partXsWide = new short[animFrameCount];
                        this.partYsWide = new short[animFrameCount];
                    }
                    else {
                        this.partXs = new byte[animFrameCount];
                        this.partYs = new byte[animFrameCount];
                    }
                    this.partAttributes = new byte[animFrameCount];
                    for (int entry = 0; entry < animFrameCount; ++entry) {
                        if ((this.flags & 0x200000) != 0x0) {
                            this.partIdsWide[entry] = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                        }
                        else {
                            this.partIds[entry] = data[offset++];
                        }
                        this.partTimes[entry] = data[offset++];
                        if ((this.flags & 0x40000) != 0x0) {
                            if ((this.flags & 0x40000) == 0x0) {
                                this.partXsWide[entry] = (short)data[offset++];
                                this.partYsWide[entry] = (short)data[offset++];
                            }
                            else {
                                this.partXsWide[entry] = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                                this.partYsWide[entry] = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                            }
                        }
                        else {
                            this.partXs[entry] = data[offset++];
                            this.partYs[entry] = data[offset++];
                        }
                        this.partAttributes[entry] = data[offset++];
                    }
                }
                // animations
                final short animCount = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                if (animCount > 0) {
                    this.animFrameCounts = new byte[animCount];
                    this.animFrameStarts = new short[animCount];
                    for (int anim = 0; anim < animCount; ++anim) {
                        this.animFrameCounts[anim] = data[offset++];
                        this.animFrameStarts[anim] = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                    }
                }
                if (this.partCount > 0) {
                    // palettes and pixel data
                    if ((this.flags & 0x1000000) != 0x0 && offset < data.length) {
                        final short paletteFormat = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                        byte groupCount;
                        if ((this.flags & 0x40000000) != 0x0) {
                            groupCount = data[offset++];
                        }
                        else {
                            groupCount = 1;
                        }
                        if (this.planeSizes == null) {
                            this.planeSizes = new int[groupCount];
                        }
                        for (int group = 0; group < groupCount; ++group) {
                            this.planeCount = data[offset++] & 0xFF;
                            int colors = data[offset++] & 0xFF;
                            if (colors == 0) {
                                colors = 256;
                            }
                            this.planeSizes[group] = colors;
                            if (this.planes == null) {
                                final int[] dimensions = { groupCount, 16 };
                                this.planes = (int[][][])Array.newInstance(int[].class, dimensions);
                            }
                            for (int plane = 0; plane < this.planeCount; ++plane) {
                                this.planes[group][plane] = new int[colors];
                                final int[] palette = this.planes[group][plane];
                                if (paletteFormat == -30584) {
                                    for (int c = 0; c < colors; ++c) {
                                        final int argb = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8) + ((data[offset++] & 0xFF) << 16) + ((data[offset++] & 0xFF) << 24);
                                        if ((0xFF000000 & argb) != 0xFF000000) {
                                            this.hasTransparency = true;
                                            if ((0xFF000000 & argb) != 0) {
                                                this.hasAlpha = true;
                                            }
                                        }
                                        palette[c] = argb;
                                    }
                                }
                                else if (paletteFormat == -30712) {
                                    this.hasAlpha = false;
                                    for (int c = 0; c < colors; ++c) {
                                        int rgb = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8) + ((data[offset++] & 0xFF) << 16);
                                        if (rgb == 0xFF00FF) {
                                            this.hasTransparency = true;
                                        }
                                        else {
                                            rgb |= 0xFF000000;
                                        }
                                        palette[c] = rgb;
                                    }
                                }
                            }
                        }
                        this.compression = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                        if (this.compression == -22976 || this.compression == -23978 || this.compression == -23198) {
                            this.hasTransparency = true;
                            this.hasAlpha = true;
                        }
                        if (this.compression == 25840 || this.compression == -22976) {
                            if (this.paletteMask == null) {
                                this.paletteMask = new int[groupCount];
                                this.paletteBits = new int[groupCount];
                            }
                            for (int group = 0; group < groupCount; ++group) {
                                int remaining = this.planeSizes[group] - 1;
                                this.paletteMask[group] = 1;
                                this.paletteBits[group] = 0;
                                while (remaining != 0) {
                                    remaining >>= 1;
                                    this.paletteMask[group] <<= 1;
                                    this.paletteBits[group]++;
                                }
                                this.paletteMask[group]--;
                            }
                        }
                        if (this.partCount > 0) {
                            this.pixelOffsets = new int[this.partCount];
                            int total = 0;
                            int scan = offset;
                            for (int part = 0; part < this.partCount; ++part) {
                                int size;
                                if ((this.flags & 0x80) != 0x0) {
                                    size = (data[scan++] & 0xFF) + ((data[scan++] & 0xFF) << 8) + ((data[scan++] & 0xFF) << 16) + ((data[scan++] & 0xFF) << 24);
                                }
                                else {
                                    size = (short)((data[scan++] & 0xFF) + ((data[scan++] & 0xFF) << 8));
                                }
                                this.pixelOffsets[part] = total;
                                total += size;
                                scan += size;
                            }
                            this.pixelStream = new byte[total];
                            for (int part = 0; part < this.partCount; ++part) {
                                int size;
                                if ((this.flags & 0x80) != 0x0) {
                                    size = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8) + ((data[offset++] & 0xFF) << 16) + ((data[offset++] & 0xFF) << 24);
                                }
                                else {
                                    size = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                                }
                                System.arraycopy(data, offset, this.pixelStream, this.getPixelOffset(part), size);
                                offset += size;
                            }
                        }
                    }
                    this.currentMap = -1;
                    this.moduleMaps = new short[16][];
                    if ((this.flags & 0x1000) != 0x0) {
                        // frame bounds are not stored, compute them from the frame contents
                        final int charCount = this.getCharCount();
                        if (charCount > 0) {
                            int pos = 0;
                            if ((this.flags & 0x400) == 0x0 && (this.modeFlags & 0x4) == 0x0) {
                                this.frameBounds = new byte[charCount << 2];
                                for (int frame = 0; frame < charCount; ++frame) {
                                    this.measureFrame(FrameSequence.frameTempBounds, frame);
                                    this.frameBounds[pos++] = (byte)FrameSequence.frameTempBounds[0];
                                    this.frameBounds[pos++] = (byte)FrameSequence.frameTempBounds[1];
                                    this.frameBounds[pos++] = (byte)(FrameSequence.frameTempBounds[2] - FrameSequence.frameTempBounds[0]);
                                    this.frameBounds[pos++] = (byte)(FrameSequence.frameTempBounds[3] - FrameSequence.frameTempBounds[1]);
                                }
                            }
                            else {
                                this.frameBoundsShort = new short[charCount << 2];
                                for (int frame = 0; frame < charCount; ++frame) {
                                    this.measureFrame(FrameSequence.frameTempBounds, frame);
                                    this.frameBoundsShort[pos++] = (short)FrameSequence.frameTempBounds[0];
                                    this.frameBoundsShort[pos++] = (short)FrameSequence.frameTempBounds[1];
                                    this.frameBoundsShort[pos++] = (short)(FrameSequence.frameTempBounds[2] - FrameSequence.frameTempBounds[0]);
                                    this.frameBoundsShort[pos++] = (short)(FrameSequence.frameTempBounds[3] - FrameSequence.frameTempBounds[1]);
                                }
                            }
                        }
                    }
                    else if ((this.modeFlags & 0x4) != 0x0) {
                        this.modeFlags &= ~0x4;
                    }
                }
            }
            catch (final Exception ex) {}
        }
    }
    
    final int getFrameY(final int frame) {
        return ((this.flags & 0x400) == 0x0 && (this.modeFlags & 0x4) == 0x0) ? this.frameBounds[(frame << 2) + 1] : this.frameBoundsShort[(frame << 2) + 1];
    }
    
    final int getTransformedFlags(final int anim, final int frame, final int transform) {
        int result = this.partAttributes[this.animFrameStarts[anim] + frame] & 0xF;
        if ((transform & 0x1) != 0x0) {
            result = (result & ~0x7) | FrameSequence.flipXMap[result & 0x7];
        }
        if ((transform & 0x2) != 0x0) {
            result = (result & ~0x7) | FrameSequence.flipYMap[result & 0x7];
        }
        return ((transform & 0x4) != 0x0) ? ((result & ~0x7) | FrameSequence.rotate270Map[result & 0x7]) : result;
    }
    
    final int getRectCount(final int frame) {
        return (this.frameRectStarts != null) ? (this.frameRectStarts[frame + 1] - this.frameRectStarts[frame]) : 0;
    }
    
    final void fillPixels(final int plane, int first, int last) {
        this.ensureCacheSlot(plane);
        if (this.partCount != 0) {
            if (last == -1) {
                last = this.partCount - 1;
            }
            if ((this.flags & 0x1000008) != 0x0) {
                final int previousPlane = this.currentPlane;
                this.currentPlane = plane;
                for (; first <= last; ++first) {
                    if (((this.partKinds != null) ? this.partKinds[first] : 0) == 0) {
                        int width = this.partWidths[first] & 0xFFFF;
                        int height = this.partHeights[first] & 0xFFFF;
                        if (width > 0 && height > 0) {
                            int[] pixels = this.decodePixels(first);
                            if (pixels != null) {
                                if ((GameLoop.effectFlags & 0x3F7E0) != 0x0) {
                                    pixels = GameLoop.applyEffects(null, pixels, 0, 0, width, height, 0, this.hasTransparency, this.hasAlpha, false);
                                    width = GameLoop.effectScanWidth;
                                    height = GameLoop.effectScanHeight;
                                }
                                final int length = width * height;
                                if ((this.modeFlags & 0x1) == 0x0) {
                                    boolean translucentPixels = false;
                                    for (int i = 0; i < length; ++i) {
                                        if ((pixels[i] & 0xFF000000) != 0xFF000000) {
                                            translucentPixels = true;
                                            break;
                                        }
                                    }
                                    this.planeImages[plane][first] = ScreenFlags.create(pixels, width, height, translucentPixels);
                                    continue;
                                }
                                if (this.planePixels[plane][first] == null || this.planePixels[plane][first].length != length) {
                                    this.planePixels[plane][first] = new int[length];
                                }
                                System.arraycopy(pixels, 0, this.planePixels[plane][first], 0, length);
                            }
                        }
                    }
                }
                this.currentPlane = previousPlane;
            }
        }
    }
    
    final void tintPlane(final int plane, final int alpha) {
        final int[] palette = (int[])this.getPalette(0, plane);
        final int length = palette.length;
        if (this.hasAlpha) {
            for (int i = length - 1; i >= 0; --i) {
                palette[i] = ((palette[i] >>> 24) * alpha >> 8 & 0xFF) << 24 | (palette[i] & 0xFFFFFF);
            }
        }
        else if (this.hasTransparency) {
            final int alphaBits = (alpha & 0xFF) << 24;
            for (int j = length - 1; j >= 0; --j) {
                if ((palette[j] & 0xFFFFFF) != 0xFF00FF && palette[j] >> 24 != 0) {
                    palette[j] = (palette[j] & 0xFFFFFF | alphaBits);
                }
            }
        }
        else {
            final int alphaBits = (alpha & 0xFF) << 24;
            for (int k = length - 1; k >= 0; --k) {
                palette[k] = (palette[k] & 0xFFFFFF | alphaBits);
            }
        }
    }
    
    final void blendPlanes(final int plane, final int source) {
        int index = 0;
        this.hasTransparency = true;
        this.hasAlpha = true;
        final int[] palette = (int[])this.getPalette(0, plane);
        final int[] sourcePalette = (int[])this.getPalette(0, source);
        for (; index < palette.length; ++index) {
            if ((palette[index] & 0xFFFFFF) != 0xFF00FF && palette[index] >> 24 != 0) {
                palette[index] &= 0xFFFFFF;
                palette[index] |= (sourcePalette[index] & 0xFF0000) << 8;
            }
        }
    }
    
    final void setActiveCache(final int activeCacheValue) {
        int i = 0;
        this.activeCacheValue = activeCacheValue;
        if ((this.modeFlags & 0x1) != 0x0) {
            if (this.planePixels == null) {
                this.planePixels = new int[this.planeCount][][];
                for (; i < this.planeCount; ++i) {
                    this.planePixels[i] = new int[this.partCount][];
                }
            }
        }
        else if (this.planeImages == null) {
            this.planeImages = new ScreenFlags[this.planeCount][];
            for (; i < this.planeCount; ++i) {
                this.planeImages[i] = new ScreenFlags[this.partCount];
            }
        }
    }
    
    final int getPartTime(final int anim, final int frame) {
        return this.partTimes[this.animFrameStarts[anim] + frame] & 0xFF;
    }
    
    final int getPartTransform(final int anim, final int frame) {
        return this.partAttributes[this.animFrameStarts[anim] + frame] & 0xF;
    }
    
    final int getPartXAt(final int anim, final int frame) {
        return this.getPartX(this.animFrameStarts[anim] + frame);
    }
    
    final int getPartYAt(final int anim, final int frame) {
        return this.getPartY(this.animFrameStarts[anim] + frame);
    }
    
    final int getPartIndex(final int anim, final int frame) {
        final int index = this.animFrameStarts[anim] + frame;
        int frameId;
        if ((this.flags & 0x200000) != 0x0) {
            frameId = this.partIdsWide[index];
        }
        else {
            frameId = (this.partIds[index] & 0xFF);
        }
        return ((this.flags & 0x200000) == 0x0) ? (frameId | (this.partAttributes[index] & 0xC0) << 2) : frameId;
    }
}
