/*
 * Blurs a bitmap in two passes through one helper: doBlur reads its pixels into an int array,
 * blurLines runs a sliding-window mean over every row and then every column of that array, and the
 * result is written back. add keeps four running channel sums, and clamp maps out-of-range indexes
 * to the nearest edge pixel.
 */
package obnobex.mactechinteractiv.obnobex.Radio_utils;

import android.graphics.Bitmap;

/**
 * Box blur: each pixel becomes the mean of the pixels within radius, first along the rows, then
 * along the columns; the edge pixels stand in for those beyond the edge.
 */
public class MIFastBlur {

    /**
     * Blurs the given bitmap itself when canReuseInBitmap is true (it must then be mutable), else
     * a copy of it, and returns the blurred bitmap.
     */
    public static Bitmap doBlur(Bitmap sentBitmap, int radius, boolean canReuseInBitmap) {
        Bitmap bitmap = canReuseInBitmap ? sentBitmap : sentBitmap.copy(sentBitmap.getConfig(), true);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pix = new int[w * h];
        bitmap.getPixels(pix, 0, w, 0, 0, w, h);
        // Rows first: h lines of w pixels, each line starting w entries after the last, its pixels
        // adjacent.
        blurLines(pix, h, w, w, 1, radius);
        // Columns next, over the row-blurred values: w lines of h pixels, starting one entry
        // apart, pixels w apart.
        blurLines(pix, w, h, 1, w, radius);
        bitmap.setPixels(pix, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * Blurs, in place, count lines of length pixels each; a line starts lineStep after the
     * previous one and its pixels lie step apart.
     */
    private static void blurLines(int[] pix, int count, int length, int lineStep, int step, int radius) {
        int[] line = new int[length];
        int window = 2 * radius + 1;
        for (int l = 0; l < count; l++) {
            int start = l * lineStep;
            // Copied out because the writes below overwrite pix while the window still needs the
            // line's original values.
            for (int i = 0; i < length; i++) line[i] = pix[start + i * step];
            long[] sum = new long[4];
            for (int i = -radius; i <= radius; i++) add(sum, line[clamp(i, length)], 1);
            for (int i = 0; i < length; i++) {
                // The sum moves one step per pixel by dropping the pixel that leaves and adding
                // the one that enters; with radius 1 and channel values 10, 20, 30 the sums run
                // 40, 60, 80 and the outputs 13, 20, 26 after truncating division.
                pix[start + i * step] = (int) (sum[0] / window) << 24 | (int) (sum[1] / window) << 16
                        | (int) (sum[2] / window) << 8 | (int) (sum[3] / window);
                add(sum, line[clamp(i - radius, length)], -1);
                add(sum, line[clamp(i + radius + 1, length)], 1);
            }
        }
    }

    private static void add(long[] sum, int color, int sign) {
        for (int c = 0; c < 4; c++) sum[c] += sign * ((color >>> (24 - 8 * c)) & 0xff);
    }

    private static int clamp(int i, int length) {
        return Math.max(0, Math.min(length - 1, i));
    }
}
