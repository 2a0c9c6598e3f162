package com.solsatra.android.GAND.GloftNV3M.S800x480;

import device.api.media.Player;
import device.api.media.PlayerFactory;
import app.graphics.Graphics;
import app.graphics.ScreenFlags;

import java.io.ByteArrayInputStream;

/**
 * Holds the static sound channels with their command queues, and the static tiled-layer renderer.
 * Each instance is an animation cursor over a FrameSequence.
 */
final class GameMediaManager implements Runnable {

    private static final int playerCount = 8;
    private static final int attrCount = 20;
    static int masterVolume;
    private static boolean enabled;
    private static boolean initialized = false;
    private static int channelCount;
    private static Player[] players;
    private static byte[][] soundData;
    private static int[] dataLengths;
    private static int[] currentIds;
    private static int[] repeatCounts;
    private static int[] states;
    private static int[] loopLimits;
    private static int[] loopOffsets;
    // Per channel a ring of 7 commands, each command 5 ints.
    private static int[] commandQueue;
    private static int[] queueHeads;
    private static int[] queueSizes;
    private static int[] commandBuffer;
    private static Thread thread;
    private static GameMediaManager worker;
    private static boolean updating;
    private static int sleepMillis = 55;
    private static int[] screenSize;
    static int[][] spriteAttrs;
    private static int layerCount = 16;
    private static int skipIndex = -1;
    private static final int clipCount = 6;
    private static int[][][] clipRects;
    private static ScreenFlags[][] frameImages;
    private static Graphics[][] canvases;
    private static FrameSequence[] sequences;
    private static byte[][][] frameData;
    private static int rectCount;
    int sequenceIndex;
    int frameIndex;
    FrameSequence sequence;
    int drawFlags;
    int posX;
    int posY;
    private int elapsed;
    private int frameInterval;
    private int loopsLeft;
    int pendingIndex;
    private boolean finished;
    int soundOverride;
    private int savedState;

    private static final int wrapIndex(final int n) {
        int n2;
        // Brings n into 0..6 by repeated steps of 7. For example 9 gives 2 and -1 gives 6. A loop
        // is used instead of %, so negative input ends up non-negative.
        for (n2 = n; n2 >= 7; n2 -= 7) {
        }
        while (n2 < 0) {
            n2 += 7;
        }
        return n2;
    }

    private static boolean hasFlag(final int n, final int n2) {
        return (GameMediaManager.spriteAttrs[n][15] & n2) != 0x0;
    }

    private static void setFlag(final int n, final int n2, final boolean b) {
        if (b) {
            final int[] array = GameMediaManager.spriteAttrs[n];
            final int n3 = 15;
            array[n3] |= n2;
        }
        else {
            final int[] array2 = GameMediaManager.spriteAttrs[n];
            final int n4 = 15;
            array2[n4] &= ~n2;
        }
    }

    private static final int resolveOffset(final int n, final int n2) {
        // With flag 8 set, the vertical offset is counted from the bottom. The layer's pixel
        // height minus the screen height minus n2 is returned. For example 960 - 480 - 100 = 380.
        return hasFlag(n, 8) ? (GameMediaManager.spriteAttrs[n][6] - GameMediaManager.screenSize[1] - n2) : n2;
    }

    private static void dequeue(final int n, final int[] array) {
        array[5] = GameMediaManager.queueSizes[n];
        if (GameMediaManager.queueSizes[n] > 0) {
            // Slot `head` of channel n starts at int (n*7 + head)*5, so channel 2 with head 3
            // copies ints 85..89. array[5] holds the queue size from before this removal, so a
            // caller gets 0 when nothing was taken.
            System.arraycopy(GameMediaManager.commandQueue, GameMediaManager.queueHeads[n] * 5 + n * 7 * 5, array, 0, 5);
            GameMediaManager.queueHeads[n] = wrapIndex(GameMediaManager.queueHeads[n] + 1);
            --GameMediaManager.queueSizes[n];
        }
    }

    private static synchronized void enqueue(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        if (GameMediaManager.enabled) {
            final int n7 = GameMediaManager.queueHeads[n];
            final int n8 = GameMediaManager.queueSizes[n];
            final int i = wrapIndex(n7 + n8);
            // Cancel older queued commands of the same kind that this one supersedes.
            for (int j = 0; j < n8; ++j) {
                // Walks the live slots backwards from the newest, wrapping through wrapIndex.
                // Reaching back n8 slots from the tail never passes the head.
                final int n9 = wrapIndex(i - j - 1) * 5 + n * 7 * 5;
                // Setting the kind to 0 cancels the command, and processQueue skips kind 0 through
                // the default case. Kinds other than 1 and 3 are cancelled by any newer one of the
                // same kind. Kinds 1 and 3 are cancelled only when their third int is at least the
                // new one's.
                if (GameMediaManager.commandQueue[n9] == n2 && ((n2 != 3 && n2 != 1) || GameMediaManager.commandQueue[n9 + 2] >= n4)) {
                    GameMediaManager.commandQueue[n9] = 0;
                }
            }
            // The new command goes into the tail slot, head plus size wrapped into 0..6. In a full
            // ring that is the head slot: the oldest command gives way to it.
            if (n8 == 7) {
                GameMediaManager.queueHeads[n] = wrapIndex(n7 + 1);
                --GameMediaManager.queueSizes[n];
            }
            final int n10 = n * 7 * 5 + i * 5;
            GameMediaManager.commandQueue[n10] = n2;
            GameMediaManager.commandQueue[n10 + 1] = n3;
            GameMediaManager.commandQueue[n10 + 2] = n4;
            GameMediaManager.commandQueue[n10 + 3] = n5;
            GameMediaManager.commandQueue[n10 + 4] = n6;
            final int[] queueSizes = GameMediaManager.queueSizes;
            final int n11 = n;
            ++queueSizes[n11];
        }
    }

    static void init(final int n, final int n2) {
        GameMediaManager.screenSize = new int[8];
        GameMediaManager.spriteAttrs = new int[GameMediaManager.layerCount][20];
        GameMediaManager.frameImages = new ScreenFlags[GameMediaManager.layerCount][1];
        GameMediaManager.canvases = new Graphics[GameMediaManager.layerCount][1];
        GameMediaManager.frameData = new byte[GameMediaManager.layerCount][2][];
        GameMediaManager.sequences = new FrameSequence[GameMediaManager.layerCount];
        GameMediaManager.screenSize[2] = 40;
        GameMediaManager.screenSize[4] = 0;
        GameMediaManager.screenSize[5] = 40;
        GameMediaManager.screenSize[7] = 0;
        GameMediaManager.clipRects = new int[GameMediaManager.layerCount][6][4];
        GameMediaManager.screenSize[0] = n;
        GameMediaManager.screenSize[1] = n2;
        GameMediaManager.initialized = true;
    }

    private static void resetSprite(final int n, final boolean b) {
        if (GameMediaManager.initialized) {
            GameMediaManager.spriteAttrs[n] = new int[20];
            if (b) {
                GameMediaManager.frameImages[n] = new ScreenFlags[1];
                GameMediaManager.canvases[n] = new Graphics[1];
            }
            GameMediaManager.frameData[n] = new byte[2][];
            GameMediaManager.sequences[n] = null;
        }
    }

    private static void drawTiles(final Graphics graphics, final int layer, int col, int row, int cols, int rows, int x, int y) {
        // Flag 4 means the layer renders into a wrapping buffer of size attrs[7] x attrs[8]. The
        // target position is then taken modulo the buffer size.
        final boolean wrapped = hasFlag(layer, 4);
        final boolean wrapX = hasFlag(layer, 1);
        final boolean wrapY = hasFlag(layer, 2);
        final int width = GameMediaManager.spriteAttrs[layer][2];
        final int height = GameMediaManager.spriteAttrs[layer][3];
        final int tileW = GameMediaManager.screenSize[2];
        final int tileH = GameMediaManager.screenSize[5];
        final int tileTotal = width * height;
        if (wrapped) {
            // The buffer x of column col is tileW*col modulo the buffer width. A negative result
            // from a negative col is moved back into range just below.
            x = GameMediaManager.screenSize[2] * col % GameMediaManager.spriteAttrs[layer][7] + x;
            y = GameMediaManager.screenSize[5] * row % GameMediaManager.spriteAttrs[layer][8] + y;
            if (x < 0) {
                x += GameMediaManager.spriteAttrs[layer][7];
            }
            if (y < 0) {
                y += GameMediaManager.spriteAttrs[layer][8];
            }
        }
        if (wrapX) {
            while (col < 0) {
                col += width;
            }
            while (col >= width) {
                col -= width;
            }
        }
        else if (!hasFlag(layer, 16)) {
            if (col < 0) {
                x -= col * tileW;
                cols += col;
                col = 0;
                if (wrapped && x >= GameMediaManager.spriteAttrs[layer][7]) {
                    x = 0;
                }
            }
            if (col + cols >= width) {
                cols = width - col - 1;
            }
            // A negative count means nothing is left after clipping, so no tile is drawn.
            if (cols < 0) {
                return;
            }
        }
        if (wrapY) {
            while (row < 0) {
                row += height;
            }
            while (row >= height) {
                row -= height;
            }
        }
        else if (!hasFlag(layer, 32)) {
            if (row < 0) {
                y -= row * tileH;
                rows += row;
                row = 0;
                if (wrapped && y >= GameMediaManager.spriteAttrs[layer][8]) {
                    y = 0;
                }
            }
            if (row + rows >= height) {
                rows = height - row - 1;
            }
            if (rows < 0) {
                return;
            }
        }
        int drawY = y;
        int drawX = x;
        // rows and cols are "last offset" values, so each loop runs one more time than its value
        // (0 draws one row).
        while (rows-- >= 0) {
            int tileCol = col;
            drawX = x;
            for (int left = cols; left >= 0; left--) {
                // index < tileTotal guards against a wrapped column or row still pointing past the
                // map data.
                final int index = tileCol + row * width;
                if (index < tileTotal) {
                    final int value = readTile(layer, 0, index, true);
                    // 0xFFFF marks an empty cell
                    if (value != 65535) {
                        int value2;
                        if (GameMediaManager.frameData[layer][1] == null) {
                            value2 = 0;
                        }
                        else {
                            value2 = readTile(layer, 1, index, false);
                        }
                        // Type 0 sequences take the flip bits themselves. Other types draw from an
                        // anchor that is moved by the bits instead. Bit 1 mirrors in x, bit 2
                        // mirrors in y, and bit 4 shifts x by one tile height, in the direction
                        // set by bit 1.
                        if (GameMediaManager.sequences[layer].getType() == 0) {
                            GameMediaManager.sequences[layer].drawPartCell(graphics, value, drawX, drawY, value2, tileW, tileH);
                        }
                        else {
                            int flippedX;
                            if ((value2 & 0x1) != 0x0) {
                                flippedX = drawX + tileW;
                            }
                            else {
                                flippedX = drawX;
                            }
                            final int flippedY = (value2 & 0x2) != 0x0 ? drawY + tileH : drawY;
                            if ((value2 & 0x4) != 0x0) {
                                if ((value2 & 0x1) != 0x0) {
                                    flippedX -= tileH;
                                }
                                else {
                                    flippedX += tileH;
                                }
                            }
                            GameMediaManager.sequences[layer].drawPart(graphics, value, flippedX, flippedY, value2, 0, 0);
                        }
                    }
                }
                drawX += tileW;
                tileCol++;
                if (tileCol >= width) {
                    if (!wrapX) {
                        break;
                    }
                    tileCol = 0;
                }
                // Inside the wrapping buffer, drawing continues at x 0 once it passes the buffer
                // width. The same happens for y below.
                if (wrapped && drawX >= GameMediaManager.spriteAttrs[layer][7]) {
                    drawX = 0;
                }
            }
            drawY += tileH;
            row++;
            if (row >= height) {
                if (!wrapY) {
                    break;
                }
                row = 0;
            }
            if (wrapped && drawY >= GameMediaManager.spriteAttrs[layer][8]) {
                drawY = 0;
            }
        }
        if (hasFlag(layer, 128)) {
            // Record the (up to four) buffer regions touched by this pass.
            int wrapW;
            int endX;
            if (drawX > x) {
                wrapW = 0;
                endX = drawX;
            }
            else {
                wrapW = drawX;
                endX = GameMediaManager.spriteAttrs[layer][7];
            }
            int wrapH;
            int endY;
            if (drawY > y) {
                endY = drawY;
                wrapH = 0;
            }
            else {
                endY = GameMediaManager.spriteAttrs[layer][8];
                wrapH = drawY;
            }
            // k selects a rectangle: 0 is the main part, 1 is the part wrapped in x, 2 is the part
            // wrapped in y, and 3 is the part wrapped in both. Rectangles with no wrapped extent
            // are skipped. rectCount is not bounded against the 6 slots per layer.
            for (int k = 0; k < 4; k++) {
                if ((k != 1 && k != 3 || wrapW != 0) && (k != 2 && k != 3 || wrapH != 0)) {
                    final int rectX = k != 0 && k != 2 ? 0 : x;
                    final int rectY = k != 0 && k != 1 ? 0 : y;
                    final int rectW = k != 0 && k != 2 ? wrapW : endX - x;
                    final int rectH = k != 0 && k != 1 ? wrapH : endY - y;
                    final int[] array = GameMediaManager.clipRects[layer][GameMediaManager.rectCount];
                    array[0] = rectX;
                    array[1] = rectY;
                    array[2] = rectW;
                    array[3] = rectH;
                    ++GameMediaManager.rectCount;
                }
            }
        }
    }

    private static void drawClipped(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8, final int n9, final int n10, final int n11) {
        // Draws only when the target rectangle (n6,n7,n4,n5) overlaps the clip (n8,n9,n10,n11).
        // The buffer image is offset by the source corner (n2,n3), so only that piece shows
        // through the clip.
        if (n6 <= n8 + n10 && n7 <= n9 + n11 && n6 + n4 >= n8 && n7 + n5 >= n9) {
            GameLoop.setClip(graphics, n6, n7, n4, n5);
            GameLoop.drawImage(graphics, GameMediaManager.frameImages[n][0], n6 - n2, n7 - n3);
        }
    }

    private static int readTile(final int n, final int n2, final int n3, final boolean b) {
        int n4;
        if (b) {
            // Wide tiles are 16-bit values at byte offset index*2, masked to 0..65535. Narrow ones
            // are single unsigned bytes.
            n4 = (GameLoop.readShort(GameMediaManager.frameData[n][n2], n3 << 1) & 0xFFFF);
        }
        else {
            n4 = (GameMediaManager.frameData[n][n2][n3] & 0xFF);
        }
        return n4;
    }

    static void draw(final Graphics graphics, int posX, int posY, final int layer) {
        if (GameMediaManager.initialized) {
            // Layer -1 draws every layer in order, leaving out skipIndex.
            if (layer == -1) {
                for (int i = 0; i < GameMediaManager.layerCount; ++i) {
                    if (i != GameMediaManager.skipIndex) {
                        draw(graphics, posX, posY, i);
                    }
                }
            }
            else {
                int viewW = GameMediaManager.spriteAttrs[layer][18];
                final int viewH = GameMediaManager.spriteAttrs[layer][19];
                // A view size of 0 means the screen size is used, and that value is written back
                // to the attributes.
                if (viewW == 0) {
                    GameMediaManager.spriteAttrs[layer][18] = GameMediaManager.screenSize[0];
                    viewW = GameMediaManager.spriteAttrs[layer][18];
                }
                if (viewH == 0) {
                    GameMediaManager.spriteAttrs[layer][19] = GameMediaManager.screenSize[1];
                    viewW = GameMediaManager.spriteAttrs[layer][18];
                }
                final int[] attrs = GameMediaManager.spriteAttrs[layer];
                // A layer is drawn only when attrs[0] and attrs[1] are both 1, which loadSprite
                // sets.
                if (attrs[0] == 1 && attrs[1] == 1) {
                    final int scrollX = attrs[13] + attrs[16];
                    int scrollY = attrs[14] + attrs[17];
                    if (hasFlag(layer, 4)) {
                        int clipX = 0;
                        int clipY = 0;
                        int clipW = 0;
                        int clipH = 0;
                        if (FrameSequence.targetPixels != null || graphics != null) {
                            clipX = GameLoop.getClipX(graphics);
                            clipY = GameLoop.getClipY(graphics);
                            clipW = GameLoop.getClipWidth(graphics);
                            clipH = GameLoop.getClipHeight(graphics);
                        }
                        if (hasFlag(layer, 128)) {
                            GameMediaManager.rectCount = 0;
                        }
                        // Negative scroll is moved down one tile before dividing, because integer
                        // division rounds toward zero. For example, with tile 40, scroll -10
                        // becomes -50/40 = -1 and not 0.
                        final int adjX = scrollX < 0 ? scrollX - GameMediaManager.screenSize[2] : scrollX;
                        final int adjY = scrollY < 0 ? scrollY - GameMediaManager.screenSize[5] : scrollY;
                        final int firstCol = adjX / GameMediaManager.screenSize[2];
                        final int firstRow = adjY / GameMediaManager.screenSize[5];
                        // The buffer holds attrs[7]/tileW columns, so the last visible column is
                        // that count plus firstCol minus 1.
                        final int lastCol = attrs[7] / GameMediaManager.screenSize[2] + firstCol - 1;
                        final int lastRow = attrs[8] / GameMediaManager.screenSize[5] + firstRow - 1;
                        // Work out which rows have scrolled into the buffer since the last pass.
                        int rowEnd;
                        int rowStart;
                        // attrs[9..12] hold the first col, first row, last col and last row drawn
                        // into the buffer on the last pass, and all are -1 after loading. Only
                        // rows not already present are redrawn. If the old range lies fully on one
                        // side, every row is redrawn.
                        if (attrs[10] == firstRow && attrs[12] == lastRow) {
                            rowEnd = 0;
                            rowStart = 0;
                        }
                        else if (attrs[10] >= firstRow && attrs[12] >= lastRow) {
                            if (attrs[10] > lastRow) {
                                rowEnd = lastRow;
                                rowStart = firstRow;
                            }
                            else {
                                rowEnd = attrs[10] - 1;
                                rowStart = firstRow;
                            }
                        }
                        else if (attrs[12] < firstRow) {
                            rowEnd = lastRow;
                            rowStart = firstRow;
                        }
                        else {
                            rowStart = attrs[12] + 1;
                            rowEnd = lastRow;
                        }
                        if (attrs[9] != firstCol || attrs[11] != lastCol) {
                            int colEnd;
                            int colStart;
                            if (attrs[9] >= firstCol && attrs[11] >= lastCol) {
                                if (attrs[9] > lastCol) {
                                    colEnd = lastCol;
                                    colStart = firstCol;
                                }
                                else {
                                    colEnd = attrs[9] - 1;
                                    colStart = firstCol;
                                }
                            }
                            else if (attrs[11] < firstCol) {
                                colEnd = lastCol;
                                colStart = firstCol;
                            }
                            else {
                                colStart = attrs[11] + 1;
                                colEnd = lastCol;
                            }
                            // Newly exposed columns are drawn only for rows that the row pass
                            // below will not redraw anyway. This stops the rows from being drawn
                            // twice.
                            int rowSpan = lastRow - firstRow;
                            int fromRow;
                            if (attrs[10] == firstRow && attrs[12] == lastRow) {
                                fromRow = firstRow;
                            }
                            else if (attrs[10] >= firstRow && attrs[12] >= lastRow) {
                                rowSpan -= rowEnd - rowStart + 1;
                                fromRow = firstRow + (rowEnd - rowStart + 1);
                            }
                            else {
                                rowSpan -= rowEnd - rowStart + 1;
                                fromRow = firstRow;
                            }
                            if (rowSpan >= 0) {
                                drawTiles(GameMediaManager.canvases[layer][0], layer, colStart, fromRow, colEnd - colStart, rowSpan, 0, 0);
                            }
                            attrs[9] = firstCol;
                            attrs[11] = lastCol;
                        }
                        if (attrs[10] != firstRow || attrs[12] != lastRow) {
                            drawTiles(GameMediaManager.canvases[layer][0], layer, firstCol, rowStart, lastCol - firstCol, rowEnd - rowStart, 0, 0);
                            attrs[10] = firstRow;
                            attrs[12] = lastRow;
                        }
                        if (graphics != null) {
                            int srcX;
                            // Mask 273 is bits 1, 16 and 256. If none is set, the source x is
                            // clamped to the layer width, and the clamped amount shifts the screen
                            // position instead. Otherwise the scroll is wrapped to be
                            // non-negative. Mask 290 does the same for y with bits 2, 32 and 256.
                            if (!hasFlag(layer, 273)) {
                                if (scrollX < 0) {
                                    srcX = 0;
                                    posX -= scrollX;
                                }
                                else if (scrollX > attrs[5] - viewW) {
                                    posX -= scrollX - (attrs[5] - viewW);
                                    srcX = attrs[5] - viewW;
                                }
                                else {
                                    srcX = scrollX;
                                }
                            }
                            else {
                                for (srcX = scrollX; srcX < 0; srcX += attrs[7]) {
                                }
                            }
                            if (!hasFlag(layer, 290)) {
                                if (scrollY < 0) {
                                    posY -= scrollY;
                                    scrollY = 0;
                                }
                                else if (scrollY > attrs[6] - viewH) {
                                    posY -= scrollY - (attrs[6] - viewH);
                                    scrollY = attrs[6] - viewH;
                                }
                            }
                            else {
                                while (scrollY < 0) {
                                    scrollY += attrs[8];
                                }
                            }
                            // The buffer wraps around, so the view may span up to four pieces of it.
                            final int startX = srcX % attrs[7];
                            final int startY = scrollY % attrs[8];
                            final int endX = (srcX + viewW) % attrs[7];
                            final int endY = (scrollY + viewH) % attrs[8];
                            GameLoop.setClip(graphics, clipX, clipY, clipW, clipH);
                            // endX <= startX means the view crosses the right edge of the buffer.
                            // endY <= startY means it crosses the bottom edge. Each crossing
                            // splits the blit, giving 1, 2 or 4 pieces. The clip is reset before
                            // every piece, because drawClipped replaces it.
                            if (endX > startX) {
                                if (endY > startY) {
                                    drawClipped(graphics, layer, startX, startY, viewW, viewH, posX, posY, clipX, clipY, clipW, clipH);
                                }
                                else {
                                    drawClipped(graphics, layer, startX, startY, viewW, viewH - endY, posX, posY, clipX, clipY, clipW, clipH);
                                    GameLoop.setClip(graphics, clipX, clipY, clipW, clipH);
                                    drawClipped(graphics, layer, startX, 0, viewW, endY, posX, posY + (viewH - endY), clipX, clipY, clipW, clipH);
                                }
                            }
                            else if (endY > startY) {
                                drawClipped(graphics, layer, startX, startY, viewW - endX, viewH, posX, posY, clipX, clipY, clipW, clipH);
                                GameLoop.setClip(graphics, clipX, clipY, clipW, clipH);
                                drawClipped(graphics, layer, 0, startY, endX, viewH, posX + (viewW - endX), posY, clipX, clipY, clipW, clipH);
                            }
                            else {
                                drawClipped(graphics, layer, startX, startY, viewW - endX, viewH - endY, posX, posY, clipX, clipY, clipW, clipH);
                                GameLoop.setClip(graphics, clipX, clipY, clipW, clipH);
                                drawClipped(graphics, layer, startX, 0, viewW - endX, endY, posX, viewH - endY + posY, clipX, clipY, clipW, clipH);
                                GameLoop.setClip(graphics, clipX, clipY, clipW, clipH);
                                drawClipped(graphics, layer, 0, startY, endX, viewH - endY, viewW - endX + posX, posY, clipX, clipY, clipW, clipH);
                                GameLoop.setClip(graphics, clipX, clipY, clipW, clipH);
                                drawClipped(graphics, layer, 0, 0, endX, endY, posX + (viewW - endX), posY + (viewH - endY), clipX, clipY, clipW, clipH);
                            }
                            GameLoop.setClip(graphics, clipX, clipY, clipW, clipH);
                        }
                    }
                    else if (graphics != null) {
                        // The non-buffered path draws straight to the screen. It covers the view
                        // with whole tiles and adds one more column or row when the view is not a
                        // multiple of the tile size.
                        final int adjX = scrollX < 0 ? scrollX - GameMediaManager.screenSize[2] : scrollX;
                        final int adjY = scrollY < 0 ? scrollY - GameMediaManager.screenSize[5] : scrollY;
                        final int firstCol = adjX / GameMediaManager.screenSize[2];
                        final int firstRow = adjY / GameMediaManager.screenSize[5];
                        final int fullCols = viewW / GameMediaManager.screenSize[2];
                        final int cols = GameMediaManager.screenSize[2] * fullCols < viewW ? fullCols + 1 : fullCols;
                        final int fullRows = viewH / GameMediaManager.screenSize[5];
                        drawTiles(graphics, layer, firstCol, firstRow, cols, GameMediaManager.screenSize[5] * fullRows < viewH ? fullRows + 1 : fullRows,
                                GameMediaManager.screenSize[2] * firstCol - scrollX + posX, GameMediaManager.screenSize[5] * firstRow - scrollY + posY);
                    }
                }
            }
        }
    }

    static final int getScrollY() {
        // Layer 0's y scroll is mapped back through the same bottom-up rule as resolveOffset.
        return hasFlag(0, 8) ? (GameMediaManager.spriteAttrs[0][6] - GameMediaManager.screenSize[1] - GameMediaManager.spriteAttrs[0][14]) : GameMediaManager.spriteAttrs[0][14];
    }

    static final int getTile(final int col, final int row) {
        // Reads the wide tile value of layer 1 at (col,row). The row is first converted with
        // resolveOffset.
        return readTile(1, 0, resolveOffset(1, row) * GameMediaManager.spriteAttrs[1][2] + col, true);
    }

    static final void setPosition(final int n, final int spriteAttr, final int n2) {
        final int resolveOffset = resolveOffset(n, n2);
        GameMediaManager.spriteAttrs[n][13] = spriteAttr;
        GameMediaManager.spriteAttrs[n][14] = resolveOffset;
        // Flags 16 and 32 clamp the scroll so the screen stays inside the layer. The upper bound
        // is size - screen - 1.
        if (hasFlag(n, 16)) {
            if (GameMediaManager.spriteAttrs[n][13] < 0) {
                GameMediaManager.spriteAttrs[n][13] = 0;
            }
            else if (GameMediaManager.spriteAttrs[n][13] + GameMediaManager.screenSize[0] >= GameMediaManager.spriteAttrs[n][5]) {
                GameMediaManager.spriteAttrs[n][13] = GameMediaManager.spriteAttrs[n][5] - GameMediaManager.screenSize[0] - 1;
            }
        }
        if (hasFlag(n, 32)) {
            if (GameMediaManager.spriteAttrs[n][14] < 0) {
                GameMediaManager.spriteAttrs[n][14] = 0;
            }
            else if (GameMediaManager.spriteAttrs[n][14] + GameMediaManager.screenSize[1] >= GameMediaManager.spriteAttrs[n][6]) {
                GameMediaManager.spriteAttrs[n][14] = GameMediaManager.spriteAttrs[n][6] - GameMediaManager.screenSize[1] - 1;
            }
        }
    }

    static void loadSprite(final int n, final byte[] array, final byte[] array2, final byte[] array3, final FrameSequence frameSequence) {
        if (GameMediaManager.initialized) {
            resetSprite(n, false);
            GameMediaManager.spriteAttrs[n][18] = 0;
            GameMediaManager.spriteAttrs[n][19] = 0;
            // The zeroes just written are replaced right away by the screen size. This matches
            // what draw does with a zero view.
            GameMediaManager.spriteAttrs[n][18] = GameMediaManager.screenSize[0];
            GameMediaManager.spriteAttrs[n][19] = GameMediaManager.screenSize[1];
            GameMediaManager.frameData[n][0] = array2;
            GameMediaManager.frameData[n][1] = array3;
            GameMediaManager.spriteAttrs[n][2] = GameLoop.readShort(array, 0);
            GameMediaManager.spriteAttrs[n][3] = GameLoop.readShort(array, 2);
            GameMediaManager.spriteAttrs[n][5] = GameMediaManager.spriteAttrs[n][2] * GameMediaManager.screenSize[2];
            GameMediaManager.spriteAttrs[n][6] = GameMediaManager.spriteAttrs[n][3] * GameMediaManager.screenSize[5];
            GameMediaManager.sequences[n] = frameSequence;
            // -1 marks that nothing is in the buffer yet, so the first draw fills it completely.
            GameMediaManager.spriteAttrs[n][9] = -1;
            GameMediaManager.spriteAttrs[n][10] = -1;
            GameMediaManager.spriteAttrs[n][11] = -1;
            GameMediaManager.spriteAttrs[n][12] = -1;
            GameMediaManager.spriteAttrs[n][0] = 1;
            GameMediaManager.spriteAttrs[n][1] = 1;
            GameMediaManager.spriteAttrs[n][13] = 0;
            GameMediaManager.spriteAttrs[n][14] = 0;
            GameMediaManager.spriteAttrs[n][16] = 0;
            GameMediaManager.spriteAttrs[n][17] = 0;
            // New layers are clamped in both axes, do not wrap, and have y counted from the top.
            setFlag(n, 1, false);
            setFlag(n, 0x10, true);
            setFlag(n, 2, false);
            setFlag(n, 0x20, true);
            setFlag(n, 8, false);
        }
    }

    final void advance(final int n) {
        if (!this.finished && this.sequenceIndex >= 0) {
            int n2 = 0;
            if (this.sequenceIndex >= 0) {
                // A frame lasts its frame time times frameInterval. A zero result stops the
                // animation from advancing.
                n2 = this.sequence.getPartAnchor(this.sequenceIndex, this.frameIndex) * this.frameInterval;
            }
            if (n2 != 0) {
                // elapsed is checked before the current tick is added, so a frame change shows up
                // one call later. Leftover time is kept.
                if (this.elapsed >= n2) {
                    this.elapsed -= n2;
                    if (this.frameIndex < this.sequence.getPartFlagByte(this.sequenceIndex) - 1) {
                        ++this.frameIndex;
                    }
                    else if (this.loopsLeft != 0) {
                        // A negative loopsLeft loops forever. Zero finishes at the last frame.
                        if (this.loopsLeft > 0) {
                            --this.loopsLeft;
                        }
                        this.frameIndex = 0;
                    }
                    else {
                        this.finished = true;
                    }
                }
                this.elapsed += n;
            }
        }
    }

    final void reset() {
        this.posX = 0;
        this.posY = 0;
        this.sequenceIndex = -1;
        this.frameIndex = 0;
        this.sequence = null;
        this.drawFlags = 0;
        this.elapsed = 0;
        this.loopsLeft = 1;
        this.pendingIndex = -1;
        this.finished = true;
        this.soundOverride = -1;
        this.savedState = -1;
    }

    final void setSequence(final FrameSequence sequence) {
        this.sequence = sequence;
        if (sequence != null) {
            this.playSequence(-1, -1);
        }
        else {
            this.sequenceIndex = -1;
        }
    }

    final void playSequence(final int sequenceIndex, final int n) {
        // A call repeating the running sequence does nothing, so the animation is not restarted. n
        // is the play count: with n 0, loopsLeft is -1, which means endless.
        if (this.finished || sequenceIndex != this.sequenceIndex) {
            this.sequenceIndex = sequenceIndex;
            this.frameInterval = GameMediaManager.sleepMillis;
            this.normalizeFrame(0);
            this.loopsLeft = n - 1;
            this.finished = false;
        }
    }

    final int getFrameId() {
        return (this.sequence != null && this.sequenceIndex != -1) ? this.sequence.getPartIndex(this.sequenceIndex, this.frameIndex) : -1;
    }

    final int getFrameCount() {
        int length;
        if (this.sequenceIndex >= 0) {
            length = this.sequence.getPartFlagByte(this.sequenceIndex);
        }
        else {
            length = -1;
        }
        return length;
    }

    final boolean isDone() {
        boolean finished = true;
        if (this.sequenceIndex < 0) {
            finished = true;
        }
        else if (this.loopsLeft < 0) {
            // Endless sequences never report done.
            finished = false;
        }
        else {
            finished = this.finished;
        }
        return finished;
    }

    final int normalizeFrame(final int n) {
        int frameIndex;
        if (this.sequenceIndex < 0) {
            frameIndex = -1;
        }
        else {
            frameIndex = n;
            final int frameCount = this.getFrameCount();
            int n2 = n;
            while (true) {
                n2 = frameIndex;
                // Steps the index down by the frame count until it is no more than the count. The
                // count itself is accepted, so the result can reach one past the last frame.
                if (frameIndex <= frameCount) {
                    break;
                }
                frameIndex = n2 - frameCount;
            }
            this.frameIndex = n2;
            this.elapsed = 0;
            frameIndex = n2;
        }
        return frameIndex;
    }

    final void render() {
        if (this.sequenceIndex >= 0) {
            if (this.soundOverride != -1 && this.soundOverride != 100) {
                GameLoop.enableEffect(13);
                GameLoop.setEffectAmount(this.soundOverride);
                if (this.savedState != -1) {
                    GameLoop.effectParams[13][2] = this.savedState;
                }
            }
            else if (this.savedState != -1) {
                GameLoop.enableEffect(12);
                GameLoop.effectParams[12][1] = this.savedState;
            }
            // pendingIndex changes the sequence's index for this one draw only. The old index is
            // put back afterwards.
            if (this.pendingIndex != -1) {
                final int index = this.sequence.getPlane();
                this.sequence.setPlane(this.pendingIndex);
                this.sequence.drawPartAt(GameLoop.drawTarget, this.sequenceIndex, this.frameIndex, this.posX, this.posY, this.drawFlags);
                this.sequence.setPlane(index);
            }
            else {
                this.sequence.drawPartAt(GameLoop.drawTarget, this.sequenceIndex, this.frameIndex, this.posX, this.posY, this.drawFlags);
            }
            // Clears the render flag bits set by this draw (mask 0x3f7e0).
            GameLoop.effectFlags &= ~0x3f7e0;
        }
    }

    GameMediaManager(final FrameSequence sequence, final int posX, final int posY) {
        this.reset();
        this.posX = posX;
        this.posY = posY;
        this.setSequence(sequence);
    }

    GameMediaManager() {
        this.reset();
    }

    static boolean hasSoundData(final int n) {
        return GameMediaManager.soundData != null && n < GameMediaManager.soundData.length && GameMediaManager.soundData[n] != null;
    }

    static int getCurrentId(final int n) {
        return GameMediaManager.enabled && GameMediaManager.currentIds != null ? GameMediaManager.currentIds[n] : -1;
    }

    static void initPlayers() {
        GameMediaManager.players = new Player[8];
        GameMediaManager.currentIds = new int[8];
        GameMediaManager.repeatCounts = new int[8];
        GameMediaManager.states = new int[8];
        GameMediaManager.loopLimits = new int[8];
        GameMediaManager.loopOffsets = new int[8];
        // 8 channels × 7 slots × 5 ints = 280.
        GameMediaManager.commandQueue = new int[280];
        GameMediaManager.queueHeads = new int[8];
        GameMediaManager.queueSizes = new int[8];
        GameMediaManager.commandBuffer = new int[6];
        for (int i = 0; i < 8; ++i) {
            GameMediaManager.currentIds[i] = -1;
            GameMediaManager.queueHeads[i] = 0;
            GameMediaManager.queueSizes[i] = 0;
        }
        // channelCount is the number of sound data slots (61), not the number of players (8).
        GameMediaManager.channelCount = 61;
        GameMediaManager.soundData = new byte[61][];
        GameMediaManager.dataLengths = new int[GameMediaManager.channelCount];
        GameMediaManager.masterVolume = 100;
        GameMediaManager.enabled = true;
        GameMediaManager.worker = new GameMediaManager();
        (GameMediaManager.thread = new Thread(GameMediaManager.worker)).start();
    }

    static void startThread() {
        // A thread that has finished cannot be started again, so this call throws
        // IllegalThreadStateException. A thread that is still running is left alone.
        if (GameMediaManager.thread != null && !GameMediaManager.thread.isAlive()) {
            GameMediaManager.thread.start();
        }
    }

    static void allocateSlot(final int n) {
        resetSprite(n, true);
    }

    static void loadData(final String s, final int n) {
        if (GameMediaManager.enabled) {
            if (n >= 0) {
                GameLoop.openSource(s);
                final byte[] entry = GameLoop.readEntry(n);
                final int entryLength = GameLoop.entryLength;
                // enabled is checked a second time after the read, which may take time.
                if (GameMediaManager.enabled) {
                    if (entry != null) {
                        if (entry.length > 0) {
                            GameMediaManager.soundData[n] = entry;
                            GameMediaManager.dataLengths[n] = entryLength;
                        }
                    }
                }
            }
        }
    }

    static void unloadData(final int n) {
        if (GameMediaManager.enabled && n >= 0) {
            GameMediaManager.soundData[n] = null;
        }
    }

    private static void loadPlayer(final int n, final int n2, final int n3) {
        // A channel that is playing keeps its sound unless the priority stored for the current one
        // is at least the new request's third value: the lower value wins.
        if (GameMediaManager.states[n] != 2 || GameMediaManager.repeatCounts[n] >= n3) {
            // The player is rebuilt only for a different sound, or after it was released (state
            // 0). States are 0 released, 1 prepared or stopped, 2 playing, 3 paused.
            if (GameMediaManager.currentIds[n] != n2 || GameMediaManager.states[n] == 0) {
                releasePlayer(n);
                if (GameMediaManager.players[n] == null) {
                    if (GameMediaManager.soundData[n2] == null) {
                        return;
                    }
                    final ByteArrayInputStream stream = new ByteArrayInputStream(GameMediaManager.soundData[n2]);
                    GameLoop.setStreamLength(GameMediaManager.dataLengths[n2]);
                    GameMediaManager.players[n] = PlayerFactory.create(stream);
                }
                if (GameMediaManager.players[n] != null) {
                    GameMediaManager.players[n].prepare();
                    GameMediaManager.states[n] = 1;
                    GameMediaManager.currentIds[n] = n2;
                }
            }
        }
    }

    static void queuePlay(final int n, final int n2, final int n3, final int n4) {
        if (n2 >= 0) {
            // The command is kind 3 (play). Its slots hold sound id n2, priority n4, 100, and loop
            // count n3.
            enqueue(n, 3, n2, n4, 100, n3);
        }
    }

    static void updateAll() {
        int i = 0;
        try {
            while (i < 8) {
                // A stop is queued on every channel. The queue is then drained directly, since the
                // worker thread's pass may not run while the loop is halted.
                stopAll(i++);
            }
            if (GameLoop.halted) {
                processQueue();
            }
            if (GameLoop.halted) {
                processQueue();
            }
        }
        catch (Exception ex) {}
    }

    static void setVolume(final int masterVolume) {
        if (GameMediaManager.enabled) {
            GameMediaManager.masterVolume = masterVolume;
            for (int i = 0; i < 8; ++i) {
                try {
                    final int[] loopLimits = GameMediaManager.loopLimits;
                    if (GameMediaManager.enabled) {
                        final Player[] players = GameMediaManager.players;
                    }
                }
                catch (Exception ex) {
                    return;
                }
            }
        }
    }

    static final void stopAll(final int n) {
        enqueue(n, 4, -1, -1, -1, -1);
    }

    private static void releasePlayer(final int n) {
        if (GameMediaManager.enabled) {
            if (GameMediaManager.players[n] != null) {
                GameMediaManager.players[n].stop();
                GameMediaManager.players[n].deallocate();
                GameMediaManager.players[n].close();
                GameMediaManager.players[n] = null;
            }
            GameMediaManager.states[n] = 0;
            GameMediaManager.currentIds[n] = -1;
        }
    }

    protected static boolean isPlaying(final int n) {
        // 400 is the player's started state.
        return GameMediaManager.enabled && n < 8 && GameMediaManager.players[n] != null && GameMediaManager.players[n].getState() == 400;
    }

    private static synchronized void processQueue() {
        if (GameMediaManager.enabled) {
            // The worker thread and updateAll drain the queues one at a time, and no command is
            // queued meanwhile.
            if (!GameMediaManager.updating) {
                GameMediaManager.updating = true;
                for (int i = 0; i < 8; ++i) {
                    dequeue(i, GameMediaManager.commandBuffer);
                    if (GameMediaManager.commandBuffer[5] > 0) {
                        // A channel marked as playing that has stopped by itself falls back to
                        // state 1, so it can be restarted.
                        if (GameMediaManager.states[i] == 2) {
                            boolean playing = false;
                            try {
                                playing = isPlaying(i);
                            }
                            catch (Exception ex) {}
                            if (!playing) {
                                GameMediaManager.states[i] = 1;
                            }
                        }
                        while (GameMediaManager.commandBuffer[5] > 0) {
                            try {
                                switch (GameMediaManager.commandBuffer[0]) {
                                    case 1: {
                                        loadPlayer(i, GameMediaManager.commandBuffer[1], GameMediaManager.commandBuffer[2]);
                                        break;
                                    }
                                    case 2: {
                                        releasePlayer(i);
                                        break;
                                    }
                                    case 3: {
                                        final int n = GameMediaManager.commandBuffer[1];
                                        final int n2 = GameMediaManager.commandBuffer[2];
                                        final int n3 = GameMediaManager.commandBuffer[4];
                                        final int n4 = GameMediaManager.commandBuffer[3];
                                        if (!GameLoop.halted) {
                                            loadPlayer(i, n, n2);
                                            if (!GameLoop.halted && GameMediaManager.states[i] == 1 && GameMediaManager.players[i] != null) {
                                                // A loop count of 0 becomes -1, which means the
                                                // sound repeats without end.
                                                if (n3 == 0) {
                                                    GameMediaManager.players[i].setLoopCount(-1);
                                                }
                                                else {
                                                    GameMediaManager.players[i].setLoopCount(n3);
                                                }
                                                GameMediaManager.players[i].setMediaTime(0L);
                                                GameMediaManager.players[i].start();
                                                GameMediaManager.states[i] = 2;
                                                GameMediaManager.loopLimits[i] = n4;
                                                GameMediaManager.loopOffsets[i] = n3;
                                                GameMediaManager.repeatCounts[i] = n2;
                                                GameMediaManager.currentIds[i] = n;
                                            }
                                        }
                                        break;
                                    }
                                    case 4: {
                                        if (GameMediaManager.players[i] != null) {
                                            GameMediaManager.players[i].stop();
                                            GameMediaManager.states[i] = 1;
                                        }
                                        break;
                                    }
                                    case 5: {
                                        if (GameMediaManager.states[i] == 2 && GameMediaManager.players[i] != null) {
                                            GameMediaManager.players[i].stop();
                                            GameMediaManager.states[i] = 3;
                                        }
                                        break;
                                    }
                                    case 6: {
                                        if (GameMediaManager.states[i] == 3 && GameMediaManager.players[i] != null) {
                                            GameMediaManager.players[i].start();
                                            GameMediaManager.states[i] = 2;
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                            catch (Exception ex2) {}
                            dequeue(i, GameMediaManager.commandBuffer);
                        }
                    }
                }
                GameMediaManager.updating = false;
            }
        }
    }

    @Override
    public final void run() {
        // The loop ends only when thread is set to null. Each pass drains the queues and then
        // sleeps 55 ms.
        while (GameMediaManager.thread != null) {
            processQueue();
            try {
                Thread.sleep(55L);
            }
            catch (Exception ex) {
            }
        }
    }
}
