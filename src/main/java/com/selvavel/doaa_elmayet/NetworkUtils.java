/*
 * Tells whether the active network is connected, using the context kept by AudioCacheApplication,
 * so callers need no Context.
 */
package com.selvavel.doaa_elmayet;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * True when the active network is connected.
     */
    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) AudioCacheApplication.context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Having no ConnectivityManager or no active network counts as offline.
        NetworkInfo info = manager != null? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
