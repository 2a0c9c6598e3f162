/*
 * Mixes three jobs that share static state. The first is a sound system: callers queue commands
 * into a seven-slot ring per channel, and a background thread drains the rings about every 55 ms
 * and drives one Player per channel. The second is a tile-layer renderer. It keeps up to 16 layers
 * of cell data and either draws visible cells straight to a Graphics or keeps a wrapping
 * off-screen buffer that is only patched where new rows or columns scroll in. The third is
 * per-instance animation playback over a FrameSequence. init must run before any layer call, and
 * initPlayers before any sound call; until then the guarded entry points do nothing.
 */
package com.solsatra.android.GAND.GloftNV3M.S800x480;

import device.api.media.Player;
import device.api.media.PlayerFactory;
import app.graphics.Graphics;
import app.graphics.ScreenFlags;

import java.io.ByteArrayInputStream;

/**
 * Instances hold only animation playback state: sequence, frame, timer and loops. All sound and
 * layer state is static and shared. The Runnable side is used only by the one worker instance that
 * initPlayers creates.
 */
final class GameMediaManager implements Runnable {

    /**
     * Number of sound channels. Each channel has its own player, state, priority and command ring.
     */
    private static final int playerCount = 8;
    /**
     * Ints per layer row in layerAttrs.
     */
    private static final int attrCount = 20;
    /**
     * Starts at 100 in initPlayers and changes only through setVolume, which ignores calls while
     * sound is disabled.
     */
    static int masterVolume;
    /**
     * Set true only by initPlayers. Every sound entry point checks it, so sound calls made before
     * that are ignored.
     */
    private static boolean enabled;
    /**
     * Set by init. resetLayer, loadLayer and draw do nothing until it is true.
     */
    private static boolean initialized = false;
    /**
     * Sizes dataLengths. It matches the 61 soundData slots.
     */
    private static int soundCount;
    private static Player[] players;
    /**
     * Raw sound bytes indexed by sound id, filled by loadData. A null entry means the sound is not
     * loaded and cannot be played.
     */
    private static byte[][] soundData;
    /**
     * Byte length reported by GameLoop.entryLength for each loaded id. It is handed to
     * GameLoop.setStreamLength before a player is built from that id.
     */
    private static int[] dataLengths;
    /**
     * Sound id held by each channel, or -1 when the channel has none (initPlayers and
     * releasePlayer set -1).
     */
    private static int[] currentIds;
    private static int[] priorities;
    /**
     * Per-channel state as used in processQueue: 0 released, 1 prepared or stopped, 2 playing, 3
     * paused.
     */
    private static int[] states;
    private static int[] volumes;
    private static int[] loopCounts;
    // Per channel a ring of 7 commands, each command 5 ints.
    private static int[] commandQueue;
    /**
     * Index of the oldest queued command per channel, always kept in 0..6 through wrapIndex.
     */
    private static int[] queueHeads;
    /**
     * Number of queued commands per channel, 0..7. Cancelled commands still count until they are
     * drained.
     */
    private static int[] queueSizes;
    /**
     * Scratch for dequeue. Ints 0..4 hold the command and int 5 holds the queue size before
     * removal. Only processQueue uses it, and it runs synchronized.
     */
    private static int[] commandBuffer;
    /**
     * The worker loop in run keeps going while this is non-null.
     */
    private static Thread thread;
    private static GameMediaManager worker;
    /**
     * Set while processQueue is draining, so a nested call returns at once instead of draining the
     * rings a second time.
     */
    private static boolean updating;
    /**
     * Multiplier from a sequence's part time to milliseconds. playSequence copies it into
     * frameInterval, so a part time of 2 lasts 110 ms.
     */
    private static int sleepMillis = 55;
    /**
     * Slots 0 and 1 hold the screen width and height from init. Slots 2 and 5 hold the 40-pixel
     * cell width and height that every cell and pixel conversion divides by.
     */
    private static int[] screenSize;
    /**
     * Per layer: [0],[1] must both be 1 to draw. [2],[3] are the size in cells and [5],[6] the
     * size in pixels. [7],[8] are the buffer size in buffer mode. [9]..[12] are the first column,
     * first row, last column and last row already in the buffer. [13],[14] hold the scroll and
     * [16],[17] an extra offset. [15] holds flag bits and [18],[19] the view size.
     */
    static int[][] layerAttrs;
    /**
     * Fixed layer count. It sizes every per-layer array in init, and draw(-1) loops over it.
     */
    private static int layerCount = 16;
    /**
     * Layer that draw(-1) passes over. -1 passes over none.
     */
    private static int skipIndex = -1;
    private static final int clipCount = 6;
    /**
     * Per layer, up to six x,y,w,h rectangles recorded by drawTiles when flag 128 is set.
     * rectCount indexes them.
     */
    private static int[][][] clipRects;
    /**
     * Per-layer buffer image that drawClipped copies to the screen in buffer mode.
     */
    private static ScreenFlags[][] frameImages;
    /**
     * Per-layer Graphics that draw passes to drawTiles to paint newly exposed cells into the
     * buffer.
     */
    private static Graphics[][] canvases;
    private static FrameSequence[] sequences;
    /**
     * Per layer, [0] holds 16-bit cell values and [1] holds optional one-byte cell flags. Both are
     * read through readTile.
     */
    private static byte[][][] frameData;
    /**
     * Count of rectangles stored in clipRects. One counter serves all layers, and draw resets it
     * to 0 for a flag-128 layer.
     */
    private static int rectCount;
    /**
     * Index of the animation inside the sequence. -1 means nothing to play, and then advance,
     * render and getFrameCount do nothing or return -1.
     */
    int sequenceIndex;
    int frameIndex;
    FrameSequence sequence;
    int drawFlags;
    int posX;
    int posY;
    private int elapsed;
    private int frameInterval;
    /**
     * Repeats left after the current pass. 0 finishes at the last frame, and a negative value
     * loops forever because advance only decrements positive counts.
     */
    private int loopsLeft;
    /**
     * Plane set on the sequence for the duration of one render. -1 leaves it as is.
     */
    int planeOverride;
    private boolean finished;
    /**
     * Scale in percent for render. -1 and 100 both mean no scaling.
     */
    int scalePercent;
    private int alpha;

    /**
     * Ring index helper for the seven slots of each channel's command queue.
     */
    private static final int wrapIndex(final int index) {
        int wrapped;
        // Brings index into 0..6 by repeated steps of 7. For example 9 gives 2 and -1 gives 6. A
        // loop is used instead of %, so negative input ends up non-negative.
        for (wrapped = index; wrapped >= 7; wrapped -= 7) {
        }
        while (wrapped < 0) {
            wrapped += 7;
        }
        return wrapped;
    }

    /**
     * Tests bits of attribute 15. Bit 1 wraps columns, 2 wraps rows, 4 uses the buffer, 8 counts Y
     * from the bottom, 16 and 32 clamp X and Y, and 128 records drawn rectangles.
     */
    private static boolean hasFlag(final int layer, final int flag) {
        return (GameMediaManager.layerAttrs[layer][15] & flag) != 0x0;
    }

    private static void setFlag(final int layer, final int flag, final boolean on) {
        if (on) {
            GameMediaManager.layerAttrs[layer][15] |= flag;
        }
        else {
            GameMediaManager.layerAttrs[layer][15] &= ~flag;
        }
    }

    private static final int resolveOffset(final int layer, final int offset) {
        // With flag 8 set, the vertical offset is counted from the bottom. The layer's pixel
        // height minus the screen height minus offset is returned. For example
        // 960 - 480 - 100 = 380.
        return hasFlag(layer, 8) ? (GameMediaManager.layerAttrs[layer][6] - GameMediaManager.screenSize[1] - offset) : offset;
    }

    /**
     * Takes the oldest command of a channel, so the commands of one channel run in the order they
     * were queued.
     */
    private static void dequeue(final int channel, final int[] command) {
        command[5] = GameMediaManager.queueSizes[channel];
        if (GameMediaManager.queueSizes[channel] > 0) {
            // Slot `head` of a channel starts at int (channel*7 + head)*5, so channel 2 with head 3
            // copies ints 85..89. command[5] holds the queue size from before this removal, so a
            // caller gets 0 when nothing was taken.
            System.arraycopy(GameMediaManager.commandQueue, GameMediaManager.queueHeads[channel] * 5 + channel * 7 * 5, command, 0, 5);
            GameMediaManager.queueHeads[channel] = wrapIndex(GameMediaManager.queueHeads[channel] + 1);
            --GameMediaManager.queueSizes[channel];
        }
    }

    /**
     * Synchronized on the class like processQueue, so the worker never reads a ring that is half
     * written.
     */
    private static synchronized void enqueue(final int channel, final int kind, final int soundId, final int priority, final int volume, final int loopCount) {
        if (GameMediaManager.enabled) {
            final int head = GameMediaManager.queueHeads[channel];
            final int size = GameMediaManager.queueSizes[channel];
            final int tail = wrapIndex(head + size);
            // Cancel older queued commands of the same kind that this one supersedes.
            for (int j = 0; j < size; ++j) {
                // Walks the live slots backwards from the newest, wrapping through wrapIndex.
                // Reaching back size slots from the tail never passes the head.
                final int slot = wrapIndex(tail - j - 1) * 5 + channel * 7 * 5;
                // Kinds other than 1 and 3 cancel every older command of the same kind. Kinds 1
                // and 3 cancel only older ones whose priority is at least the new one. For
                // example, a queued play with priority 5 is cancelled by a new play with priority
                // 3 but kept when the new one has priority 7.
                if (GameMediaManager.commandQueue[slot] == kind && ((kind != 3 && kind != 1) || GameMediaManager.commandQueue[slot + 2] >= priority)) {
                    // Kind 0 stays in its slot and still counts in the size. processQueue's switch
                    // reaches no case for it, so it is skipped when drained.
                    GameMediaManager.commandQueue[slot] = 0;
                }
            }
            // The new command goes into the tail slot, head plus size wrapped into 0..6. In a full
            // ring that is the head slot: the oldest command gives way to it.
            if (size == 7) {
                // For example, head 2 and size 7 give tail wrapIndex(9) = 2. The head moves to 3
                // and the size drops to 6, so the write below replaces the oldest command and the
                // size returns to 7.
                GameMediaManager.queueHeads[channel] = wrapIndex(head + 1);
                --GameMediaManager.queueSizes[channel];
            }
            final int offset = channel * 7 * 5 + tail * 5;
            GameMediaManager.commandQueue[offset] = kind;
            GameMediaManager.commandQueue[offset + 1] = soundId;
            GameMediaManager.commandQueue[offset + 2] = priority;
            GameMediaManager.commandQueue[offset + 3] = volume;
            GameMediaManager.commandQueue[offset + 4] = loopCount;
            ++GameMediaManager.queueSizes[channel];
        }
    }

    /**
     * Allocates empty state for all 16 layers and sets 40-by-40 cells. A second call discards
     * every loaded layer.
     */
    static void init(final int width, final int height) {
        GameMediaManager.screenSize = new int[8];
        GameMediaManager.layerAttrs = new int[GameMediaManager.layerCount][GameMediaManager.attrCount];
        GameMediaManager.frameImages = new ScreenFlags[GameMediaManager.layerCount][1];
        GameMediaManager.canvases = new Graphics[GameMediaManager.layerCount][1];
        GameMediaManager.frameData = new byte[GameMediaManager.layerCount][2][];
        GameMediaManager.sequences = new FrameSequence[GameMediaManager.layerCount];
        GameMediaManager.screenSize[2] = 40;
        GameMediaManager.screenSize[4] = 0;
        GameMediaManager.screenSize[5] = 40;
        GameMediaManager.screenSize[7] = 0;
        GameMediaManager.clipRects = new int[GameMediaManager.layerCount][GameMediaManager.clipCount][4];
        GameMediaManager.screenSize[0] = width;
        GameMediaManager.screenSize[1] = height;
        GameMediaManager.initialized = true;
    }

    /**
     * Replaces the attribute row with zeros, which clears the active markers and all flags, and
     * drops cell data and the sequence. Images and canvases are dropped only when clearImages is
     * true: loadLayer passes false to keep the buffer, and allocateSlot passes true.
     */
    private static void resetLayer(final int layer, final boolean clearImages) {
        if (GameMediaManager.initialized) {
            GameMediaManager.layerAttrs[layer] = new int[GameMediaManager.attrCount];
            if (clearImages) {
                GameMediaManager.frameImages[layer] = new ScreenFlags[1];
                GameMediaManager.canvases[layer] = new Graphics[1];
            }
            GameMediaManager.frameData[layer] = new byte[2][];
            GameMediaManager.sequences[layer] = null;
        }
    }

    /**
     * Draws cols+1 by rows+1 cells from (col,row) with the top-left cell at pixel (x,y), because
     * both loops run while the count is still at least 0. The target is either the screen or, with
     * flag 4, the layer's wrapping buffer.
     */
    private static void drawTiles(final Graphics graphics, final int layer, int col, int row, int cols, int rows, int x, int y) {
        final boolean wrapped = hasFlag(layer, 4);
        final boolean wrapX = hasFlag(layer, 1);
        final boolean wrapY = hasFlag(layer, 2);
        final int width = GameMediaManager.layerAttrs[layer][2];
        final int height = GameMediaManager.layerAttrs[layer][3];
        final int tileW = GameMediaManager.screenSize[2];
        final int tileH = GameMediaManager.screenSize[5];
        final int tileTotal = width * height;
        if (wrapped) {
            // In buffer mode, pixel positions are reduced modulo the buffer size. With 40-pixel
            // cells and a buffer 880 wide, column 25 maps to 1000 % 880 = 120. Column -2 gives
            // -80, which the next step turns into 800.
            x = GameMediaManager.screenSize[2] * col % GameMediaManager.layerAttrs[layer][7] + x;
            y = GameMediaManager.screenSize[5] * row % GameMediaManager.layerAttrs[layer][8] + y;
            if (x < 0) {
                x += GameMediaManager.layerAttrs[layer][7];
            }
            if (y < 0) {
                y += GameMediaManager.layerAttrs[layer][8];
            }
        }
        // With column wrap, the start column is brought into 0..width-1, and the loop below
        // restarts at 0 after the last column.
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
                if (wrapped && x >= GameMediaManager.layerAttrs[layer][7]) {
                    x = 0;
                }
            }
            // Keeps the last drawn column at width-1. Width 50, col 45 and cols 10 give cols 4, so
            // columns 45..49 are drawn.
            if (col + cols >= width) {
                cols = width - col - 1;
            }
            // Negative means no column of the map is left in range, as when col lies past the
            // right edge.
            if (cols < 0) {
                return;
            }
        }
        // Rows get the same wrap or trim as columns, using height, tileH and flag 32.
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
                if (wrapped && y >= GameMediaManager.layerAttrs[layer][8]) {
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
        while (rows-- >= 0) {
            int tileCol = col;
            drawX = x;
            for (int left = cols; left >= 0; left--) {
                // Cells are stored row by row, so cell (c,r) is at c + r*width.
                final int index = tileCol + row * width;
                // Skips cells past the end of the cell array instead of reading beyond it.
                if (index < tileTotal) {
                    final int value = readTile(layer, 0, index, true);
                    // 0xFFFF marks an empty cell
                    if (value != 65535) {
                        int flags;
                        if (GameMediaManager.frameData[layer][1] == null) {
                            flags = 0;
                        }
                        else {
                            flags = readTile(layer, 1, index, false);
                        }
                        // Type 0 sequences draw a cell sized to the tile. Other types draw a part
                        // at a shifted anchor: flag bit 1 moves x to the cell's right edge, bit 2
                        // moves y to the bottom, and bit 4 shifts x by tileH. For example, drawX
                        // 80 with bits 1 and 4 gives 80+40-40 = 80, and bit 4 alone gives 120.
                        if (GameMediaManager.sequences[layer].getType() == 0) {
                            GameMediaManager.sequences[layer].drawPartCell(graphics, value, drawX, drawY, flags, tileW, tileH);
                        }
                        else {
                            int flippedX;
                            if ((flags & 0x1) != 0x0) {
                                flippedX = drawX + tileW;
                            }
                            else {
                                flippedX = drawX;
                            }
                            final int flippedY = (flags & 0x2) != 0x0 ? drawY + tileH : drawY;
                            if ((flags & 0x4) != 0x0) {
                                if ((flags & 0x1) != 0x0) {
                                    flippedX -= tileH;
                                }
                                else {
                                    flippedX += tileH;
                                }
                            }
                            GameMediaManager.sequences[layer].drawPart(graphics, value, flippedX, flippedY, flags, 0, 0);
                        }
                    }
                }
                drawX += tileW;
                tileCol++;
                // Past the last column, the row either stops or, with column wrap, carries on from
                // column 0.
                if (tileCol >= width) {
                    if (!wrapX) {
                        break;
                    }
                    tileCol = 0;
                }
                // In buffer mode, drawing continues from the buffer's left edge once it passes the
                // right edge.
                if (wrapped && drawX >= GameMediaManager.layerAttrs[layer][7]) {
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
            if (wrapped && drawY >= GameMediaManager.layerAttrs[layer][8]) {
                drawY = 0;
            }
        }
        if (hasFlag(layer, 128)) {
            // Record the (up to four) buffer regions touched by this pass.
            int wrapW;
            int endX;
            // drawX is where the last row ended. If it is right of x, the pass did not cross the
            // buffer edge and one span x..drawX covers it. Otherwise it covers x..buffer width
            // plus 0..drawX. Example: buffer 880, x 800 and four 40-px cells end at drawX 80,
            // giving wrapW 80 and endX 880.
            if (drawX > x) {
                wrapW = 0;
                endX = drawX;
            }
            else {
                wrapW = drawX;
                endX = GameMediaManager.layerAttrs[layer][7];
            }
            int wrapH;
            int endY;
            if (drawY > y) {
                endY = drawY;
                wrapH = 0;
            }
            else {
                endY = GameMediaManager.layerAttrs[layer][8];
                wrapH = drawY;
            }
            // k 0 is the main piece, 1 the part wrapped to the left edge, 2 the part wrapped to
            // the top and 3 the corner. Pieces 1 and 3 need wrapW, and 2 and 3 need wrapH. The
            // example above records (800,y,80,h) and (0,y,80,h).
            for (int k = 0; k < 4; k++) {
                if ((k != 1 && k != 3 || wrapW != 0) && (k != 2 && k != 3 || wrapH != 0)) {
                    final int rectX = k != 0 && k != 2 ? 0 : x;
                    final int rectY = k != 0 && k != 1 ? 0 : y;
                    final int rectW = k != 0 && k != 2 ? wrapW : endX - x;
                    final int rectH = k != 0 && k != 1 ? wrapH : endY - y;
                    final int[] rect = GameMediaManager.clipRects[layer][GameMediaManager.rectCount];
                    rect[0] = rectX;
                    rect[1] = rectY;
                    rect[2] = rectW;
                    rect[3] = rectH;
                    ++GameMediaManager.rectCount;
                }
            }
        }
    }

    private static void drawClipped(final Graphics graphics, final int layer, final int srcX, final int srcY, final int width, final int height, final int x, final int y, final int clipX, final int clipY, final int clipW, final int clipH) {
        // Draws only when the target rectangle (x,y,width,height) overlaps the clip
        // (clipX,clipY,clipW,clipH). The buffer image is offset by the source corner (srcX,srcY),
        // so only that piece shows through the clip.
        if (x <= clipX + clipW && y <= clipY + clipH && x + width >= clipX && y + height >= clipY) {
            // The clip is set to the target rectangle, and the image is placed at (x-srcX, y-srcY)
            // so that buffer pixel (srcX,srcY) lands at (x,y). This replaces the caller's clip,
            // which draw restores between pieces.
            GameLoop.setClip(graphics, x, y, width, height);
            GameLoop.drawImage(graphics, GameMediaManager.frameImages[layer][0], x - srcX, y - srcY);
        }
    }

    /**
     * Wide reads take two bytes at offset index*2 and mask them to 0..65535. Narrow reads take one
     * byte masked to 0..255.
     */
    private static int readTile(final int layer, final int plane, final int index, final boolean wide) {
        int value;
        if (wide) {
            value = (GameLoop.readShort(GameMediaManager.frameData[layer][plane], index << 1) & 0xFFFF);
        }
        else {
            value = (GameMediaManager.frameData[layer][plane][index] & 0xFF);
        }
        return value;
    }

    static void draw(final Graphics graphics, int posX, int posY, final int layer) {
        if (GameMediaManager.initialized) {
            // -1 draws all layers from 0 to 15 in order, which gives the draw order.
            if (layer == -1) {
                for (int i = 0; i < GameMediaManager.layerCount; ++i) {
                    if (i != GameMediaManager.skipIndex) {
                        draw(graphics, posX, posY, i);
                    }
                }
            }
            else {
                int viewW = GameMediaManager.layerAttrs[layer][18];
                final int viewH = GameMediaManager.layerAttrs[layer][19];
                // A zero view width is filled from the screen width and stored for later calls.
                if (viewW == 0) {
                    GameMediaManager.layerAttrs[layer][18] = GameMediaManager.screenSize[0];
                    viewW = GameMediaManager.layerAttrs[layer][18];
                }
                if (viewH == 0) {
                    GameMediaManager.layerAttrs[layer][19] = GameMediaManager.screenSize[1];
                    viewW = GameMediaManager.layerAttrs[layer][18];
                }
                final int[] attrs = GameMediaManager.layerAttrs[layer];
                // A layer is drawn only when attrs[0] and attrs[1] are both 1, which loadLayer
                // sets.
                if (attrs[0] == 1 && attrs[1] == 1) {
                    // The drawn scroll is the position from setPosition plus the extra offset in
                    // attributes 16 and 17.
                    final int scrollX = attrs[13] + attrs[16];
                    int scrollY = attrs[14] + attrs[17];
                    // Buffer mode: only cells that are new since the last pass are painted into
                    // the layer's canvas, then the buffer is copied to graphics in up to four
                    // pieces.
                    if (hasFlag(layer, 4)) {
                        int clipX = 0;
                        int clipY = 0;
                        int clipW = 0;
                        int clipH = 0;
                        // Saves the caller's clip so it can be restored after each drawClipped
                        // call.
                        if (FrameSequence.targetPixels != null || graphics != null) {
                            clipX = GameLoop.getClipX(graphics);
                            clipY = GameLoop.getClipY(graphics);
                            clipW = GameLoop.getClipWidth(graphics);
                            clipH = GameLoop.getClipHeight(graphics);
                        }
                        if (hasFlag(layer, 128)) {
                            GameMediaManager.rectCount = 0;
                        }
                        // Moves a negative scroll back by one cell before dividing, because
                        // integer division rounds toward zero. A scroll of -10 gives -50/40 = -1
                        // instead of 0.
                        final int adjX = scrollX < 0 ? scrollX - GameMediaManager.screenSize[2] : scrollX;
                        final int adjY = scrollY < 0 ? scrollY - GameMediaManager.screenSize[5] : scrollY;
                        final int firstCol = adjX / GameMediaManager.screenSize[2];
                        final int firstRow = adjY / GameMediaManager.screenSize[5];
                        // The buffer holds attrs[7]/40 columns. With an 880-pixel buffer and
                        // firstCol 5, lastCol is 5+22-1 = 26.
                        final int lastCol = attrs[7] / GameMediaManager.screenSize[2] + firstCol - 1;
                        final int lastRow = attrs[8] / GameMediaManager.screenSize[5] + firstRow - 1;
                        // Work out which rows have scrolled into the buffer since the last pass.
                        int rowEnd;
                        int rowStart;
                        // Compares with the rows cached in attrs[10] and [12]. Unchanged rows need
                        // nothing. Scrolling up exposes firstRow..old first-1, scrolling down
                        // exposes old last+1..lastRow, and a jump past the cached range redraws
                        // all. Rows 3..14 becoming 5..16 give 15..16. After loadLayer the cache is
                        // -1, so the first pass redraws everything.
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
                        // Columns follow the same cases. New columns are drawn only over rows that
                        // were already in the buffer, because fully new rows get their whole width
                        // in the row pass below.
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
                            // Example: rows 3..14 becoming 5..16 expose 2 rows, so rowSpan is 11-2
                            // = 9 from row 5, which covers rows 5..14. After a jump the span turns
                            // negative and this pass is skipped.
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
                            // The cached columns change here, but the cached rows are kept until
                            // the row pass, because the column pass above has to read the old row
                            // range.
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
                            // Bit mask 273 holds 1, 16 and 256, and the same test with 290 covers
                            // the rows. When none of those bits is set, the scroll is clamped to
                            // the layer and the screen position shifts by the overshoot. Pixel
                            // width 2000, view 800 and scroll 1300 give srcX 1200 and posX reduced
                            // by 100. Otherwise the scroll only wraps into the buffer.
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
                            // The caller's clip is set again before every piece because
                            // drawClipped replaces it with the piece's rectangle.
                            GameLoop.setClip(graphics, clipX, clipY, clipW, clipH);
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
                        // Without the buffer, visible cells are drawn straight to the screen. The
                        // column count is the view width rounded up to whole cells, so 800 gives
                        // 20 and 810 gives 21. Scroll 130 gives firstCol 3 at x = 120-130+posX,
                        // which starts 10 px left of posX.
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

    /**
     * Reads layer 0's Y scroll. With flag 8 it converts back to a bottom-origin value with the
     * same formula resolveOffset uses.
     */
    static final int getScrollY() {
        return hasFlag(0, 8) ? (GameMediaManager.layerAttrs[0][6] - GameMediaManager.screenSize[1] - GameMediaManager.layerAttrs[0][14]) : GameMediaManager.layerAttrs[0][14];
    }

    /**
     * Returns the 16-bit cell value of layer 1 at (col,row). row passes through resolveOffset
     * first, so flag 8 on layer 1 changes which row is read.
     */
    static final int getTile(final int col, final int row) {
        return readTile(1, 0, resolveOffset(1, row) * GameMediaManager.layerAttrs[1][2] + col, true);
    }

    /**
     * Stores the scroll, converting Y with resolveOffset. Flags 16 and 32 clamp each axis to
     * 0..pixel size-screen size-1. Width 2000 and screen 800 cap X at 1199, so 1500 becomes 1199.
     */
    static final void setPosition(final int layer, final int scrollX, final int scrollY) {
        final int resolvedY = resolveOffset(layer, scrollY);
        GameMediaManager.layerAttrs[layer][13] = scrollX;
        GameMediaManager.layerAttrs[layer][14] = resolvedY;
        if (hasFlag(layer, 16)) {
            if (GameMediaManager.layerAttrs[layer][13] < 0) {
                GameMediaManager.layerAttrs[layer][13] = 0;
            }
            else if (GameMediaManager.layerAttrs[layer][13] + GameMediaManager.screenSize[0] >= GameMediaManager.layerAttrs[layer][5]) {
                GameMediaManager.layerAttrs[layer][13] = GameMediaManager.layerAttrs[layer][5] - GameMediaManager.screenSize[0] - 1;
            }
        }
        if (hasFlag(layer, 32)) {
            if (GameMediaManager.layerAttrs[layer][14] < 0) {
                GameMediaManager.layerAttrs[layer][14] = 0;
            }
            else if (GameMediaManager.layerAttrs[layer][14] + GameMediaManager.screenSize[1] >= GameMediaManager.layerAttrs[layer][6]) {
                GameMediaManager.layerAttrs[layer][14] = GameMediaManager.layerAttrs[layer][6] - GameMediaManager.screenSize[1] - 1;
            }
        }
    }

    /**
     * The header starts with two shorts, the width and height in cells, and the pixel size is
     * those times 40. The arrays are stored by reference. After the call the flags are exactly 16
     * and 32, because resetLayer zeroed the rest.
     */
    static void loadLayer(final int layer, final byte[] header, final byte[] tiles, final byte[] flags, final FrameSequence frameSequence) {
        if (GameMediaManager.initialized) {
            resetLayer(layer, false);
            GameMediaManager.layerAttrs[layer][18] = 0;
            GameMediaManager.layerAttrs[layer][19] = 0;
            GameMediaManager.layerAttrs[layer][18] = GameMediaManager.screenSize[0];
            GameMediaManager.layerAttrs[layer][19] = GameMediaManager.screenSize[1];
            GameMediaManager.frameData[layer][0] = tiles;
            GameMediaManager.frameData[layer][1] = flags;
            GameMediaManager.layerAttrs[layer][2] = GameLoop.readShort(header, 0);
            GameMediaManager.layerAttrs[layer][3] = GameLoop.readShort(header, 2);
            GameMediaManager.layerAttrs[layer][5] = GameMediaManager.layerAttrs[layer][2] * GameMediaManager.screenSize[2];
            GameMediaManager.layerAttrs[layer][6] = GameMediaManager.layerAttrs[layer][3] * GameMediaManager.screenSize[5];
            GameMediaManager.sequences[layer] = frameSequence;
            // Sets the cached range to -1 so the next buffer-mode draw repaints every cell.
            GameMediaManager.layerAttrs[layer][9] = -1;
            GameMediaManager.layerAttrs[layer][10] = -1;
            GameMediaManager.layerAttrs[layer][11] = -1;
            GameMediaManager.layerAttrs[layer][12] = -1;
            GameMediaManager.layerAttrs[layer][0] = 1;
            GameMediaManager.layerAttrs[layer][1] = 1;
            GameMediaManager.layerAttrs[layer][13] = 0;
            GameMediaManager.layerAttrs[layer][14] = 0;
            GameMediaManager.layerAttrs[layer][16] = 0;
            GameMediaManager.layerAttrs[layer][17] = 0;
            setFlag(layer, 1, false);
            setFlag(layer, 0x10, true);
            setFlag(layer, 2, false);
            setFlag(layer, 0x20, true);
            setFlag(layer, 8, false);
        }
    }

    /**
     * A part lasts its part time times frameInterval ms. The check runs before delta is added, so
     * a change shows one call after the time runs out. With part time 2 (110 ms) and delta 50,
     * elapsed goes 0, 50, 100, 150, and the fourth call steps on, leaving 40+50 = 90. A part time
     * of 0 stops elapsed, so that frame stays.
     */
    final void advance(final int delta) {
        if (!this.finished && this.sequenceIndex >= 0) {
            int duration = 0;
            if (this.sequenceIndex >= 0) {
                duration = this.sequence.getPartTime(this.sequenceIndex, this.frameIndex) * this.frameInterval;
            }
            if (duration != 0) {
                if (this.elapsed >= duration) {
                    this.elapsed -= duration;
                    // At the last frame the sequence either restarts from frame 0, using up a loop
                    // if the count is positive, or finishes when no loops are left.
                    if (this.frameIndex < this.sequence.getAnimFrameCount(this.sequenceIndex) - 1) {
                        ++this.frameIndex;
                    }
                    else if (this.loopsLeft != 0) {
                        if (this.loopsLeft > 0) {
                            --this.loopsLeft;
                        }
                        this.frameIndex = 0;
                    }
                    else {
                        this.finished = true;
                    }
                }
                this.elapsed += delta;
            }
        }
    }

    /**
     * loopsLeft 1 and finished true mean the next playSequence call always starts, whatever index
     * it is given.
     */
    final void reset() {
        this.posX = 0;
        this.posY = 0;
        this.sequenceIndex = -1;
        this.frameIndex = 0;
        this.sequence = null;
        this.drawFlags = 0;
        this.elapsed = 0;
        this.loopsLeft = 1;
        this.planeOverride = -1;
        this.finished = true;
        this.scalePercent = -1;
        this.alpha = -1;
    }

    /**
     * A non-null sequence is armed with index -1, so nothing plays or draws until playSequence is
     * called with a real index.
     */
    final void setSequence(final FrameSequence sequence) {
        this.sequence = sequence;
        if (sequence != null) {
            this.playSequence(-1, -1);
        }
        else {
            this.sequenceIndex = -1;
        }
    }

    /**
     * playCount 1 plays once (loopsLeft 0), and 3 gives loopsLeft 2 for three passes. The timer
     * restarts from frame 0.
     */
    final void playSequence(final int sequenceIndex, final int playCount) {
        // A call repeating the running sequence does nothing, so the animation is not restarted.
        // playCount is the play count: with playCount 0, loopsLeft is -1, which means endless.
        if (this.finished || sequenceIndex != this.sequenceIndex) {
            this.sequenceIndex = sequenceIndex;
            this.frameInterval = GameMediaManager.sleepMillis;
            this.normalizeFrame(0);
            this.loopsLeft = playCount - 1;
            this.finished = false;
        }
    }

    final int getFrameId() {
        return (this.sequence != null && this.sequenceIndex != -1) ? this.sequence.getPartIndex(this.sequenceIndex, this.frameIndex) : -1;
    }

    final int getFrameCount() {
        int length;
        if (this.sequenceIndex >= 0) {
            length = this.sequence.getAnimFrameCount(this.sequenceIndex);
        }
        else {
            length = -1;
        }
        return length;
    }

    /**
     * An endless animation (negative loopsLeft) never reports done, and a missing one always does.
     */
    final boolean isDone() {
        boolean finished = true;
        if (this.sequenceIndex < 0) {
            finished = true;
        }
        else if (this.loopsLeft < 0) {
            finished = false;
        }
        else {
            finished = this.finished;
        }
        return finished;
    }

    /**
     * Subtracts the frame count while the frame is above it, and also restarts the timer. With 4
     * frames, frame 9 becomes 5 and then 1. Negative input is returned as is.
     */
    final int normalizeFrame(final int frame) {
        int frameIndex;
        if (this.sequenceIndex < 0) {
            frameIndex = -1;
        }
        else {
            frameIndex = frame;
            final int frameCount = this.getFrameCount();
            int current = frame;
            while (true) {
                current = frameIndex;
                if (frameIndex <= frameCount) {
                    break;
                }
                frameIndex = current - frameCount;
            }
            this.frameIndex = current;
            this.elapsed = 0;
            frameIndex = current;
        }
        return frameIndex;
    }

    /**
     * A scale other than 100 turns on effect 13 and puts alpha into its parameters. Alpha alone
     * uses effect 12 instead.
     */
    final void render() {
        if (this.sequenceIndex >= 0) {
            if (this.scalePercent != -1 && this.scalePercent != 100) {
                GameLoop.enableEffect(13);
                GameLoop.setEffectAmount(this.scalePercent);
                if (this.alpha != -1) {
                    GameLoop.effectParams[13][2] = this.alpha;
                }
            }
            else if (this.alpha != -1) {
                GameLoop.enableEffect(12);
                GameLoop.effectParams[12][1] = this.alpha;
            }
            // planeOverride changes the sequence's plane for this one draw only. The old plane is
            // put back afterwards.
            if (this.planeOverride != -1) {
                final int plane = this.sequence.getPlane();
                this.sequence.setPlane(this.planeOverride);
                this.sequence.drawPartAt(GameLoop.drawTarget, this.sequenceIndex, this.frameIndex, this.posX, this.posY, this.drawFlags);
                this.sequence.setPlane(plane);
            }
            else {
                this.sequence.drawPartAt(GameLoop.drawTarget, this.sequenceIndex, this.frameIndex, this.posX, this.posY, this.drawFlags);
            }
            // Clears the effect bits in that mask after the draw, so the effect does not carry
            // into later draws.
            GameLoop.effectFlags &= ~0x3f7e0;
        }
    }

    /**
     * reset runs first so that setSequence sees finished true and arms the new sequence.
     */
    GameMediaManager(final FrameSequence sequence, final int posX, final int posY) {
        this.reset();
        this.posX = posX;
        this.posY = posY;
        this.setSequence(sequence);
    }

    GameMediaManager() {
        this.reset();
    }

    /**
     * False for ids past the table, for a table that is not yet allocated, and for slots not
     * loaded.
     */
    static boolean hasSoundData(final int id) {
        return GameMediaManager.soundData != null && id < GameMediaManager.soundData.length && GameMediaManager.soundData[id] != null;
    }

    static int getCurrentId(final int channel) {
        return GameMediaManager.enabled && GameMediaManager.currentIds != null ? GameMediaManager.currentIds[channel] : -1;
    }

    /**
     * Allocates the per-channel arrays and empty rings, enables sound and starts the worker
     * thread. Rings are 8 channels × 7 slots × 5 ints = 280 ints.
     */
    static void initPlayers() {
        GameMediaManager.players = new Player[GameMediaManager.playerCount];
        GameMediaManager.currentIds = new int[GameMediaManager.playerCount];
        GameMediaManager.priorities = new int[GameMediaManager.playerCount];
        GameMediaManager.states = new int[GameMediaManager.playerCount];
        GameMediaManager.volumes = new int[GameMediaManager.playerCount];
        GameMediaManager.loopCounts = new int[GameMediaManager.playerCount];
        GameMediaManager.commandQueue = new int[280];
        GameMediaManager.queueHeads = new int[GameMediaManager.playerCount];
        GameMediaManager.queueSizes = new int[GameMediaManager.playerCount];
        GameMediaManager.commandBuffer = new int[6];
        for (int i = 0; i < GameMediaManager.playerCount; ++i) {
            GameMediaManager.currentIds[i] = -1;
            GameMediaManager.queueHeads[i] = 0;
            GameMediaManager.queueSizes[i] = 0;
        }
        // soundCount is the number of sound data slots (61), not the number of players (8).
        GameMediaManager.soundCount = 61;
        GameMediaManager.soundData = new byte[61][];
        GameMediaManager.dataLengths = new int[GameMediaManager.soundCount];
        GameMediaManager.masterVolume = 100;
        GameMediaManager.enabled = true;
        GameMediaManager.worker = new GameMediaManager();
        (GameMediaManager.thread = new Thread(GameMediaManager.worker)).start();
    }

    /**
     * Starts the worker only when it is not alive. initPlayers has already started it.
     */
    static void startThread() {
        if (GameMediaManager.thread != null && !GameMediaManager.thread.isAlive()) {
            GameMediaManager.thread.start();
        }
    }

    /**
     * Clears a layer completely, including its buffer image and canvas.
     */
    static void allocateSlot(final int layer) {
        resetLayer(layer, true);
    }

    /**
     * The id picks both the pack entry and the soundData slot, so it has to be below 61. A null or
     * empty entry leaves the slot as it was.
     */
    static void loadData(final String packName, final int id) {
        if (GameMediaManager.enabled) {
            if (id >= 0) {
                GameLoop.openSource(packName);
                final byte[] entry = GameLoop.readEntry(id);
                final int entryLength = GameLoop.entryLength;
                if (GameMediaManager.enabled) {
                    if (entry != null) {
                        if (entry.length > 0) {
                            GameMediaManager.soundData[id] = entry;
                            GameMediaManager.dataLengths[id] = entryLength;
                        }
                    }
                }
            }
        }
    }

    /**
     * Drops the stored bytes. A channel's existing player is left alone.
     */
    static void unloadData(final int id) {
        if (GameMediaManager.enabled && id >= 0) {
            GameMediaManager.soundData[id] = null;
        }
    }

    private static void loadPlayer(final int channel, final int soundId, final int priority) {
        // A channel that is playing keeps its sound unless the priority stored for the current one
        // is at least the new request's third value: the lower value wins.
        if (GameMediaManager.states[channel] != 2 || GameMediaManager.priorities[channel] >= priority) {
            // The same sound on a channel that is not released keeps its prepared player, and the
            // play command rewinds it. Anything else is released and rebuilt.
            if (GameMediaManager.currentIds[channel] != soundId || GameMediaManager.states[channel] == 0) {
                releasePlayer(channel);
                if (GameMediaManager.players[channel] == null) {
                    if (GameMediaManager.soundData[soundId] == null) {
                        // Missing data leaves the channel released, with state 0 and id -1, so a
                        // following play command starts nothing.
                        return;
                    }
                    final ByteArrayInputStream stream = new ByteArrayInputStream(GameMediaManager.soundData[soundId]);
                    GameLoop.setStreamLength(GameMediaManager.dataLengths[soundId]);
                    GameMediaManager.players[channel] = PlayerFactory.create(stream);
                }
                // A created player is prepared and marked 1. Only state 1 lets a play command
                // start it.
                if (GameMediaManager.players[channel] != null) {
                    GameMediaManager.players[channel].prepare();
                    GameMediaManager.states[channel] = 1;
                    GameMediaManager.currentIds[channel] = soundId;
                }
            }
        }
    }

    static void queuePlay(final int channel, final int soundId, final int loopCount, final int priority) {
        if (soundId >= 0) {
            // The command is kind 3 (play). Its slots hold soundId, priority, 100, and loopCount.
            enqueue(channel, 3, soundId, priority, 100, loopCount);
        }
    }

    /**
     * Queues a stop on every channel. While GameLoop.halted is set, it drains the rings at once
     * instead of waiting for the worker. Exceptions are swallowed.
     */
    static void stopAllChannels() {
        int i = 0;
        try {
            while (i < GameMediaManager.playerCount) {
                stopChannel(i++);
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
        }
    }

    /**
     * As a kind other than 1 and 3, a new stop cancels any stop still queued on that channel.
     */
    static final void stopChannel(final int channel) {
        enqueue(channel, 4, -1, -1, -1, -1);
    }

    /**
     * Stops, deallocates and closes the player, then clears the slot so loadPlayer builds a fresh
     * one. The state and id reset even when no player existed.
     */
    private static void releasePlayer(final int channel) {
        if (GameMediaManager.enabled) {
            if (GameMediaManager.players[channel] != null) {
                GameMediaManager.players[channel].stop();
                GameMediaManager.players[channel].deallocate();
                GameMediaManager.players[channel].close();
                GameMediaManager.players[channel] = null;
            }
            GameMediaManager.states[channel] = 0;
            GameMediaManager.currentIds[channel] = -1;
        }
    }

    /**
     * True only when sound is enabled, the channel is in range, and its player reports state 400.
     */
    protected static boolean isPlaying(final int channel) {
        return GameMediaManager.enabled && channel < GameMediaManager.playerCount && GameMediaManager.players[channel] != null && GameMediaManager.players[channel].getState() == 400;
    }

    /**
     * For each channel, takes the first command. If one is there, a channel marked playing whose
     * player has stopped is moved back to 1, so a finished sound no longer wins the priority test
     * in loadPlayer. Then it runs commands until the ring is empty.
     */
    private static synchronized void processQueue() {
        if (GameMediaManager.enabled) {
            // The worker thread and stopAllChannels drain the queues one at a time, and no command is
            // queued meanwhile.
            if (!GameMediaManager.updating) {
                GameMediaManager.updating = true;
                for (int i = 0; i < GameMediaManager.playerCount; ++i) {
                    dequeue(i, GameMediaManager.commandBuffer);
                    if (GameMediaManager.commandBuffer[5] > 0) {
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
                        // The loop ends when dequeue reports a size of 0, that is after the last
                        // command has been taken.
                        while (GameMediaManager.commandBuffer[5] > 0) {
                            try {
                                switch (GameMediaManager.commandBuffer[0]) {
                                    // Kinds: 1 loads, 2 releases, 3 loads and starts, 4 stops
                                    // (state 1), 5 pauses a playing channel (state 3), and 6
                                    // resumes a paused one.
                                    case 1: {
                                        loadPlayer(i, GameMediaManager.commandBuffer[1], GameMediaManager.commandBuffer[2]);
                                        break;
                                    }
                                    case 2: {
                                        releasePlayer(i);
                                        break;
                                    }
                                    case 3: {
                                        final int soundId = GameMediaManager.commandBuffer[1];
                                        final int priority = GameMediaManager.commandBuffer[2];
                                        final int loopCount = GameMediaManager.commandBuffer[4];
                                        final int volume = GameMediaManager.commandBuffer[3];
                                        // Play commands taken while GameLoop.halted is set are
                                        // dropped, not kept for later.
                                        if (!GameLoop.halted) {
                                            loadPlayer(i, soundId, priority);
                                            if (!GameLoop.halted && GameMediaManager.states[i] == 1 && GameMediaManager.players[i] != null) {
                                                // A loop count of 0 is passed to the player as -1,
                                                // while the stored loopCount stays 0.
                                                if (loopCount == 0) {
                                                    GameMediaManager.players[i].setLoopCount(-1);
                                                }
                                                else {
                                                    GameMediaManager.players[i].setLoopCount(loopCount);
                                                }
                                                // Rewinds to the start because loadPlayer may have
                                                // kept an already used player for the same sound.
                                                GameMediaManager.players[i].setMediaTime(0L);
                                                GameMediaManager.players[i].start();
                                                GameMediaManager.states[i] = 2;
                                                GameMediaManager.volumes[i] = volume;
                                                GameMediaManager.loopCounts[i] = loopCount;
                                                GameMediaManager.priorities[i] = priority;
                                                GameMediaManager.currentIds[i] = soundId;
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
                            catch (Exception ex) {}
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
        // Drains the rings, then sleeps 55 ms. A queued command waits at most about one sleep.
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
