package com.lorrovia.sdk.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.lorrovia.sdk.android.common.Common;
import com.lorrovia.sdk.android.di.AtomController;

import de.blinkt.openvpn.R;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.Preferences;
import de.blinkt.openvpn.core.VpnStatus;

import java.util.Calendar;

import org.json.JSONException;

public class DisconnectVPN extends Activity {


    @Override
    protected void onResume() {
        super.onResume();


        try {
            if (getIntent() != null && "com.lorrovia.sdk.android.PAUSE_VPN_FROM_NOTIFICATION".equalsIgnoreCase(getIntent().getAction()) && AtomController.mStatus != null) {
                ConnectionDetails.getConnectionDetails().setCancelled(false);
                ConnectionDetails.getConnectionDetails().setDisconnectedFromNotification(true);
                ConnectionDetails.getConnectionDetails().setDisconnectedManually(true);
                ConnectionDetails.getConnectionDetails().setDisconnectionMethodType(DisconnectionMethodType.DisconnectedFromNotification);
                AtomController.mStatus.pauseFromNotification();
                finish();
                return;
            }

            if (getIntent() == null || "de.blinkt.openvpn.DISCONNECT_VPN".equalsIgnoreCase(getIntent().getAction())) {
                Intent intent = new Intent(this, OpenVPNService.class);
                intent.setAction(OpenVPNService.START_SERVICE);
                bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            }

            // Setting notification_disconnect to true at the 1st time when user will initiate a disconnecting from notification
            Common.saveBoolean(this, "notification_disconnect", true);
            ConnectionDetails.getConnectionDetails().setDisconnectedFromNotification(true);
            ConnectionDetails.getConnectionDetails().setDisconnectedManually(true);
            ConnectionDetails.getConnectionDetails().setDisconnectionMethodType(DisconnectionMethodType.DisconnectedFromNotification);

            try {
                Common.saveBoolean(this, "disconnect_event_sent", true);
                MPAnalyticsManager.trackVpnDisconnectedEvent(ConnectionDetails.getConnectionDetails(), AtomManager.getInstance().getVPNProperties());
            } catch (JSONException jsonException) {
                Common.saveBoolean(this, "notification_disconnect", false);
            }
        } catch (Exception e) {
            Common.saveBoolean(this, "notification_disconnect", false);
        }
    }

    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            mService = IOpenVPNServiceInternal.Stub.asInterface(service);

            try {
                if (mService != null) {
                    ConnectionDetails.getConnectionDetails().setCancelled(false);
                    ConnectionDetails.getConnectionDetails().setDisconnectedFromNotification(true);
                    ConnectionDetails.getConnectionDetails().setDisconnectedManually(true);
                    ConnectionDetails.getConnectionDetails().setDisconnectionMethodType(DisconnectionMethodType.DisconnectedFromNotification);

                    if (AtomManager.getInstance() != null) {
                        AtomManager.getInstance().disconnectAtomShield();
                        String lastConnectedTime = Preferences.getDefaultSharedPreferences(getApplicationContext()).getString("lastConnectedTime", "");
                        ConnectionDetails.getConnectionDetails().setTotalSessionLength(Common.getTimesDifferenceInInteger(lastConnectedTime, Common.getCurrentTime(Calendar.getInstance())));
                        ConnectionDetails.getConnectionDetails().setSessionDuration(Common.getTimesDifferenceInInteger(lastConnectedTime, Common.getCurrentTime(Calendar.getInstance())));
                    }
                    try {
                        Intent i = new Intent(DisconnectVPN.this, OVPNStatusListener.class);
                        i.putExtra("DisconnectFromNotification", true);
                        stopService(i);
                    } catch (Exception ignored) {

                    }
                    mService.stopVPN(false);
                    VpnStatus.updateStateString("NOPROCESS", "No process running.",
                            R.string.state_noprocess, ConnectionStatus.LEVEL_NOTCONNECTED);
                    new Handler().postDelayed(() -> {
                        try {
                            finish();
                        } catch (Exception ignored) {

                        }
                    }, 1200);
                }
            } catch (RemoteException e) {
                VpnStatus.logException(e);
            }
        }

        public void onServiceDisconnected(ComponentName arg0) {
            mService = null;
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        try{
            unbindService(mConnection);
        }catch (Exception ignored){
        }
    }

    private IOpenVPNServiceInternal mService;

}
