/*
 * Runs as an Android Service that registers itself with VpnStatus and reacts to OpenVPN connection
 * state changes. On connect it turns IKS off if it is on, and resets the auto-redial counter. On
 * an unexpected drop it restores IKS if the connection used it and, when auto-redial is enabled,
 * queues one reconnect. On a disconnect started from the notification it records a manual
 * disconnect, sends the disconnect analytics event and stops itself. Shared state lives in the
 * ConnectionDetails singleton and in AtomManager's VPN properties.
 */
package com.lorrovia.sdk.android;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.lorrovia.netguard.IKSManager;
import com.lorrovia.sdk.android.common.Common;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;

import org.json.JSONException;

public class OVPNStatusListener extends Service implements VpnStatus.StateListener {


    /**
     * Gate for updateState. When false, the next updateState call does nothing except set it to
     * true, so only later state changes are acted on. It is set true when the start intent carries
     * the notification extra, and cleared when the intent is null.
     */
    boolean intentChk = false;
    /**
     * When true, the next not-connected state is handled as a user disconnect from the
     * notification rather than as a connection drop.
     */
    boolean isDisconnectedFromNotification;

    /**
     * Only runs on API 22 (LOLLIPOP_MR1) and above. It disables IKS through AtomManager rather
     * than IKSManager. Errors are ignored, so the connected handling continues regardless.
     */
    private void disableIKSOnConnected() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                IKSManager iksManager = IKSManager.getInstance(AtomManager.getAppInstance().getApplicationContext());
                boolean iksEnabledProgrammatically = iksManager.isIKSEnabled();

                if (iksEnabledProgrammatically && AtomManager.getInstance() != null) {
                    AtomManager.getInstance().disableIks();
                }
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * IKS is re-enabled only when the connection was set up with IKS and it is currently off. This
     * means repeated calls, such as one per RECONNECTING state followed by a not-connected state,
     * enable it at most once.
     */
    private void enableIKSonAutoDC() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                IKSManager iksManager = IKSManager.getInstance(AtomManager.getAppInstance().getApplicationContext());
                if (ConnectionDetails.getConnectionDetails().isIKSEnabled() && !iksManager.isIKSEnabled()) {
                    iksManager.enableIks();
                }
            }
        } catch (Exception ignore) {
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Binding is not supported; the service is only started.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * A null intent, as Android passes when restarting a sticky service, clears intentChk. That
     * makes the first state after such a restart be skipped.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle bundle = null;
        if (intent != null) {
            bundle = intent.getExtras();
            boolean hasService_flag = intent.hasExtra("service_flag");
            if (bundle != null && bundle.containsKey("DisconnectFromNotification")) {
                intentChk = true;
                isDisconnectedFromNotification = bundle.getBoolean("DisconnectFromNotification");
            }
        } else if (intent == null) {
            intentChk = false;
        }
        // The listener is added on every start. It is removed in onDestroy or
        // disconnectFromNotification.
        VpnStatus.addStateListener(this);

        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Unregisters first so that no further state changes are handled while the disconnect is
     * recorded. "disconnect_event_sent" is stored as true before tracking and reset to false if
     * tracking throws anything. So it stays true only when the tracking call returned normally.
     * The service stops in every case.
     */
    private void disconnectFromNotification() {
        VpnStatus.removeStateListener(OVPNStatusListener.this);
        try {
            ConnectionDetails.getConnectionDetails().setDisconnectedManually(true);
            ConnectionDetails.getConnectionDetails().setDisconnectedFromNotification(true);
            ConnectionDetails.getConnectionDetails().setDisconnectionMethodType(DisconnectionMethodType.DisconnectedFromNotification);
            try {
                Common.saveBoolean(OVPNStatusListener.this, "notification_disconnect", true);
                Common.saveBoolean(OVPNStatusListener.this, "disconnect_event_sent", true);
                MPAnalyticsManager.trackVpnDisconnectedEvent(ConnectionDetails.getConnectionDetails(), AtomManager.getInstance().getVPNProperties());
            } catch (JSONException e) {
                Common.saveBoolean(OVPNStatusListener.this, "disconnect_event_sent", false);
            }
        } catch (Exception ignore) {
            Common.saveBoolean(OVPNStatusListener.this, "disconnect_event_sent", false);
        }

        // Stopping triggers onDestroy, which removes the listener again.
        stopService(new Intent(AtomManager.getAppInstance(), OVPNStatusListener.class));
    }

    /**
     * This method tracks the VPN state, toggles IKS and manages auto re-dial
     */
    @Override
    public void updateState(String state, String logMessage, int localizedResId, ConnectionStatus level) {
        if (intentChk) {
            switch (level) {
                // lastStateConnected lets a later not-connected state count as an auto-disconnect.
                // Resetting the counter gives the next drop a fresh redial.
                case LEVEL_CONNECTED:
                    ConnectionDetails.getConnectionDetails().setLastStateConnected(true);
                    disableIKSOnConnected();
                    try {
                        if (AtomManager.getInstance() != null)
                            AtomManager.getInstance().getVPNProperties().autoRedialCount = 0;
                    } catch (Exception e) {
                    }
                    break;
                // A drop counts as an auto-disconnect only after a connect, and only when it was
                // neither manual nor cancelled. Any other not-connected state is ignored.
                case LEVEL_NOTCONNECTED:
                    if (isDisconnectedFromNotification) {
                        disconnectFromNotification();
                    } else if (ConnectionDetails.getConnectionDetails().isLastStateConnected() &&
                            !ConnectionDetails.getConnectionDetails().isDisconnectedManually() &&
                            !ConnectionDetails.getConnectionDetails().isCancelled()) {
                        ConnectionDetails.getConnectionDetails().setDisconnectionMethodType(DisconnectionMethodType.AutoDisconnected);
                        enableIKSonAutoDC();
                        try {
                            if (AtomManager.getInstance() != null && AtomManager.getInstance().getVPNProperties() != null
                                    && AtomManager.getInstance().getVPNProperties().autoRedialOnConnectionDrop) {
                                // Only one redial is attempted per drop, since the counter becomes
                                // 1 once a redial is queued. A second drop before a connect resets
                                // the count and clears lastStateConnected, which ends further redials.
                                if (AtomManager.getInstance().getVPNProperties().autoRedialCount < 1) {
                                    // Trace: at the first drop the count goes from 0 to 1 and a
                                    // reconnect is queued. A successful connect then sets it back
                                    // to 0 in the connected case.
                                    AtomManager.getInstance().getVPNProperties().autoRedialCount++;
                                    // The reconnect runs on the main thread after 200 ms.
                                    // Cancellation is checked when it runs, so a cancel within
                                    // that window stops the reconnect.
                                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!ConnectionDetails.getConnectionDetails().isCancelled()) {
                                                AtomManager.getInstance().reconnect(OVPNStatusListener.this.getApplicationContext());
                                            } else {
                                                // The count is reset here, so a cancelled redial
                                                // does not use up the attempt.
                                                AtomManager.getInstance().getVPNProperties().autoRedialCount = 0;
                                            }
                                        }
                                    }, 200);
                                } else {
                                    AtomManager.getInstance().getVPNProperties().autoRedialCount = 0;
                                    ConnectionDetails.getConnectionDetails().setLastStateConnected(false);
                                }
                            }
                        } catch (Exception ignore) {
                            // Resetting the counter on failure lets a later drop still attempt a
                            // redial.
                            if (AtomManager.getInstance() != null)
                                AtomManager.getInstance().getVPNProperties().autoRedialCount = 0;
                        }
                    }
                    break;
                // A RECONNECTING state is treated as a drop, so IKS is restored without waiting
                // for a not-connected state.
                case LEVEL_CONNECTING_NO_SERVER_REPLY_YET:
                    //Auto-Disconnection happened
                    if (!TextUtils.isEmpty(state) && state.equalsIgnoreCase("RECONNECTING")) {
                        enableIKSonAutoDC();
                    }
                    break;
            }
        } else
            intentChk = true;
    }

    /**
     * No-op; only state changes are used.
     */
    @Override
    public void setConnectedVPN(String uuid) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Prevents a stopped service from receiving further state callbacks.
        VpnStatus.removeStateListener(this);
    }
}
