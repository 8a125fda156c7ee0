/*
 * Loads a packed binary font (cell sizes, frame layouts, glyph tables, palettes and indexed pixel
 * blocks) and draws text, numbers and multi-frame glyphs as ARGB 4444 pixels through
 * DirectGraphics. Each character maps to a glyph, each glyph to a run of frame entries, and each
 * entry to a cell. A cell's pixels come from a per-palette cache, or are decoded from the raw
 * blocks into a shared buffer. Measuring, wrapping and scrolling report through static fields
 * (textWidth, textHeight, lineBreaks, lineCount, rangeStart, rangeEnd, savedPalette), so every
 * instance shares them and they must be read right after the call that sets them.
 * drawScrollingText draws from the lineBreaks that wrapText last filled.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

final class BitmapFont {
    /**
     * Number of pixel cells; each cell has a width byte and a height byte, read unsigned.
     */
    int cellCount;
    byte[] cellWidths;
    byte[] cellHeights;
    byte[] glyphFrameCounts;
    /**
     * Start of each glyph's run of frame entries; glyphFrameCounts gives the run length.
     */
    short[] glyphFrameIndex;
    byte[] frameAnchorX;
    byte[] frameAnchorY;
    /**
     * Four bytes per frame entry: cell index, signed x offset, signed y offset and flip bits in
     * the low nibble. Entry 0's x offset is added as a gap after every character, and its y offset
     * shifts the text start.
     */
    byte[] frameEntries;
    byte[] charFrames;
    /**
     * Start of each character's run of 5-byte glyphRecords, used by drawGlyph.
     */
    short[] charFrameIndex;
    /**
     * Five bytes per record; drawGlyph uses byte 0 as the glyph and the low nibble of byte 4 as
     * the flip mode.
     */
    byte[] glyphRecords;
    /**
     * Sixteen slots, one per bit of loadPaletteMask; only the first paletteCount are filled.
     */
    short[][] palettes;
    int paletteCount;
    /**
     * Palette that decodePixels and drawCellPixels read; drawText changes it through '^' codes.
     */
    private int currentPalette;
    short pixelFormat;
    byte[] pixelData;
    /**
     * Start of each cell's block in pixelData, stored as a short and read unsigned, so every block
     * must start below 65536.
     */
    short[] pixelOffsets;
    /**
     * Decoded ARGB 4444 pixels indexed by palette, then by cell; a null entry makes drawCellPixels
     * decode the cell on the fly.
     */
    short[][][] cachedPixels;
    public int lineSpacing = 5;
    public int charSpacing = 0;

    BitmapFont() {}

    BitmapFont(byte[] data, int offset) {
        load(data, offset);
    }

    /**
     * Parses the font from data starting at offset. All 16-bit values are little-endian, e.g.
     * bytes 0x34 0x12 give 0x1234. Any exception, such as a read past the end, is swallowed and
     * leaves the fields filled so far.
     */
    final void load(byte[] data, int offset) {
        try {
            System.gc();
            // The first two bytes are skipped.
            offset++;
            offset++;
            int flags = (data[offset++] & 0xff)
                    + ((data[offset++] & 0xff) << 8)
                    + ((data[offset++] & 0xff) << 16)
                    + ((data[offset++] & 0xff) << 24);
            cellCount = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
            if (cellCount > 0) {
                cellWidths = new byte[cellCount];
                cellHeights = new byte[cellCount];
                for (int i = 0; i < cellCount; i++) {
                    cellWidths[i] = data[offset++];
                    cellHeights[i] = data[offset++];
                }
            }
            int frameEntryCount = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
            if (frameEntryCount > 0) {
                frameEntries = new byte[frameEntryCount << 2];
                System.arraycopy(data, offset, frameEntries, 0, frameEntries.length);
                offset += frameEntries.length;
            }
            int glyphCount = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
            if (glyphCount > 0) {
                glyphFrameCounts = new byte[glyphCount];
                glyphFrameIndex = new short[glyphCount];
                for (int i = 0; i < glyphCount; i++) {
                    glyphFrameCounts[i] = data[offset++];
                    offset++;
                    // One byte per glyph is skipped between the frame count and the 16-bit index.
                    glyphFrameIndex[i] = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
                }
                // When bit 0x1000 is clear, an x anchor table of four bytes per glyph follows;
                // when bit 0x2000 is set, a y table of the same size follows.
                if ((flags & 0x1000) != 4096) {
                    int count = glyphCount << 2;
                    frameAnchorX = new byte[count];
                    for (int i = 0; i < count; i++) frameAnchorX[i] = data[offset++];
                }
                if ((flags & 0x2000) == 8192) {
                    int count = glyphCount << 2;
                    frameAnchorY = new byte[count];
                    for (int i = 0; i < count; i++) frameAnchorY[i] = data[offset++];
                }
            }
            int recordCount = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
            if (recordCount > 0) {
                glyphRecords = new byte[recordCount * 5];
                System.arraycopy(data, offset, glyphRecords, 0, glyphRecords.length);
                offset += glyphRecords.length;
            }
            int charCount = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
            if (charCount > 0) {
                charFrames = new byte[charCount];
                charFrameIndex = new short[charCount];
                for (int i = 0; i < charCount; i++) {
                    charFrames[i] = data[offset++];
                    offset++;
                    charFrameIndex[i] = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
                }
            }
            // A font with no cells keeps only its layout tables and has no palettes or pixels.
            if (cellCount <= 0) {
                System.gc();
                return;
            }
            short format = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
            paletteCount = data[offset++] & 0xff;
            int paletteLength = data[offset++] & 0xff;
            // A stored length of 0 stands for 256 entries, the most an 8-bit index can reach.
            if (paletteLength == 0) paletteLength = 256;
            palettes = new short[16][];
            for (int i = 0; i < paletteCount; i++) {
                palettes[i] = new short[paletteLength];
                // Palette entries are only read when stored as ARGB 4444
                if (format == 0x4444) {
                    for (int k = 0; k < paletteLength; k++) {
                        int lo = data[offset++] & 0xff;
                        int rgb = lo + ((data[offset++] & 0xff) << 8);
                        palettes[i][k] = (short) rgb;
                    }
                }
            }
            pixelFormat = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
            if (cellCount > 0) {
                pixelOffsets = new short[cellCount];
                int total = 0;
                // Both passes walk the same length-prefixed blocks. The first sizes a single
                // array, and the second copies each block into it, so the blocks end up contiguous
                // without their prefixes.
                int scan = offset;
                // First pass: compute offsets and total size of the pixel blocks
                for (int i = 0; i < cellCount; i++) {
                    int len = (data[scan++] & 0xff) + ((data[scan++] & 0xff) << 8);
                    pixelOffsets[i] = (short) total;
                    scan += len;
                    total += len;
                }
                pixelData = new byte[total];
                for (int i = 0; i < cellCount; i++) {
                    int len = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
                    System.arraycopy(data, offset, pixelData, pixelOffsets[i] & 0xffff, len);
                    offset += len;
                }
            }
            collectGarbage();
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Fills cachedPixels[palette] for cells start through end, inclusive; an end of -1 means
     * through the last cell. A sourcePalette of zero or more makes these slots reuse that
     * palette's arrays instead of decoding.
     */
    final void cacheGlyphs(int palette, int start, int end, int sourcePalette) {
        if (cellCount == 0) return;
        if (end == -1) end = cellCount - 1;
        if (cachedPixels == null) cachedPixels = new short[paletteCount][][];
        if (cachedPixels[palette] == null) cachedPixels[palette] = new short[cellCount][];
        if (pixelBuffer == null) pixelBuffer = new short[2000];
        if (sourcePalette >= 0) {
            // Share the already decoded cells of another palette
            for (int i = start; i <= end; i++) {
                cachedPixels[palette][i] = cachedPixels[sourcePalette][i];
            }
        } else {
            // decodePixels reads palettes[currentPalette], so the target palette is swapped in for
            // the loop and restored afterwards.
            int saved = currentPalette;
            currentPalette = palette;
            short[] pixels = null;
            collectGarbage();
            Runtime.getRuntime().freeMemory();
            for (int i = start; i <= end; i++) {
                int w = cellWidths[i] & 0xff;
                int h = cellHeights[i] & 0xff;
                // Cells with no area stay null.
                if (w <= 0 || h <= 0) continue;
                pixels = decodePixels(i, 0);
                if (pixels == null) continue;
                int total = w * h;
                // Each cell gets its own copy because decodePixels returns the shared pixelBuffer,
                // which the next cell overwrites.
                cachedPixels[palette][i] = new short[total];
                System.arraycopy(pixels, 0, cachedPixels[palette][i], 0, total);
            }
            currentPalette = saved;
        }
        collectGarbage();
    }

    /**
     * Bit i of mask caches palette i, so mask 5 (binary 101) decodes palettes 0 and 2.
     */
    final void loadPaletteMask(int mask) {
        int bit = 1;
        for (int i = 0; i < 16; i++) {
            if ((mask & bit) != 0) cacheGlyphs(i, 0, -1, -1);
            bit <<= 1;
        }
        // The raw blocks are dropped afterwards, so decodePixels returns null from then on and
        // only cached palettes can be drawn.
        pixelData = null;
        pixelOffsets = null;
        collectGarbage();
    }

    final void drawGlyph(Graphics g, int glyph, int frame, int x, int y) {
        // Records are five bytes each, so charFrameIndex 3 with frame 2 starts at byte 25.
        int index = (charFrameIndex[glyph] + frame) * 5;
        drawGlyphFrames(g, glyphRecords[index] & 0xff, x, y, glyphRecords[index + 4] & 0xf, 0, 0);
    }

    final void drawGlyphFrames(Graphics g, int glyph, int x, int y, int mode, int dx, int dy) {
        // Every frame entry of the glyph is drawn from the same origin, each placed by its own
        // offsets.
        int n = glyphFrameCounts[glyph] & 0xff;
        for (int i = 0; i < n; i++) {
            drawFrame(g, glyph, i, x, y, mode, dx, dy);
        }
    }

    final void drawFrame(Graphics g, int glyph, int frame, int x, int y, int mode, int dx, int dy) {
        // Entries are four bytes wide, hence the shift by 2.
        int idx = (glyphFrameIndex[glyph] + frame) << 2;
        int cell = frameEntries[idx] & 0xff;
        // Bit 0 mirrors horizontally, bit 1 vertically
        int cx = (mode & 0x1) != 0 ? x - frameEntries[idx + 1] - (cellWidths[cell] & 0xff) : x + frameEntries[idx + 1];
        int cy = (mode & 0x2) != 0 ? y - frameEntries[idx + 2] - (cellHeights[cell] & 0xff) : y + frameEntries[idx + 2];
        // XOR combines the caller's mode with the entry's own flip bits (the masks bind first), so
        // an entry flipped in the data and then drawn mirrored comes out unflipped.
        drawCell(g, cell, cx, cy, mode ^ frameEntries[idx + 3] & 0xff & 0xf);
    }

    final void drawCell(Graphics g, int cell, int x, int y, int transform) {
        drawCellPixels(g, cell, x, y, transform, cellWidths[cell] & 0xff, cellHeights[cell] & 0xff);
    }

    static short[] pixelBuffer;

    /**
     * Pixels stay in stored order and drawPixels does the flipping: 8192 and 16384 are
     * DirectGraphics FLIP_HORIZONTAL and FLIP_VERTICAL, and 180 is a half turn, equal to both
     * flips. Format 4444 is ARGB with 4 bits per channel, and the scan length equals the cell
     * width.
     */
    private void drawCellPixels(Graphics g, int cell, int x, int y, int transform, int w, int h) {
        short[] pixels = null;
        // The cache for the current palette takes priority; otherwise the raw block is decoded.
        if (cachedPixels != null && cachedPixels[currentPalette] != null) {
            pixels = cachedPixels[currentPalette][cell];
        }
        if (pixels == null) {
            pixels = decodePixels(cell, transform);
            if (pixels == null) return;
        }
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        if ((transform & 1) != 0) {
            if ((transform & 2) != 0) {
                dg.drawPixels(pixels, true, 0, w, x, y, w, h, 180, 4444);
            } else {
                dg.drawPixels(pixels, true, 0, w, x, y, w, h, 8192, 4444);
            }
        } else if ((transform & 2) != 0) {
            dg.drawPixels(pixels, true, 0, w, x, y, w, h, 16384, 4444);
        } else {
            dg.drawPixels(pixels, true, 0, w, x, y, w, h, 0, 4444);
        }
    }

    /**
     * Expands a cell's indexed block through the current palette into the static pixelBuffer and
     * returns that buffer, so the result holds only until the next decode. The second argument is
     * not read.
     */
    final short[] decodePixels(int cell, int dummy) {
        if (pixelData == null || pixelOffsets == null) return null;
        int w = cellWidths[cell] & 0xff;
        int h = cellHeights[cell] & 0xff;
        if (pixelBuffer == null) pixelBuffer = new short[2000];
        short[] out = pixelBuffer;
        short[] pal = palettes[currentPalette];
        if (pal == null) return null;
        byte[] data = pixelData;
        int src = pixelOffsets[cell] & 0xffff;
        int dst = 0;
        int total = w * h;
        // Indexed pixels: 4 bits, 2 bits or 8 bits per pixel
        if (pixelFormat == 0x1600) {
            while (dst < total) {
                out[dst++] = pal[(data[src] >> 4) & 0xf];
                out[dst++] = pal[data[src] & 0xf];
                src++;
            }
        } else if (pixelFormat == 0x0400) {
            while (dst < total) {
                out[dst++] = pal[(data[src] >> 6) & 3];
                out[dst++] = pal[(data[src] >> 4) & 3];
                out[dst++] = pal[(data[src] >> 2) & 3];
                out[dst++] = pal[data[src] & 3];
                src++;
            }
        } else if (pixelFormat == 0x5602) {
            while (dst < total) {
                out[dst++] = pal[data[src++] & 0xff];
            }
        }
        return out;
    }

    /**
     * Also stores the choice in the static savedPalette, which a '|' in drawText and each wrapped
     * line in drawScrollingText restore.
     */
    final void setPalette(int palette) {
        currentPalette = palette;
        savedPalette = currentPalette;
    }

    static int textWidth;
    static int textHeight;

    /**
     * Sums per-character advances into the static textWidth and sets textHeight to one cell-0
     * height. Each advance is charSpacing plus the cell width, minus the entry's x offset, plus
     * entry 0's x offset.
     */
    final void measureNumber(int value) {
        textWidth = 0;
        textHeight = cellHeights[0] & 0xff;
        int current = 0;
        if (value < 0) {
            value *= -1;
            // Byte 52 is frame entry 13, the minus sign that drawNumber draws.
            int minusIndex = frameEntries[52] & 0xff;
            current += charSpacing + (cellWidths[minusIndex] & 0xff) - frameEntries[53] + frameEntries[1];
        }
        // The loop runs at least once, so 0 measures as one digit.
        while (value >= 0) {
            // Digit d maps to entry d + 16 (its character code minus 32), e.g. 7 gives entry 23.
            int i = (value % 10) + 48 - 32;
            value /= 10;
            int idx = frameEntries[i << 2] & 0xff;
            current += charSpacing + (cellWidths[idx] & 0xff) - frameEntries[(i << 2) + 1] + frameEntries[1];
            if (value == 0) break;
        }
        if (current > textWidth) textWidth = current;
        // Removes the gap added after the last character.
        if (textWidth > 0) textWidth -= frameEntries[1];
    }

    static int rangeStart = -1;
    static int rangeEnd = -1;

    /**
     * Measures text, or only the rangeStart to rangeEnd slice when those statics are set, into
     * textWidth and textHeight; a '|' starts a new line.
     */
    final void measureText(String text) {
        textWidth = 0;
        textHeight = cellHeights[0] & 0xff;
        int current = 0;
        int start = rangeStart >= 0 ? rangeStart : 0;
        int end = rangeEnd >= 0 ? rangeEnd : text.length();
        for (int i = start; i < end; i++) {
            // Characters are taken as single bytes. A space advances by cell 0's width with no
            // offset subtracted.
            int ch = text.charAt(i) & 0xff;
            if (ch == 0x20) {
                current += charSpacing + (cellWidths[0] & 0xff) + frameEntries[1];
            } else if (ch == 124) {
                if (current > textWidth) textWidth = current;
                current = 0;
                textHeight += lineSpacing + (cellHeights[0] & 0xff);
            } else if (ch == 94) {
                // '^' is followed by a palette selector character
                i++;
            } else {
                // Maps a byte to a glyph index. Codes 33 to 96 drop by 32, and lower-case letters
                // share the upper-case glyphs ('a' 97 and 'A' 65 both give 33). Bytes from 224
                // fold onto those from 192, and a few symbols are remapped.
                if (ch == 123) {
                    ch = 95;
                } else if (ch == 95) {
                    ch = 125;
                } else if (ch >= 191) {
                    if (ch >= 224) ch -= 32;
                    ch = ch - 191 + 64;
                } else if (ch == 186) {
                    ch = 96;
                } else if (ch == 161) {
                    ch = 63;
                } else if (ch >= 97) {
                    ch = ch - 97 + 33;
                } else if (ch > 32) {
                    ch -= 32;
                }
                int idx = frameEntries[glyphFrameIndex[ch] << 2] & 0xff;
                current += charSpacing + (cellWidths[idx] & 0xff) - frameEntries[(glyphFrameIndex[ch] << 2) + 1] + frameEntries[1];
            }
        }
        if (current > textWidth) textWidth = current;
        if (textWidth > 0) {
            textWidth -= frameEntries[1];
            // The trailing charSpacing is also removed here, unlike in measureNumber.
            textWidth -= charSpacing;
        }
    }

    /**
     * Anchor bits follow Graphics: 8 is RIGHT, 1 HCENTER, 0x20 BOTTOM and 2 VCENTER. 0x2B tests
     * for any of them, so LEFT and TOP leave the point unchanged.
     */
    final void drawNumber(Graphics g, int value, int x, int y, int anchor) {
        boolean negative = false;
        if (value < 0) {
            value *= -1;
            negative = true;
        }
        int sx = x;
        // The start moves up by entry 0's y offset.
        int sy = y - frameEntries[2];
        // Passing the signed value makes the measured width include the minus sign.
        measureNumber(negative ? -value : value);
        if ((anchor & 0x2B) != 0) {
            if ((anchor & 8) != 0) sx -= textWidth;
            else if ((anchor & 1) != 0) sx -= textWidth >> 1;
            if ((anchor & 0x20) != 0) sy -= textHeight;
            else if ((anchor & 2) != 0) sy -= textHeight >> 1;
        }
        // Digits are drawn right to left
        int idx = sx + textWidth;
        int cy = sy;
        while (value >= 0) {
            int i = (value % 10) + 48 - 32;
            value /= 10;
            int cell = frameEntries[i << 2] & 0xff;
            idx -= charSpacing + (cellWidths[cell] & 0xff) - frameEntries[(i << 2) + 1] + frameEntries[1];
            // Each digit is drawn as frame i of glyph 0, at a left edge found by stepping back one
            // advance from the previous digit.
            drawFrame(g, 0, i, idx, cy, 0, 0, 0);
            if (value == 0) break;
        }
        if (negative) {
            int minusIndex = frameEntries[52] & 0xff;
            int w = charSpacing + (cellWidths[minusIndex] & 0xff) - frameEntries[53] + frameEntries[1];
            // The minus sign goes one advance to the left of the last, leftmost digit.
            drawFrame(g, 0, 13, idx - w, cy, 0, 0, 0);
        }
    }

    /**
     * Measures only when an anchor needs the size, then walks the same character mapping as
     * measureText and draws frame 0 of each glyph.
     */
    final void drawText(Graphics g, String text, int x, int y, int anchor) {
        int baseY = y - frameEntries[2];
        if ((anchor & 0x2B) != 0) {
            measureText(text);
            if ((anchor & 8) != 0) {
                x -= textWidth;
            } else if ((anchor & 1) != 0) {
                x -= textWidth >> 1;
            }
            if ((anchor & 0x20) != 0) {
                baseY -= textHeight;
            } else if ((anchor & 2) != 0) {
                baseY -= textHeight >> 1;
            }
        }
        int ix = x;
        int iy = baseY;
        int start = rangeStart >= 0 ? rangeStart : 0;
        int end = rangeEnd >= 0 ? rangeEnd : text.length();
        for (int pos = start; pos < end; pos++) {
            int ch = text.charAt(pos) & 0xff;
            if (ch == 0x20) {
                int w = charSpacing + (cellWidths[0] & 0xff);
                ix += w + frameEntries[1];
            } else if (ch == 124) {
                ix = x;
                iy += lineSpacing + (cellHeights[0] & 0xff);
                // A line break restores the palette that was active before the last '^' code.
                currentPalette = savedPalette;
            } else if (ch == 94) {
                // '^' selects a palette by the following digit or letter
                pos++;
                // Digits '0' to '9' give palettes 0 to 9 and letters from 'a' give 10 upward, e.g.
                // "^b" selects 11; the previous palette is kept in savedPalette.
                savedPalette = currentPalette;
                if (Character.isDigit(text.charAt(pos))) {
                    currentPalette = text.charAt(pos) - 48;
                } else {
                    currentPalette = (text.charAt(pos) - 'a') + 10;
                }
            } else {
                if (ch == 123) {
                    ch = 95;
                } else if (ch == 95) {
                    ch = 125;
                } else if (ch >= 191) {
                    if (ch >= 224) ch -= 32;
                    ch = ch - 191 + 64;
                } else if (ch == 186) {
                    ch = 96;
                } else if (ch == 161) {
                    ch = 63;
                } else if (ch >= 97) {
                    ch = ch - 97 + 33;
                } else if (ch > 32) {
                    ch -= 32;
                }
                int idx = frameEntries[glyphFrameIndex[ch] << 2] & 0xff;
                drawFrame(g, ch, 0, ix, iy, 0, 0, 0);
                ix += charSpacing + (cellWidths[idx] & 0xff) - frameEntries[(glyphFrameIndex[ch] << 2) + 1] + frameEntries[1];
            }
        }
    }

    static int[] lineBreaks = new int[200];
    static int lineCount;

    /**
     * Splits text at spaces so that lines fit maxWidth. Each line's end index (the breaking space
     * or '|', or the text length for the last line) goes into the static lineBreaks, and the count
     * into lineCount. Returns the summed cell-0 heights without line spacing, which wrappedHeight
     * adds.
     */
    final int wrapText(String text, int maxWidth) {
        int lines = 0;
        int len = text.length();
        int[] breaks = lineBreaks;
        int pos = 0;
        int height = cellHeights[0] & 0xff;
        int lastSpace = 0;
        for (int i = 0; i < len; i++) {
            int ch = text.charAt(i) & 0xff;
            if (ch == 0x20) {
                lastSpace = pos;
                // Each space overwrites the pending break for the current line; the break is
                // committed only when lines advances.
                breaks[lines] = i;
                pos += charSpacing + (cellWidths[0] & 0xff) + frameEntries[1];
            } else if (ch == 124) {
                pos = 0;
                lastSpace = 0;
                breaks[lines++] = i;
                height += cellHeights[0] & 0xff;
            } else if (ch == 94) {
                i++;
            } else {
                if (ch == 123) {
                    ch = 95;
                } else if (ch == 95) {
                    ch = 125;
                } else if (ch >= 191) {
                    if (ch >= 224) ch -= 32;
                    ch = ch - 191 + 64;
                } else if (ch == 186) {
                    ch = 96;
                } else if (ch == 161) {
                    ch = 63;
                } else if (ch >= 97) {
                    ch = ch - 97 + 33;
                } else if (ch > 32) {
                    ch -= 32;
                }
                int idx = frameEntries[glyphFrameIndex[ch] << 2] & 0xff;
                int w = charSpacing + (cellWidths[idx] & 0xff) - frameEntries[(glyphFrameIndex[ch] << 2) + 1] + frameEntries[1];
                pos += w;
                // Too wide: break the line at the last space
                if (pos > maxWidth && lastSpace != 0) {
                    // The new line's width carries over the partial word plus cell 0's width.
                    pos -= lastSpace;
                    lastSpace = 0;
                    pos -= charSpacing;
                    pos -= frameEntries[1];
                    lines++;
                    height += cellHeights[0] & 0xff;
                }
            }
        }
        // The last line ends at the text length; lineBreaks holds 200 entries.
        breaks[lines++] = len;
        lineCount = lines;
        return height;
    }

    /**
     * Adds lineSpacing once per line, the final line included, e.g. 3 lines of height 8 with
     * spacing 5 give 24 + 15 = 39.
     */
    final int wrappedHeight(String text, int maxWidth) {
        return wrapText(text, maxWidth) + lineSpacing * lineCount;
    }

    static int savedPalette;
    static int scrollOffset = 0;
    static boolean measured = false;
    static int measuredWidth;

    static final void resetScroll() {
        scrollOffset = 0;
    }

    /**
     * Draws wrapped text clipped to a width-by-height box centred on x. When the wrapped height
     * exceeds the box, it scrolls the text up by scrollOffset on each call and returns true once
     * the end has scrolled into view.
     */
    final boolean drawScrollingText(Graphics g, String text, int x, int y, int width, int height, boolean slow, int anchor) {
        // measuredWidth holds the wrapped height, not a width; it is recomputed whenever measured
        // is false.
        if (!measured) measuredWidth = wrappedHeight(text, width);
        boolean scrolling = false;
        if (measuredWidth > height) {
            scrolling = true;
            // Scrolling text is laid out from the box top: a VCENTER anchor is replaced by 16
            // (TOP), and y moves up to the top edge.
            if ((anchor & 2) != 0) {
                anchor = 16;
                y -= height >> 1;
            }
        }
        int startY = y;
        if ((anchor & 2) != 0) {
            startY = y - (height >> 1);
            y = y - (measuredWidth >> 1) + (lineSpacing >> 1);
        }
        if (scrolling) y += 3;
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();
        g.setClip(x - (width >> 1), startY, width, height);
        g.clipRect(x - (width >> 1), startY, width, height);
        int numLines = lineCount;
        int[] breaks = lineBreaks;
        int lineH = lineSpacing + (cellHeights[0] & 0xff);
        // The first 15 pixels of offset hold the text still before it starts to move.
        if (scrolling && scrollOffset > 15) y -= scrollOffset - 15;
        for (int line = 0; line < numLines; line++) {
            // Each line starts just after the previous break character, which is skipped.
            rangeStart = line > 0 ? breaks[line - 1] + 1 : 0;
            rangeEnd = breaks[line];
            if (line > 0 && text.charAt(breaks[line - 1]) == '|') {
                currentPalette = savedPalette;
            }
            // Only lines from two line heights above the box down to its bottom are drawn; 0x11 is
            // HCENTER|TOP.
            if (y >= startY - (lineH << 1) && y < startY + height) {
                drawText(g, text, x, y, 0x11);
            }
            if (y >= startY + height) break;
            y += lineH;
        }
        rangeStart = -1;
        rangeEnd = -1;
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
        g.clipRect(oldClipX, oldClipY, oldClipW, oldClipH);
        boolean endReached = false;
        if (scrolling) {
            scrollOffset += slow ? 4 : 1;
            // For example, with a wrapped height of 100 in a 40-pixel box, endReached turns true
            // after offset 67 and the wrapped copy appears after offset 75.
            if (scrollOffset > measuredWidth - height + 7) endReached = true;
            // Past the end: draw the text again below so the scroll wraps around
            if (scrollOffset > measuredWidth - height + 15) {
                // The nested call also advances scrollOffset, so the value is saved and restored.
                // Once the copy's top rises above the box, the offset is reset to follow that
                // copy.
                int saved = scrollOffset;
                scrollOffset = 0;
                int nextY = y + (lineH << 1);
                drawScrollingText(g, text, x, nextY, width, height + startY - nextY, slow, anchor);
                scrollOffset = saved;
                if (nextY < startY) {
                    scrollOffset = startY + 15 - nextY + (slow ? 4 : 1);
                }
            }
        }
        return endReached;
    }

    static final void collectGarbage() {
        // Calls System.gc up to ten more times, yielding each time. It stops early only when free
        // memory equals the reading taken before the first call, since prev is not updated between
        // rounds.
        long prev = Runtime.getRuntime().freeMemory();
        System.gc();
        for (int i = 0; i < 10; i++) {
            System.gc();
            Thread.yield();
            if (Runtime.getRuntime().freeMemory() == prev) {
                return;
            }
        }
    }
}
