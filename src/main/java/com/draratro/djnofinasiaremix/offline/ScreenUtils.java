/*
 * Reads display metrics and a boolean resource for the grid layout's column decisions.
 */
package com.draratro.djnofinasiaremix.offline;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen facts for ColumnGridLayoutManager.
 */
final class ScreenUtils {
    private ScreenUtils() {
    }

    /**
     * The width of the screen held upright (the smaller of its two sides), in pixels, so that it
     * does not change when the device turns.
     */
    static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Example: a 1080×1920 screen gives 1080 in both orientations.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Whether a grid wider than the upright screen gets more columns (resource adaptive_columns).
     */
    static boolean hasAdaptiveColumns(Context context) {
        // The value can differ by resource qualifier, so a device or configuration can turn
        // adaptive columns on or off without code changes.
        return context.getResources().getBoolean(R.bool.adaptive_columns);
    }
}
