/*
 * Keeps one application context in a volatile static field, so isConnected can be called from any
 * thread without a context argument.
 */
package com.draratro.djnofinasiaremix.offline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection. AudioCacheService hands it a context in
 * onCreate; before that it reports no connection.
 */
final class NetworkStatus {
    private static volatile Context appContext;

    private NetworkStatus() {
    }

    static void init(Context context) {
        // The application context is kept instead of the context passed in, so a finished service
        // or activity is not held here.
        appContext = context.getApplicationContext();
    }

    static boolean isConnected() {
        Context context = appContext;
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
