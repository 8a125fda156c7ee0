// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: draws ARGB 4444 pixels
// (format 4444) through Graphics.drawRGB with the flips and the 180 degree turn, keeping only the
// part inside the clip, as MIDP's drawRGB refuses pixels outside the screen.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {
    private static final int FLIP_HORIZONTAL = 8192;
    private static final int FLIP_VERTICAL = 16384;
    private static final int ROTATE_180 = 180;
    private static final int TYPE_USHORT_4444_ARGB = 4444;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format) {
        if (format != TYPE_USHORT_4444_ARGB) {
            throw new IllegalArgumentException("format " + format);
        }
        // Only exact single values turn; combined flags and 90 or 270 degree turns draw unturned,
        // unlike Nokia's.
        boolean flipX = manipulation == FLIP_HORIZONTAL || manipulation == ROTATE_180;
        boolean flipY = manipulation == FLIP_VERTICAL || manipulation == ROTATE_180;
        int left = Math.max(x, g.getClipX());
        int top = Math.max(y, g.getClipY());
        int right = Math.min(x + width, g.getClipX() + g.getClipWidth());
        int bottom = Math.min(y + height, g.getClipY() + g.getClipHeight());
        if (left >= right || top >= bottom) {
            return;
        }
        int w = right - left;
        int[] argb = new int[w * (bottom - top)];
        int i = 0;
        for (int row = top; row < bottom; row++) {
            int sy = flipY ? y + height - 1 - row : row - y;
            for (int col = left; col < right; col++) {
                int sx = flipX ? x + width - 1 - col : col - x;
                int p = pixels[offset + sy * scanlength + sx];
                int a = transparency ? (p >> 12) & 0xf : 0xf;
                argb[i++] = (a * 0x11) << 24 | ((p >> 8) & 0xf) * 0x110000 | ((p >> 4) & 0xf) * 0x1100 | (p & 0xf) * 0x11;
            }
        }
        g.drawRGB(argb, 0, w, left, top, w, bottom - top, true);
    }
}
