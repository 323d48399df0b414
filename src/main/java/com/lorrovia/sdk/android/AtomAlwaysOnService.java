package com.lorrovia.sdk.android;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.lorrovia.sdk.android.common.Common;
import com.lorrovia.sdk.android.wireguard.WireGuardVPNService;

import de.blinkt.openvpn.core.OpenVPNService;

import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnProfileDataSource;
import org.strongswan.android.data.VpnType;
import org.strongswan.android.logic.CharonVpnService;
import org.strongswan.android.logic.VpnStateService;

public class AtomAlwaysOnService extends Service {

    public AtomAlwaysOnService() {
    }

    private boolean stopServiceIfRequire(Intent intent) {
        if (intent != null && "stopService".equalsIgnoreCase(intent.getAction())) {
            stopService(new Intent(this, VpnStateService.class));
            stopService(new Intent(this, OpenVPNService.class));
            stopForeground(true);
            stopSelf();
            return true;
        }
        return false;
    }

    private String getServiceAction() {
        return Common.getSavedBooleanMultiProcess(this, "isVPNProfileSet") ? "ACTION_ALWAYS_ON_CONNECT" : "SHOW_NO_PROFILE_NOTIFICATION";
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String message = intent != null ? String.format("action: %s", intent.getAction()) : String.format("intent is null");

        if (stopServiceIfRequire(intent))
            return START_NOT_STICKY;

        Intent serviceIntent = new Intent();
        String action = getServiceAction();

        String protocol = Common.getSaveData(this, "LastSuccessfulDialedProtocol");
        if (protocol == null) protocol = "";
        switch (protocol) {
            case "TCP":
            case "UDP":
                ConnectionDetails.getConnectionDetails().setAlwaysOnVPNTriggered(true);
                serviceIntent.setAction(action);
                serviceIntent.setClass(this, OpenVPNService.class);
                startService(serviceIntent);
                break;
            case "IKEV":
                Intent vpnService = new Intent(this, VpnStateService.class);
                vpnService.setAction(action);
                startService(vpnService);

                if ("SHOW_NO_PROFILE_NOTIFICATION".equalsIgnoreCase(action));
                else {
                    ConnectionDetails.getConnectionDetails().setAlwaysOnVPNTriggered(true);

                    VpnProfileDataSource mDataSource = new VpnProfileDataSource(this);
                    mDataSource.open();
                    VpnProfile mStrongSwanConfig = mDataSource.getVpnProfile(1L);

                    serviceIntent.setClass(this, CharonVpnService.class);
                    serviceIntent.putExtra("_id", 1L);

                    serviceIntent.putExtra("username", mStrongSwanConfig.getUsername());
                    serviceIntent.putExtra("password", mStrongSwanConfig.getPassword());
                    VpnType mVpnType = mStrongSwanConfig.getVpnType();
                    serviceIntent.putExtra("org.strongswan.android.MainActivity.REQUIRES_PASSWORD", mVpnType.has(VpnType.VpnTypeFeature.USER_PASS));
                    serviceIntent.putExtra("org.strongswan.android.MainActivity.PROFILE_NAME", mStrongSwanConfig.getName());
                    serviceIntent.setAction(action);
                    mDataSource.close();

                    startService(serviceIntent);
                }
                break;
            case "WireGuard":
                ConnectionDetails.getConnectionDetails().setAlwaysOnVPNTriggered(true);

                serviceIntent.setAction(action);
                serviceIntent.setClass(this, WireGuardVPNService.class);
                startService(serviceIntent);
                break;
            default:
                break;
        }

        return "ACTION_ALWAYS_ON_CONNECT".equalsIgnoreCase(action) ? START_STICKY : START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    @Override
    public void onCreate() {

        super.onCreate();
    }

    private static final String TAG = AtomAlwaysOnService.class.getName();
}
