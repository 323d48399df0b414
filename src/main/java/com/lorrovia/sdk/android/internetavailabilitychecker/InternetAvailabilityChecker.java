package com.lorrovia.sdk.android.internetavailabilitychecker;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide watcher of network availability, fed by ConnectivityManager network callbacks. Every
 * network that comes up is reported as connected, so a switch between networks is reported too; a
 * lost network is reported as connected only while another one remains. Listeners are called on
 * the main thread.
 */
public class InternetAvailabilityChecker {

    private static InternetAvailabilityChecker sInstance;

    private final List<InternetConnectivityListener> mListeners = new ArrayList<>();
    private final List<Network> mAvailableNetworks = new ArrayList<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private InternetAvailabilityChecker(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return;
        }
        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
        connectivityManager.registerNetworkCallback(request, new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                update(network, true);
            }

            @Override
            public void onLost(Network network) {
                update(network, false);
            }
        });
    }

    /**
     * Later calls keep the first instance.
     */
    public static synchronized void init(Context context) {
        if (sInstance == null) {
            sInstance = new InternetAvailabilityChecker(context.getApplicationContext());
        }
    }

    /**
     * Null until init is called.
     */
    public static synchronized InternetAvailabilityChecker getInstance() {
        return sInstance;
    }

    public void addInternetConnectivityListener(InternetConnectivityListener listener) {
        if (listener == null) {
            return;
        }
        synchronized (mListeners) {
            if (!mListeners.contains(listener)) {
                mListeners.add(listener);
            }
        }
    }

    private void update(Network network, boolean available) {
        boolean connected;
        synchronized (mAvailableNetworks) {
            if (available) {
                if (!mAvailableNetworks.contains(network)) {
                    mAvailableNetworks.add(network);
                }
            } else {
                mAvailableNetworks.remove(network);
            }
            connected = !mAvailableNetworks.isEmpty();
        }
        mMainHandler.post(() -> {
            List<InternetConnectivityListener> listeners;
            synchronized (mListeners) {
                listeners = new ArrayList<>(mListeners);
            }
            for (InternetConnectivityListener listener : listeners) {
                listener.onInternetConnectivityChanged(connected);
            }
        });
    }
}
