/*
 * Reports connectivity through a statically held Context, so the check takes no argument. It works
 * only after that field is set; with a null context the call throws NullPointerException.
 */
package com.elrizo.britneyspears;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkUtils {
    /**
     * The app's context, set by AudioCacheService.onCreate; the check asks the device through it.
     */
    static Context context;

    private NetworkUtils() {
    }

    /**
     * True when the device has a connected network.
     */
    static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return (network != null) && network.isConnected();
    }
}
