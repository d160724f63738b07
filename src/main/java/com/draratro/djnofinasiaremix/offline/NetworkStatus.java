package com.draratro.djnofinasiaremix.offline;

import android.content.Context;

// STUB: to be written
final class NetworkStatus {
    static void init(Context context) { }
    static boolean isConnected() { return false; }
}
