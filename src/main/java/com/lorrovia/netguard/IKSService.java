package com.lorrovia.netguard;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.lorrovia.core.models.AtomConfiguration;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The kill switch's VPN: a tunnel with routes for all IPv4 and IPv6 traffic that nothing reads, so
 * every packet sent into it is dropped. The host app itself stays outside it, so the SDK can still
 * reach its backend and dial the real VPN.
 */
public class IKSService extends VpnService {

    static volatile IKSService running;

    private ParcelFileDescriptor tunnel;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        running = this;
        if (!startBlocking()) {
            IKSManager.getInstance(this).onRevoked();
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    private synchronized boolean startBlocking() {
        if (tunnel != null) {
            return true;
        }
        AtomConfiguration configuration = IKSManager.getInstance(this).atomConfiguration;
        String session = configuration != null && !TextUtils.isEmpty(configuration.getVpnInterfaceName())
                ? configuration.getVpnInterfaceName() : "IKS";
        Builder builder = new Builder().setSession(session);
        try {
            builder.addAddress(InetAddress.getByName("10.255.255.1"), 32)
                    .addRoute(InetAddress.getByName("0.0.0.0"), 0)
                    .addAddress(InetAddress.getByName("fd00:ffff::1"), 128)
                    .addRoute(InetAddress.getByName("::"), 0)
                    .addDisallowedApplication(getPackageName());
        } catch (UnknownHostException | PackageManager.NameNotFoundException e) {
            return false;
        }
        tunnel = builder.establish();
        return tunnel != null;
    }

    synchronized void stopBlocking() {
        if (tunnel != null) {
            try {
                tunnel.close();
            } catch (IOException ignored) {
            }
            tunnel = null;
        }
        stopSelf();
    }

    @Override
    public void onRevoke() {
        IKSManager.getInstance(this).onRevoked();
        stopBlocking();
    }

    @Override
    public void onDestroy() {
        stopBlocking();
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }
}
