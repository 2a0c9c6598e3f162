package com.solsatra.android.GAND.GloftNV3M.S800x480;

import java.io.ByteArrayOutputStream;

/**
 * Builds sprite data in the layout that FrameSequence.load reads: modules (8-bit palette images,
 * colour fills and markers), frames of placed modules, animations of timed frames, and one
 * 32-bit palette.
 */
final class SpriteData {
    /**
     * Each section is built in its own stream, and load joins them in the order the reader
     * expects. The pixel stream holds one entry per module, in module order.
     */
    private final ByteArrayOutputStream modules = new ByteArrayOutputStream();
    private final ByteArrayOutputStream pixels = new ByteArrayOutputStream();
    private final ByteArrayOutputStream placed = new ByteArrayOutputStream();
    private final ByteArrayOutputStream frames = new ByteArrayOutputStream();
    private final ByteArrayOutputStream timed = new ByteArrayOutputStream();
    private final ByteArrayOutputStream anims = new ByteArrayOutputStream();
    private int moduleCount;
    private int placedCount;
    private int frameCount;
    private int timedCount;
    private int animCount;

    /**
     * Little-endian. write keeps only the low 8 bits, so 0x1234 gives 0x34, 0x12 and -1 gives
     * 0xFF, 0xFF.
     */
    private static void short16(final ByteArrayOutputStream out, final int value) {
        out.write(value);
        out.write(value >> 8);
    }

    /**
     * Little-endian, low half first.
     */
    private static void int32(final ByteArrayOutputStream out, final int value) {
        short16(out, value);
        short16(out, value >> 16);
    }

    // An image of palette indexes, row by row.
    SpriteData image(final int w, final int h, final int... indexes) {
        // Tag 0, then width and height one byte each, so 255 at most.
        modules.write(0);
        modules.write(w);
        modules.write(h);
        short16(pixels, indexes.length);
        for (final int index : indexes) {
            pixels.write(index);
        }
        moduleCount++;
        return this;
    }

    SpriteData fill(final int argb, final int w, final int h) {
        // Tag 254, then the colour as given.
        modules.write(254);
        int32(modules, argb);
        return size(w, h);
    }

    // A module that draws nothing: fonts keep their metrics in its offsets.
    SpriteData marker() {
        // Tag 253.
        modules.write(253);
        return size(0, 0);
    }

    private SpriteData size(final int w, final int h) {
        modules.write(w);
        modules.write(h);
        // An empty pixel entry keeps fills and markers in step with the images in the pixel
        // section.
        short16(pixels, 0);
        moduleCount++;
        return this;
    }

    // Modules placed as (module, dx, dy, transform) fours.
    SpriteData frame(final int... parts) {
        // The part count is one byte, then the index of the frame's first placed part: a second
        // frame after a two-part frame starts at 2. Offsets are written as single bytes, so -3
        // goes in as 0xFD.
        frames.write(parts.length / 4);
        short16(frames, placedCount);
        placedCount += fours(placed, parts, false);
        frameCount++;
        return this;
    }

    // An animation of (frame, time, dx, dy) fours.
    SpriteData anim(final int... steps) {
        anims.write(steps.length / 4);
        short16(anims, timedCount);
        // Each step takes five bytes, its four values and a zero.
        timedCount += fours(timed, steps, true);
        animCount++;
        return this;
    }

    // Writes the values as bytes, a zero after each four when flagged; returns the fours.
    private static int fours(final ByteArrayOutputStream out, final int[] values, final boolean flagged) {
        for (int i = 0; i < values.length; i++) {
            out.write(values[i]);
            if (flagged && i % 4 == 3) {
                out.write(0);
            }
        }
        return values.length / 4;
    }

    FrameSequence load(final int... palette) {
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        // A leading zero word, then the flags.
        short16(data, 0);
        // flags: palettes and pixels follow, frame bounds are measured
        int32(data, 0x1001000);
        short16(data, moduleCount);
        data.writeBytes(modules.toByteArray());
        short16(data, placedCount);
        data.writeBytes(placed.toByteArray());
        short16(data, frameCount);
        data.writeBytes(frames.toByteArray());
        short16(data, timedCount);
        data.writeBytes(timed.toByteArray());
        short16(data, animCount);
        data.writeBytes(anims.toByteArray());
        short16(data, 0x8888);
        // One palette of palette.length colours. The count is a byte, so 255 at most.
        data.write(1);
        data.write(palette.length);
        for (final int argb : palette) {
            int32(data, argb);
        }
        // Pixel entries come last, after their 16-bit word, in module order.
        short16(data, 0x5602);
        data.writeBytes(pixels.toByteArray());
        final FrameSequence sequence = new FrameSequence();
        sequence.load(data.toByteArray());
        return sequence;
    }
}
