/*
 * Chooses a square cache size for an image from a requested size hint. Without display metrics it
 * picks the first fixed size above the hint. With metrics it picks the first of 25%, 35%, 50% or
 * 100% of the screen's shorter side that exceeds the hint, capped at the largest.
 */
package jp.co.milarix.jssharelib.v6.util;

import android.util.DisplayMetrics;

public abstract class CacheImageSize {

    private static final double[] CACHE_RATIO = new double[] {0.25, 0.35, 0.5, 1.0};
    private static final int[] CACHE_SIZE = new int[] { 80, 160, 240, 480 };

    public static int getCacheSize(int sizeHint, DisplayMetrics displayMetrics) {
        int cacheSize = 0;
        if (displayMetrics == null) {
            for (int i = 0; i < CACHE_SIZE.length; i++) {
                // The comparison is strict, so a hint of exactly 160 moves on to 240; hints of 480
                // or more fall back to 480.
                if (sizeHint < CACHE_SIZE[i]) {
                    cacheSize = CACHE_SIZE[i];
                    break;
                }
            }
            if (cacheSize == 0) {
                cacheSize = CACHE_SIZE[CACHE_SIZE.length - 1];
            }
        } else {
            // For a 1080 x 1920 screen the candidates are 270, 378, 540 and 1080. A hint of 300
            // gives 378, and a hint of 2000 passes them all and keeps 1080.
            double minLength = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
            for (int i = 0; i < CACHE_RATIO.length; i++) {
                cacheSize = (int)Math.ceil(CACHE_RATIO[i] * minLength);
                if (sizeHint < cacheSize) {
                    break;
                }
            }
        }
        return cacheSize;
    }

}
