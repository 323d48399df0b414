package com.lorrovia.example;

import android.app.Application;

import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.core.exceptions.AtomValidationException;
import com.lorrovia.core.models.AtomConfiguration;
import com.lorrovia.core.models.Country;
import com.lorrovia.core.models.Protocol;
import com.lorrovia.sdk.android.AtomManager;
import com.lorrovia.sdk.android.ConnectionDetails;
import com.lorrovia.sdk.android.VPNCredentials;
import com.lorrovia.sdk.android.VPNProperties;
import com.lorrovia.sdk.android.VPNStateListener;
import com.lorrovia.sdk.android.data.callbacks.CollectionCallback;

import java.util.List;

/**
 * A host app of the SDK: initializes it when the app starts; its activity then lists the
 * countries and connects to the first one over IKEv2. It prints what the SDK reports and
 * disconnects once connected. The SDK finds its server through the system property
 * lorrovia.sdk.serverUrl.
 */
public class ExampleApp extends Application implements VPNStateListener {

    /** The reseller's secret key on the replacement server (stubs/server/data.json). */
    private static final String SECRET_KEY = "loopback-secret-7301";

    private AtomManager atomManager;
    private boolean connected;
    private boolean finished;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            AtomManager.initialize(this, new AtomConfiguration.Builder(SECRET_KEY).build(), manager -> {
                atomManager = manager;
                AtomManager.addVPNStateListener(this);
                manager.bindIKEVStateService(this);
                // A VPN user of the replacement server.
                manager.setVPNCredentials(new VPNCredentials("lv_user_0001", "user-pass-0001"));
            });
        } catch (AtomValidationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Called by the activity. */
    void connectToFirstCountry() {
        atomManager.getCountries(new Result<Country>() {
            @Override
            public void onSuccess(List<Country> countries) {
                for (Country country : countries) {
                    print("country " + country.getCountry() + " " + country.getName());
                }
                connect(countries.get(0));
            }
        });
    }

    private void connect(Country country) {
        atomManager.getProtocols(new Result<Protocol>() {
            @Override
            public void onSuccess(List<Protocol> protocols) {
                for (Protocol protocol : protocols) {
                    if ("IKEV".equals(protocol.getProtocol())) {
                        try {
                            print("connecting to " + country.getName() + " over " + protocol.getName());
                            atomManager.connect(ExampleApp.this, new VPNProperties.Builder(country, protocol).build());
                        } catch (AtomException e) {
                            onError(e);
                        }
                    }
                }
            }
        });
    }

    /** True once the run has ended, with or without an error. */
    boolean isFinished() {
        return finished;
    }

    boolean wasConnected() {
        return connected;
    }

    private static void print(String line) {
        System.out.println("[example] " + line);
    }

    @Override
    public void onStateChange(String state) {
        print("state " + state);
    }

    @Override
    public void onConnecting(VPNProperties vpnProperties, AtomConfiguration atomConfiguration) {
    }

    @Override
    public void onConnected(ConnectionDetails details) {
        print("Connected: server " + details.getServerAddress() + " (" + details.getNasIdentifier() + "), protocol "
                + details.getProtocol().getProtocol() + ", country " + details.getCountry() + ", method "
                + details.getConnectionMethod() + ", session " + details.getSessionId());
        connected = true;
        atomManager.disconnect(this);
    }

    @Override
    public void onDisconnecting(ConnectionDetails details) {
    }

    @Override
    public void onDisconnected(ConnectionDetails details) {
        print("Disconnected from " + details.getServerAddress() + ", cancelled " + details.isCancelled());
        finished = true;
    }

    @Override
    public void onDialError(AtomException e, ConnectionDetails details) {
        print("dial error " + e.getCode() + ": " + e.getErrorMessage());
        finished = true;
    }

    @Override
    public void onRedialing(AtomException e, ConnectionDetails details) {
        print("redialing after " + e.getCode() + ": " + e.getErrorMessage());
    }

    @Override
    public void onPaused(AtomException e, ConnectionDetails details) {
    }

    @Override
    public void onUnableToAccessInternet(AtomException e, ConnectionDetails details) {
        print("unable to access the internet " + e.getCode());
    }

    @Override
    public void onPacketsTransmitted(String download, String upload, String downloadSpeed, String uploadSpeed) {
    }

    /** Prints a failed request and ends the run. */
    private abstract class Result<T> implements CollectionCallback<T> {
        @Override
        public void onError(AtomException e) {
            print("error " + e.getCode() + ": " + e.getErrorMessage());
            finished = true;
        }

        @Override
        public void onNetworkError(AtomException e) {
            onError(e);
        }
    }
}
