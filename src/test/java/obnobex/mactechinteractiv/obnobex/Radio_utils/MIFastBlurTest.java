/*
 * Tests that MIFastBlur.doBlur blurs a bitmap with a black square in a white corner, along both
 * axes, while keeping full alpha, and that its third argument chooses between returning a new
 * bitmap that leaves the source untouched and blurring the source in place.
 */
package obnobex.mactechinteractiv.obnobex.Radio_utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MIFastBlurTest {

    /**
     * Red alone is enough to check, since every pixel here is grey, so red equals green and blue.
     */
    private static int red(Bitmap bitmap, int x, int y) {
        return Color.red(bitmap.getPixel(x, y));
    }

    @Test
    public void blurSoftensSharpEdgesAlongRowsAndColumns() {
        // a black 10x10 square in the top left corner of a white 20x20 bitmap
        Bitmap sharp = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        sharp.eraseColor(Color.WHITE);
        for (int x = 0; x < 10; x++) for (int y = 0; y < 10; y++) sharp.setPixel(x, y, Color.BLACK);

        Bitmap blurred = MIFastBlur.doBlur(sharp, 3, false);
        assertNotSame(sharp, blurred);
        assertEquals(Color.BLACK, sharp.getPixel(9, 2));
        // pixels within the radius of an edge mix both sides: 3 white of 7 on either axis
        assertEquals(255 * 3 / 7, red(blurred, 9, 2), 1);
        // Same mix along the column: at (2, 9) the window covers y 6 to 12, and rows 10 to 12 are
        // white.
        assertEquals(255 * 3 / 7, red(blurred, 2, 9), 1);
        // Every pixel within 3 of (2, 2) is black, so nothing white leaks in.
        assertEquals(0, red(blurred, 2, 2));
        // The black square ends at 9, more than the radius of 3 away from 17, so this pixel stays
        // pure white.
        assertEquals(255, red(blurred, 17, 17));
        assertEquals(255, Color.alpha(blurred.getPixel(9, 9)));

        // With true, the same bitmap comes back and its edge pixel is no longer black.
        assertSame(sharp, MIFastBlur.doBlur(sharp, 3, true));
        assertTrue(red(sharp, 9, 2) > 0);
    }
}
