/*
 * Tells whether a given network, or the active one, is connected, using the platform's
 * ConnectivityManager.
 */
package net.esimx.lpa.sdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

public class NetworkUtils {
    /** Whether the network is connected; a null network means the active one. */
    public static boolean isConnected(Context context, Network network) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = network == null ? cm.getActiveNetworkInfo() : cm.getNetworkInfo(network);
        // With no active network, getActiveNetworkInfo gives null, and the result is false.
        return info != null && info.isConnected();
    }
}
