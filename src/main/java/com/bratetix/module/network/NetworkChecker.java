/*
 * Checks connectivity through ConnectivityManager and can log default-network changes. start
 * registers one default-network callback that only logs, and stop unregisters it; the callback
 * field records whether one is registered. isLocalNetworkAvailable first requires
 * isNetworkAvailable, then checks the active network's transports.
 */
package com.bratetix.module.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

/**
 * Answers whether the phone has a network, and whether it is a local one (Wi-Fi or Ethernet) on
 * which the intercom gateway can be reached directly. Between start and stop it logs network
 * changes.
 */
public class NetworkChecker {

    private final ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback callback;

    public NetworkChecker(Context context) {
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public void start() {
        // A missing system service or an already registered callback makes start do nothing, so a
        // second start does not register twice.
        if (connectivityManager == null || callback != null) {
            return;
        }
        callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                Log.i("NetworkChecker", "network available: " + network);
            }

            @Override
            public void onLost(Network network) {
                Log.i("NetworkChecker", "network lost: " + network);
            }
        };
        connectivityManager.registerDefaultNetworkCallback(callback);
    }

    public void stop() {
        if (connectivityManager != null && callback != null) {
            connectivityManager.unregisterNetworkCallback(callback);
        }
        // Cleared even when nothing was unregistered, so a later start can register afresh.
        callback = null;
    }

    public boolean isNetworkAvailable() {
        if (connectivityManager == null) {
            return false;
        }
        // No active network gives null info and so false; a null manager already returned false
        // above.
        android.net.NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public boolean isLocalNetworkAvailable() {
        if (!isNetworkAvailable()) {
            return false;
        }
        // For example, on mobile data the capabilities show only cellular transport, so this
        // returns false, while a Wi-Fi network returns true.
        NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
        if (caps != null) {
            return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
        }
        // Reached only when no capabilities came back; falls back on the legacy network type.
        int type = connectivityManager.getActiveNetworkInfo().getType();
        return type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_ETHERNET;
    }
}
