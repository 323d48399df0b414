package com.lorrovia.sdk.android;

import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.core.models.AtomConfiguration;

/**
 * Receives the VPN state events of AtomManager. The overloads without connection details are
 * sent right after their detailed form and have empty default bodies, so implementers may ignore
 * them.
 */
public interface VPNStateListener {

    /**
     * @param state the new state, e.g. "Connecting", "Connected", "Paused"
     */
    void onStateChange(String state);

    void onConnecting(VPNProperties vpnProperties, AtomConfiguration atomConfiguration);

    default void onConnecting() {
    }

    void onConnected(ConnectionDetails connectionDetails);

    default void onConnected() {
    }

    void onDisconnecting(ConnectionDetails connectionDetails);

    void onDisconnected(ConnectionDetails connectionDetails);

    /**
     * @param cancelled true when the user cancelled the attempt or refused the VPN permission
     */
    default void onDisconnected(boolean cancelled) {
    }

    void onDialError(AtomException atomException, ConnectionDetails connectionDetails);

    void onRedialing(AtomException atomException, ConnectionDetails connectionDetails);

    /**
     * @param atomException null when the pause succeeded, else why it was refused
     */
    void onPaused(AtomException atomException, ConnectionDetails connectionDetails);

    void onUnableToAccessInternet(AtomException atomException, ConnectionDetails connectionDetails);

    /**
     * Called about once a second while connected.
     *
     * @param download      bytes received in this session, formatted
     * @param upload        bytes sent in this session, formatted
     * @param downloadSpeed current download speed, formatted
     * @param uploadSpeed   current upload speed, formatted
     */
    void onPacketsTransmitted(String download, String upload, String downloadSpeed, String uploadSpeed);
}
