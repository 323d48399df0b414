package com.lorrovia.netguard;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

import com.lorrovia.core.models.AtomConfiguration;

/**
 * The internet kill switch: while enabled, {@link IKSService} holds a VPN tunnel that takes all
 * traffic and drops it, so nothing leaves the device while the VPN is down or redialing.
 */
public class IKSManager {

    private static IKSManager instance;

    private final Context context;
    AtomConfiguration atomConfiguration;
    private volatile boolean canRunnable = true;
    private volatile boolean iksEnabled;

    private IKSManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized IKSManager getInstance(Context context) {
        if (instance == null) {
            instance = new IKSManager(context);
        }
        return instance;
    }

    /**
     * The VPN interface name in the configuration names the blocking tunnel too.
     */
    public void setAtomConfiguration(AtomConfiguration atomConfiguration) {
        this.atomConfiguration = atomConfiguration;
    }

    /**
     * While false, {@link #enableIks()} does nothing.
     */
    public void setCanRunnable(boolean canRunnable) {
        this.canRunnable = canRunnable;
    }

    /**
     * Starts blocking all traffic. Needs the VPN permission the SDK's own tunnels use.
     *
     * @return true if the kill switch is now on
     */
    public boolean enableIks() {
        if (!canRunnable || VpnService.prepare(context) != null) {
            return false;
        }
        try {
            context.startService(new Intent(context, IKSService.class));
        } catch (RuntimeException e) {
            return false;
        }
        iksEnabled = true;
        return true;
    }

    /**
     * Stops blocking; the tunnel is closed.
     */
    public void disableIks() {
        iksEnabled = false;
        IKSService service = IKSService.running;
        if (service != null) {
            service.stopBlocking();
        }
    }

    public boolean isIKSEnabled() {
        return iksEnabled;
    }

    /**
     * The system closed the tunnel: another VPN took over or the user turned it off.
     */
    void onRevoked() {
        iksEnabled = false;
    }
}
