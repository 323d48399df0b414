package com.lorrovia.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.core.models.AtomConfiguration;
import com.lorrovia.core.models.Country;
import com.lorrovia.core.models.Protocol;
import com.lorrovia.sdk.android.common.Common;
import com.lorrovia.sdk.android.data.model.dynamicUrls.ApiUrls;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import java.util.ArrayList;
import java.util.List;

/** The VPN user, reachability, housekeeping and the encrypt helper. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountJobsTest {

    /** Records the dial errors of connect attempts. */
    static final class DialErrors implements VPNStateListener {
        final List<Integer> codes = new ArrayList<>();
        public void onStateChange(String state) { }
        public void onConnecting(VPNProperties p, AtomConfiguration c) { }
        public void onConnected(ConnectionDetails cd) { }
        public void onDisconnecting(ConnectionDetails cd) { }
        public void onDisconnected(ConnectionDetails cd) { }
        public void onDialError(AtomException e, ConnectionDetails cd) { codes.add(e.getCode()); }
        public void onRedialing(AtomException e, ConnectionDetails cd) { }
        public void onPaused(AtomException e, ConnectionDetails cd) { }
        public void onUnableToAccessInternet(AtomException e, ConnectionDetails cd) { }
        public void onPacketsTransmitted(String a, String b, String c, String d) { }
    }

    static final DialErrors dialErrors = new DialErrors();

    /**
     * Started once per test JVM, online, with VPN permission, once the served api_urls (whose
     * reachability addresses are on loopback) are in use.
     */
    static AtomManager manager() throws Exception {
        return manager(SdkTestSupport.config());
    }

    static AtomManager manager(AtomConfiguration.Builder config) throws Exception {
        SdkTestSupport.online();
        ShadowVpnService.setPrepareResult(null);
        AtomManager manager = SdkTestSupport.initialize(config);
        String served = SdkTestSupport.server().baseUrl();
        assertTrue(SdkTestSupport.waitFor(() -> ApiUrls.getInstance(null).getInternetAvailabilityPrimaryUrl()
                .startsWith(served), 15000));
        AtomManager.addVPNStateListener(dialErrors);
        return manager;
    }

    /** Connects to the United States over UDP and returns the dial error, if one comes. */
    static Integer connect(AtomManager manager, VPNProperties.Builder properties) throws Exception {
        dialErrors.codes.clear();
        manager.connect(manager.getContext(), properties.build());
        SdkTestSupport.waitFor(() -> !dialErrors.codes.isEmpty(), 15000);
        return dialErrors.codes.isEmpty() ? null : dialErrors.codes.get(0);
    }

    static VPNProperties.Builder unitedStatesUdp(AtomManager manager) throws Exception {
        Country us = manager.mCountryList.get(0);
        Protocol udp = manager.mProtocolList.stream().filter(p -> p.getProtocol().equals("UDP")).findFirst().get();
        return new VPNProperties.Builder(us, udp);
    }

    @Test
    public void uuidUserIsGeneratedByTheServerAndDialed() throws Exception {
        AtomManager manager = manager();
        // The UUID set last replaces the credentials set first.
        assertEquals(manager, manager.setVPNCredentials(new VPNCredentials("lv_other", "other-pass"))
                .setUUID("00000000-0000-4000-8000-000000000001"));
        manager.connect(manager.getContext(), unitedStatesUdp(manager).build());
        assertTrue(SdkTestSupport.waitFor(() -> "lv_user_0001".equals(ConnectionDetails.getConnectionDetails().getUsername()), 15000));
        // Cancelled once it dials, so that no attempt outlives the test.
        SdkTestSupport.waitFor(() -> "CONNECTING".equals(manager.getCurrentVpnStatus(manager.getContext())), 10000);
        manager.cancel(manager.getContext());
        SdkTestSupport.waitFor(() -> "DISCONNECTED".equals(manager.getCurrentVpnStatus(manager.getContext())), 10000);
    }

    @Test
    public void connectNeedsAnIdentityWithFilledFields() throws Exception {
        AtomManager manager = manager();
        manager.setVPNCredentials(null);
        assertEquals(Integer.valueOf(5008), connect(manager, unitedStatesUdp(manager)));
        manager.setVPNCredentials(new VPNCredentials("", "secret"));
        assertEquals(Integer.valueOf(5006), connect(manager, unitedStatesUdp(manager)));
    }

    @Test
    public void internetIsReachableOnlyWithAnActiveNetwork() throws Exception {
        AtomManager manager = manager();
        Boolean[] browsing = new Boolean[1];
        manager.isNetworkReachable(state -> browsing[0] = state);
        assertTrue(SdkTestSupport.waitFor(() -> browsing[0] != null, 15000));
        assertTrue(browsing[0]);

        ConnectivityManager cm = manager.getContext().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), null);
        browsing[0] = null;
        manager.isNetworkReachable(state -> browsing[0] = state);
        assertEquals(Boolean.FALSE, browsing[0]);
    }

    @Test
    public void housekeepingForgetsTheSavedStateAndBindsTheIkevService() throws Exception {
        AtomManager manager = manager();
        Context context = manager.getContext();
        Common.saveData(context, "LastSuccessfulDialedProtocol", "UDP");
        Common.saveBooleanMultiProcess(context, "isVPNProfileSet", true);
        Common.saveData(context, "lastSavedWireGuardConfig", "[Interface]");
        manager.clearCache();
        manager.clearProtocolCache();
        manager.clearVPNProfile();
        assertTrue(TextUtils.isEmpty(Common.getSaveData(context, "LastSuccessfulDialedProtocol")));
        assertFalse(Common.getSavedBooleanMultiProcess(context, "isVPNProfileSet"));
        assertEquals("", Common.getSaveData(context, "lastSavedWireGuardConfig"));

        Application app = RuntimeEnvironment.getApplication();

        int bound = shadowOf(app).getBoundServiceConnections().size();
        manager.bindIKEVStateService(app);
        assertEquals(bound + 1, shadowOf(app).getBoundServiceConnections().size());
        manager.unBindIKEVStateService(app);
        assertEquals(bound, shadowOf(app).getBoundServiceConnections().size());
        assertNotNull(manager.getKoin());
    }

    @Test
    public void withoutAKeyEncryptAndDecryptReturnTheirInput() throws Exception {
        AtomManager manager = manager();
        assertEquals("plain text", manager.encrypt("plain text"));
        assertEquals("cipher text", manager.decrypt("cipher text"));
    }
}
