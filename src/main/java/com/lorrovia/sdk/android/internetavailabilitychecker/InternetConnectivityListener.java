package com.lorrovia.sdk.android.internetavailabilitychecker;

/**
 * Told on the main thread whenever a network comes up or goes away; the flag says whether any
 * network with internet capability remains.
 */
public interface InternetConnectivityListener {

    void onInternetConnectivityChanged(boolean isConnected);
}
