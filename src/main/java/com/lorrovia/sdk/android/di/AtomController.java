/*
 * Sets up the SDK's shared runtime state. The constructor applies PRNGFixes and, on Android 8.0
 * (API 26) and later, registers two notification channels. It then creates the static
 * StatusListener if none exists yet and builds a new AtomSDKComponent into the static component
 * field. getComponent returns that field, and builds the same kind of component only when no
 * constructor or earlier call has set it. Both fields are static, so every AtomController instance
 * and every caller of getComponent share them.
 */
package com.lorrovia.sdk.android.di;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;

import com.lorrovia.sdk.android.di.component.AtomSDKComponent;
import com.lorrovia.sdk.android.di.component.DaggerAtomSDKComponent;
import com.lorrovia.sdk.android.di.modules.AtomApplicationModule;
import com.lorrovia.sdk.android.di.modules.AtomNetworkModule;
import com.lorrovia.sdk.android.di.modules.AtomVPNNetworkModule;
import com.lorrovia.sdk.android.di.modules.TrafficMonitorModule;

import de.blinkt.openvpn.R;
import de.blinkt.openvpn.core.PRNGFixes;
import de.blinkt.openvpn.core.StatusListener;

public class AtomController  {

    /**
     * Shared by the constructor and getComponent. Each constructor call overwrites it with a fresh
     * component, so injections made afterwards get that component's own singleton instances, not
     * those of the earlier one.
     */
    private static AtomSDKComponent component;
    /**
     * Public and static, so it outlives any single AtomController. It is created and initialised
     * only by the first constructor call that finds it null.
     */
    public static StatusListener mStatus;

    /**
     * Sets up the notification channels, the status listener and the dagger component.
     * @param application the host application
     */
    public AtomController(Application application){

        // Runs on every construction, before the channels, the listener or the component are
        // created.
        PRNGFixes.apply();
        // NotificationChannel exists only from API 26 (O), which matches the @TargetApi(26) on the
        // helper. Older devices skip channel creation entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            createNotificationChannels(application.getApplicationContext());

        // The null check makes the listener a one-time setup. Later constructions keep the first
        // listener and the context it was initialised with.
        if (mStatus == null) {
            mStatus = new StatusListener();
            mStatus.init(application.getApplicationContext());
        }

        // Unlike getComponent, this replaces any existing component unconditionally. AtomApiModule
        // is not passed, so the builder supplies a default one.
        AtomController.component = DaggerAtomSDKComponent.builder()
                .atomApplicationModule(new AtomApplicationModule(application))
                .atomNetworkModule(new AtomNetworkModule())
                .atomVPNNetworkModule(new AtomVPNNetworkModule())
                .trafficMonitorModule(new TrafficMonitorModule())
                .build();

    }

    /**
     * Returns the dagger component, creating it if it doesn't exist yet.
     * @param application the host application
     * @return the dagger component
     */
    public static AtomSDKComponent getComponent(Application application){

        // The application argument is only used here. Once a component exists it is returned
        // as-is, even if a different Application is passed.
        if (component == null)
            component = DaggerAtomSDKComponent.builder()
                    .atomApplicationModule(new AtomApplicationModule(application))
                    .atomNetworkModule(new AtomNetworkModule())
                    .atomVPNNetworkModule(new AtomVPNNetworkModule())
                    .trafficMonitorModule(new TrafficMonitorModule())
                    .build();

        return  component;
    }

    @TargetApi(26)
    private void createNotificationChannels(Context context) {

        // The channel registrations below are skipped if this returns null.
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel id is what notifications refer to. On Android, re-registering an existing id
        // does not change a channel's importance after creation, so edits to importance only
        // affect fresh installs or new ids.
        @SuppressLint("WrongConstant")
        NotificationChannel channel = new NotificationChannel("openvpn_bg",
                context.getString(R.string.channel_name_background), NotificationManager.IMPORTANCE_MIN);
        channel.setDescription(context.getString(R.string.channel_description_background));
        channel.enableLights(false);
        channel.setLightColor(Color.DKGRAY);
        if (mNotificationManager != null) {
            mNotificationManager.createNotificationChannel(channel);
        }

        // The status channel uses LOW importance with blue lights, while the background channel
        // above uses MIN importance with lights off.
        @SuppressLint("WrongConstant")
        NotificationChannel newStat = new NotificationChannel("openvpn_newstat",
                context.getString(R.string.channel_name_status), NotificationManager.IMPORTANCE_LOW);
        newStat.setDescription(context.getString(R.string.channel_description_status));
        newStat.enableLights(true);
        newStat.setLightColor(Color.BLUE);
        if (mNotificationManager != null) {
            mNotificationManager.createNotificationChannel(newStat);
        }
    }
}
