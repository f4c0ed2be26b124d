/*
 * Checks that Utilities.createScaledBitmap fits a bitmap inside a width-by-height box, keeping its
 * ratio and not enlarging it, and returns a bitmap that is not recycled with its input. It also
 * checks that rotateImage swaps width and height at 90 degrees and keeps them at 180.
 */
package net.garvoto.tagus;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import net.garvoto.tagus.util.Utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    private static String size(Bitmap bitmap) {
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    @Test
    public void photosAreScaledIntoTheBoxKeepingTheRatioAndRotated() {
        Bitmap.Config c = Bitmap.Config.ARGB_8888;
        // 1200x800 in a 600 box: the width limits it, at a factor of 0.5, giving 600x400.
        assertEquals("600x400", size(Utilities.createScaledBitmap(Bitmap.createBitmap(1200, 800, c), 600, 600)));
        // 300x900: the height limits it, at a factor of 2/3, giving 200x600.
        assertEquals("200x600", size(Utilities.createScaledBitmap(Bitmap.createBitmap(300, 900, c), 600, 600)));
        // a small one is not enlarged, and is a copy: the forms recycle what they passed
        Bitmap small = Bitmap.createBitmap(100, 50, c);
        Bitmap kept = Utilities.createScaledBitmap(small, 600, 600);
        assertEquals("100x50", size(kept));
        small.recycle();
        // The result outlives the recycled input, so it cannot be the same object.
        assertFalse(kept.isRecycled());

        assertEquals("50x100", size(Utilities.rotateImage(kept, 90)));
        assertEquals("100x50", size(Utilities.rotateImage(kept, 180)));
    }
}
