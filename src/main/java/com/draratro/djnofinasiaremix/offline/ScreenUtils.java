package com.draratro.djnofinasiaremix.offline;

import android.content.Context;

// STUB: to be written
final class ScreenUtils {
    static int getScreenWidth(Context context) { return 0; }
    static boolean hasAdaptiveColumns(Context context) { return false; }
}
