package com.lorrovia.sdk.android;
import android.content.Context;
import android.text.TextUtils;
import androidx.annotation.VisibleForTesting;

import br.com.zbra.androidlinq.Linq;

import com.lorrovia.core.Manager;
import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.core.models.Channel;
import com.lorrovia.sdk.android.common.AndroidUtils;
import com.lorrovia.sdk.android.common.Common;
import com.lorrovia.sdk.android.common.Utils;
import com.lorrovia.sdk.android.connection.speedTest.SpeedTestStrategy;
import com.lorrovia.sdk.android.data.callbacks.Callback;
import com.lorrovia.sdk.android.data.callbacks.CollectionCallback;
import com.lorrovia.sdk.android.data.model.dynamicUrls.ApiUrls;
import com.lorrovia.sdk.android.data.model.multiplededicateddns.MultipleDedicatedDNS;
import com.lorrovia.sdk.android.data.model.speedtest.Server;
import com.lorrovia.sdk.android.data.model.speedtest.SpeedTestBody;
import com.lorrovia.sdk.android.data.remote.AtomRepository;
import com.lorrovia.sdk.android.internetavailabilitychecker.InternetConnectivityListener;
import com.lorrovia.sdk.android.wireguard.WireguardStateChangeListener;
import com.wireguard.crypto.KeyPair;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import javax.inject.Inject;

import kotlin.Pair;
import org.json.JSONObject;
import org.strongswan.android.logic.VpnStateService;

/**
 * <p>AtomManager is the main class used to Dial, Connect, refresh inventory and build an instance of dialer,
 * VPNProperties and AtomConfiguration object. AtomManager class will be responsible to handle whole VPN
 * operations.</p>
 *
 * <p>To connect you first have to build VPNProperties in a manner to fulfill all your requirement and then
 * dial using AtomManager.</p>
 * @see VPNProperties
 * @see AtomConfiguration
 */
@SuppressWarnings({"WeakerAccess", "SpellCheckingInspection", "unused"})
public class AtomManager extends Manager implements VpnStateService.VpnStateListener,
        InternetConnectivityListener, WireguardStateChangeListener {

    @Inject
    AtomRepository atomRepository;

    public Context mContext;

    //Entities
    public VPNProperties vpnProperties;
    private VPNCredentials vpnCredentials;

    //Lists and Queues
    List<com.lorrovia.core.models.Country> mCountryList;
    List<com.lorrovia.core.models.City> mCityList;
    List<Channel> mChannelList;

    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    Queue<Server> mServerQueue;

    //Utility Objects
    private boolean mIsCancel;
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    private ApiUrls mApiUrls;
    private String getServerRequestTime;
    protected TimeTaken timeTaken;

    //WireGuard
    KeyPair wireGuardKeyPair;

    //Offline
    OfflineInventoryProvider offlineInventoryProvider;

    // Dials using multiple dedicated hostnames. The server first checks the requested hosts, and
    // the returned hosts are sorted and built into a server queue. Nothing happens if
    // vpnProperties is null.
    private void connectMultipleDedicatedHost(Context context, VPNProperties vpnProperties, MultipleDedicatedDNSRequest multipleDedicatedDNSBody) {
        onStateChange("Connecting dedicated hostname");

        if (vpnProperties != null) {

            ConnectionDetails.getConnectionDetails().setFastestServerFindingMethod("DedicatedIP");
            // Dedicated IP dials record the finding method and an empty OVPN config version,
            // instead of values from a speed test.
            ConnectionDetails.getConnectionDetails().setOVPNConfigVersion("");

            String verifyStartTime = Common.getCurrentTime(Calendar.getInstance());
            trackVpnConnectEvent();
            remoteValidationForMultipleDedicatedDNS(multipleDedicatedDNSBody, new CollectionCallback<MultipleDedicatedDNS>() {
                @Override
                public void onSuccess(List<MultipleDedicatedDNS> multipleDedicatedDNSList) {

                    // Host validation time is recorded on every outcome, whether success, API
                    // error or network error.
                    timeTaken.setTimeTakenToValidateHost(Common.getTimesDifferenceInDouble(verifyStartTime, Common.getCurrentTime(Calendar.getInstance())));

                    // A null or empty result list reports no error and starts no dial, so the
                    // connection stays in its last state.
                    if (multipleDedicatedDNSList != null && multipleDedicatedDNSList.size() > 0) {

                        ConnectionDetails.getConnectionDetails().setMultipleDedicatedHostListFromApi(multipleDedicatedDNSList);
                        List<MultipleDedicatedDNS> sortMultipledDedicatedDnsList = sortMultiDedicatedDNS(multipleDedicatedDNSList);
                        mServerQueue = buildServerQueueForMultiDedicatedDNS(sortMultipledDedicatedDnsList);

                        // If sorting and building leave no dialable server, the dial ends with
                        // error 5085.
                        if (!mServerQueue.isEmpty()) {
                            dialVpnUsingServers(context, mServerQueue);
                        } else {
                            onDialError(
                                    new AtomException(5085, Errors.getErrorMessage(5085)),
                                    ConnectionDetails.getConnectionDetails(),
                                    "Disconnected"
                            );
                        }
                    }
                }

                @Override
                public void onError(AtomException atomException) {
                    timeTaken.setTimeTakenToValidateHost(Common.getTimesDifferenceInDouble(verifyStartTime, Common.getCurrentTime(Calendar.getInstance())));
                    onDialError(atomException, ConnectionDetails.getConnectionDetails(), "Disconnected");
                }

                @Override
                public void onNetworkError(AtomException atomException) {
                    timeTaken.setTimeTakenToValidateHost(Common.getTimesDifferenceInDouble(verifyStartTime, Common.getCurrentTime(Calendar.getInstance())));
                    onDialError(atomException, ConnectionDetails.getConnectionDetails(), "Disconnected");
                }
            });
        }
    }

    // Copies the selected location and protocol into the shared ConnectionDetails. The checks run
    // in the order country, city, channel, so the last match with a recommended protocol decides
    // the recorded recommendation. For example, a city match overrides the country's.
    private void setCountryCityChannelProtocolNameToConnectionDetails(VPNProperties vpnProperties) {
        if (vpnProperties.getCountry() != null) {
            ConnectionDetails.getConnectionDetails().setCountry(vpnProperties.getCountry().getName());
            // Looks up the full country by id in the stored country list. mCountryList, mCityList
            // and mChannelList must be loaded before this runs. getProtocol() is read here before
            // the null check further down.
            com.lorrovia.core.models.Country countryByIdFromAtomCountries = Linq.stream(mCountryList).where(c -> c.getId() == vpnProperties.getCountry().getId()).firstOrNull();
            if (countryByIdFromAtomCountries != null && countryByIdFromAtomCountries.getRecommendedProtocol() != null) {
                ConnectionDetails.getConnectionDetails().setRecommendedProtocol(countryByIdFromAtomCountries.getRecommendedProtocol());
                ConnectionDetails.getConnectionDetails().setDialedWithRecommendedProtocol(countryByIdFromAtomCountries.getRecommendedProtocol().getProtocol().equals(vpnProperties.getProtocol().getProtocol()));
            }
        }

        if (vpnProperties.getCity() != null) {
            ConnectionDetails.getConnectionDetails().setCity(vpnProperties.getCity());
            com.lorrovia.core.models.City cityFromAtomCities = Linq.stream(mCityList).where(c -> c.getId() == vpnProperties.getCity().getId()).firstOrNull();
            if (cityFromAtomCities != null && cityFromAtomCities.getRecommendedProtocol() != null) {
                ConnectionDetails.getConnectionDetails().setRecommendedProtocol(cityFromAtomCities.getRecommendedProtocol());
                ConnectionDetails.getConnectionDetails().setDialedWithRecommendedProtocol(cityFromAtomCities.getRecommendedProtocol().getProtocol().equals(vpnProperties.getProtocol().getProtocol()));
            }

            // When the selected city carries a country, that country's name from the stored list
            // replaces the name set above, but only if it is not empty.
            if (vpnProperties.getCity().getCountry() != null) {
                com.lorrovia.core.models.Country countryFromAtomCountries = Linq.stream(mCountryList).where(c -> c.getId() == vpnProperties.getCity().getCountry().getId()).firstOrNull();
                if (countryFromAtomCountries != null) {
                    if (!TextUtils.isEmpty(countryFromAtomCountries.getName())) {
                        ConnectionDetails.getConnectionDetails().setCountry(countryFromAtomCountries.getName());
                    }
                }
            }
        }

        if (vpnProperties.getChannel() != null) {
            ConnectionDetails.getConnectionDetails().setChannel(vpnProperties.getChannel());
            Channel channel = Linq.stream(mChannelList).where(c -> c.getId() == vpnProperties.getChannel().getId()).firstOrNull();
            if (channel != null && channel.getRecommendedProtocol() != null) {
                ConnectionDetails.getConnectionDetails().setRecommendedProtocol(channel.getRecommendedProtocol());
                ConnectionDetails.getConnectionDetails().setDialedWithRecommendedProtocol(channel.getRecommendedProtocol().getProtocol().equals(vpnProperties.getProtocol().getProtocol()));
            }
        }

        if (vpnProperties.getProtocol() != null) {
            ConnectionDetails.getConnectionDetails().setSelectedProtocolName(vpnProperties.getProtocol().getName());
            ConnectionDetails.getConnectionDetails().setProtocol(vpnProperties.getProtocol());

            // Dialing with the last dialed protocol counts only when the slug matches and the
            // recommended protocol option is enabled. An empty last slug always records false.
            if (!TextUtils.isEmpty(ConnectionDetails.getConnectionDetails().getLastDialedProtocolSlug())) {
                if (vpnProperties.getProtocol() != null) {
                    if (ConnectionDetails.getConnectionDetails().getLastDialedProtocolSlug().equals(vpnProperties.getProtocol().getProtocol())) {
                        ConnectionDetails.getConnectionDetails().setDialedWithLastDialedProtocol(vpnProperties.isRecommendedProtocolEnabled);
                    } else {
                        ConnectionDetails.getConnectionDetails().setDialedWithLastDialedProtocol(false);
                    }
                }
            } else {
                ConnectionDetails.getConnectionDetails().setDialedWithLastDialedProtocol(false);
            }
        }
    }


    /**
     * This method is used to call API in Background to disconnect from WireGuard
     */
    private void disconnectWireGuardApi() {

        String host = ConnectionDetails.getConnectionDetails().getDialedServer();

        // The disconnect call is sent only when there is a username, a WireGuard public key and a
        // dialed host. It runs in the background, and its results and any exceptions are ignored,
        // so disconnecting locally does not wait for it.
        if (vpnCredentials != null && !vpnCredentials.getUsername().isEmpty() && vpnProperties.getWireguardPublicKey() != null && !TextUtils.isEmpty(host)) {
            try {
                JSONObject body = new JSONObject();
                body.put("sUsername", vpnCredentials.getUsername());
                body.put("sPassword", vpnCredentials.getENCP(getAtomConfiguration().getSDKUserType()));
                body.put("sKey", vpnProperties.getWireguardPublicKey());
                // The dialed server is read again here instead of using host, so it is the current
                // value at send time.
                body.put("sHost", ConnectionDetails.getConnectionDetails().getDialedServer());
                atomRepository.disconnectWireGuardAPI(mApiUrls.getDelete_speedtest_wireguard_configuration(), mApiUrls.getAuthAccessToken(), getDecAtomSecretKey(), body, new Callback() {
                    @Override
                    public void onSuccess(Object object) {
                        // nothing to do
                    }

                    @Override
                    public void onError(AtomException e) {
                        //  nothing to do
                    }

                    @Override
                    public void onNetworkError(AtomException atomException) {
                        // nothing to do
                    }
                });

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * This method will get a connectivity aware speed test strategy initialized in VPNProperties and will attempt to get
     * server.This method will internally call a speed test strategy specified in VPNPropertiesBuilder()
     *
     * @throws AtomException throws exceptions returns custom error codes
     * @see Errors
     */
    private void getBestServers() throws AtomException {

        // This start time is shared by all three callbacks for the time taken to find the fastest
        // server. A second dial before the first one answers overwrites it.
        getServerRequestTime = Common.getCurrentTime(Calendar.getInstance());

        onStateChange("Getting fastest server");

        SpeedTestStrategy strategy = vpnProperties.strategy();

        // A PSK dial skips copying country, city, channel and protocol into ConnectionDetails.
        // Later on it also turns off optimization and local failover servers.
        if (!TextUtils.isEmpty(vpnProperties.getPSK())) { // PSK related scenario
            ConnectionDetails.getConnectionDetails().setConnectionMethod("PSK");
            ConnectionDetails.getConnectionDetails().setPSK(vpnProperties.getPSK());
        } else { // Non PSK
            ConnectionDetails.getConnectionDetails().setConnectionMethod("Params");
            setCountryCityChannelProtocolNameToConnectionDetails(vpnProperties);
        }

        // WireGuard needs a fresh key pair for each dial, since the public key goes with the
        // server request and the disconnect call. If a second KeyPair still gives an empty key,
        // the pair is generated by AndroidUtils instead.
        if (Common.isWireGuardSelectedInAnyProtocol(getVPNProperties())) {
            try {
                wireGuardKeyPair = new KeyPair();
                String privateKey = wireGuardKeyPair.getPrivateKey().toBase64();
                String publicKey = wireGuardKeyPair.getPublicKey().toBase64();

                if (TextUtils.isEmpty(publicKey) || TextUtils.isEmpty(privateKey)) {
                    wireGuardKeyPair = new KeyPair();
                    privateKey = wireGuardKeyPair.getPrivateKey().toBase64();
                    publicKey = wireGuardKeyPair.getPublicKey().toBase64();
                }

                if (TextUtils.isEmpty(publicKey) || TextUtils.isEmpty(privateKey)) {
                    // Fall back to generating the key pair ourselves
                    try {
                        Pair keyPair = AndroidUtils.INSTANCE.generateKeyPair();
                        privateKey = (String) keyPair.getFirst();
                        publicKey = (String) keyPair.getSecond();
                    } catch (Exception generateEx) {
                        ConnectionDetails connectionDetails = ConnectionDetails.getConnectionDetails();
                        onDialError(
                                new AtomException(
                                        5125,
                                        Errors.getErrorMessage(5125),
                                        new AtomException(5158, Utils.INSTANCE.getLocalizedMessage(generateEx))
                                ),
                                connectionDetails,
                                "Disconnected"
                        );
                        // Returning here skips the server request completely. The dial ends
                        // through onDialError alone.
                        return;
                    }
                }

                getVPNProperties().setWireguardPrivateKey(privateKey);
                getVPNProperties().setWireguardPublicKey(publicKey);
            } catch (Exception ex) {
                ConnectionDetails connectionDetails = ConnectionDetails.getConnectionDetails();
                onDialError(
                        new AtomException(
                                5125,
                                Errors.getErrorMessage(5125),
                                new AtomException(5159, Utils.INSTANCE.getLocalizedMessage(ex))
                        ),
                        connectionDetails,
                        "Disconnected"
                );
                return;
            }
        }

        // The stored speed test request and response are cleared before each new request, so stale
        // values from an earlier dial don't survive into this one.
        clearSpeedTestRequestResponseFromLocal();

        strategy.getServers(mApiUrls, atomRepository, getDecAtomSecretKey(), vpnCredentials, new Callback<SpeedTestBody>() {
            @Override
            public void onSuccess(SpeedTestBody speedTestBody) {

                Utils.INSTANCE.objectToString(speedTestBody, response -> {

                    ConnectionDetails.getConnectionDetails().setTimeTakenToFindFastestServer(Common.getTimesDifferenceInDouble(getServerRequestTime, Common.getCurrentTime(Calendar.getInstance())));

                    // Save fastest server API Response:
                    ConnectionDetails.getConnectionDetails().setFastestServerFindingApiResponse(response);
                    ConnectionDetails.getConnectionDetails().setFastestServerFindingApiCode(speedTestBody.getHeader().getCode());

                    // A result that arrives after cancellation is still timed and recorded above
                    // but is never dialed.
                    if (!mIsCancel) {

                        if (speedTestBody.getServerQueue() != null && !speedTestBody.getServerQueue().isEmpty() && speedTestBody.getServerQueue().element() != null) {
                            int ovpnObf = speedTestBody.getServerQueue().element().getOvpnObf();
                            String s = ovpnObf + "";
                        }

                        if (vpnProperties.isUseFailoverEnabled) {
                            // With failover enabled, the response queue itself is used, and the
                            // offline provider calls below add to that same queue.
                            mServerQueue = speedTestBody.getServerQueue();
                        } else {
                            // With failover disabled, servers whose speed test method is "FO" or
                            // "LFO" are dropped, and the remaining order is kept in a new
                            // LinkedList. A server with a null speed test method would throw here.
                            List<Server> list = Linq.stream(speedTestBody.getServerQueue()).where(given0 -> !given0.getSpeedTestMethod().equals("FO") && !given0.getSpeedTestMethod().equals("LFO")).toList();
                            mServerQueue = new LinkedList<>(list);
                        }

                        if (TextUtils.isEmpty(vpnProperties.getPSK())) {
                            String time = Common.getCurrentTime(Calendar.getInstance());
                            // Local servers are appended only for non-PSK dials with failover on,
                            // and only from the most specific selection. Channel is checked before
                            // city, and city before country.
                            if (vpnProperties.isUseFailoverEnabled) {
                                if (vpnProperties.getChannel() != null) {
                                    offlineInventoryProvider.populateServersFromLocalChannel(vpnProperties, getLocalSecondaryProtocol(), getLocalTertiaryProtocol(), mServerQueue);
                                } else if (vpnProperties.getCity() != null) {
                                    offlineInventoryProvider.populateServersFromLocalCity(vpnProperties, getLocalSecondaryProtocol(), getLocalTertiaryProtocol(), mServerQueue);
                                } else if (vpnProperties.getCountry() != null) {
                                    offlineInventoryProvider.populateServersFromLocalCountry(vpnProperties, getLocalSecondaryProtocol(), getLocalTertiaryProtocol(), mServerQueue);
                                }
                                timeTaken.setTimeTakenToBuildServerQueue(Common.getTimesDifferenceInDouble(time, Common.getCurrentTime(Calendar.getInstance())));
                            }
                        } else {
                            ConnectionDetails.getConnectionDetails().setDialedWithOptimization(false);
                        }

                        // Placeholder substitution has to run after the offline failover servers
                        // are appended, so those servers get their configurations filled too, and
                        // before dialing reads them.
                        mapAndReadyServerQueue();
                        dialVpnUsingServers(mContext, mServerQueue);
                    }
                    return null;
                });

            }

            @Override
            public void onError(AtomException atomException) {

                ConnectionDetails.getConnectionDetails().setTimeTakenToFindFastestServer(Common.getTimesDifferenceInDouble(getServerRequestTime, Common.getCurrentTime(Calendar.getInstance())));

                if (!mIsCancel) {
                    // Only these API error codes lead to a redial attempt, and only when some
                    // selected protocol is not WireGuard. With WireGuard alone, every error ends
                    // the dial.
                    if (atomException.getCode() == 5014 || atomException.getCode() == 5015 || atomException.getCode() == 5002 || atomException.getCode() == 5003
                            || atomException.getCode() == 5008 || atomException.getCode() == 5081) {
                        if (Common.isAnyProtocolOtherThanWireGuard(getVPNProperties())) {
                            tryRedialingIfAPIFails(atomException);
                        } else {
                            ConnectionDetails connectionDetails = ConnectionDetails.getConnectionDetails();
                            onDialError(
                                    atomException,
                                    connectionDetails,
                                    "Disconnected"
                            );
                        }
                    } else {
                        ConnectionDetails connectionDetails = ConnectionDetails.getConnectionDetails();
                        onDialError(
                                atomException,
                                connectionDetails,
                                "Disconnected"
                        );
                    }
                }
            }

            @Override
            public void onNetworkError(AtomException atomException) {

                ConnectionDetails.getConnectionDetails().setTimeTakenToFindFastestServer(Common.getTimesDifferenceInDouble(getServerRequestTime, Common.getCurrentTime(Calendar.getInstance())));


                if (!mIsCancel) {
                    // Network errors allow a redial only for codes 5015 and 5014. Every other code
                    // ends the dial as disconnected.
                    if (atomException.getCode() == 5015 || atomException.getCode() == 5014) {

                        if (Common.isAnyProtocolOtherThanWireGuard(getVPNProperties())) {
                            tryRedialingIfAPIFails(atomException);
                        } else {
                            ConnectionDetails connectionDetails = ConnectionDetails.getConnectionDetails();
                            onDialError(
                                    atomException,
                                    connectionDetails,
                                    "Disconnected"
                            );
                        }
                    } else {
                        ConnectionDetails connectionDetails = ConnectionDetails.getConnectionDetails();
                        onDialError(
                                atomException,
                                connectionDetails,
                                "Disconnected"
                        );
                    }
                }
            }
        });
    }


    private void clearSpeedTestRequestResponseFromLocal() {

        try {
            // Nothing is cleared when there is no context. Any exception from saving is printed
            // and does not stop the dial.
            if (getContext() != null) {
                Common.saveData(getContext(), "key_speed_test_request", "");
                Common.saveData(getContext(), "key_speed_test_response", "");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void mapAndReadyServerQueue() {
        // A NullPointerException anywhere in the loop is swallowed. Servers already visited keep
        // their filled configuration and the rest keep their raw template, so the queue can reach
        // dialing only partly mapped.
        try {
            if (mServerQueue != null && !mServerQueue.isEmpty()) {
                for (Server s : mServerQueue) {
                    String configuration = s.getConfiguration();
                    if (configuration != null) {

                        // Fills the server's placeholders in the configuration text:
                        // "$ServerToDial" becomes the host, "{PortToDial}" the port and
                        // "$ProtocolToDial" the protocol. The tokens must match the server-sent
                        // template exactly, braces and dollar signs included, or they are left
                        // unchanged in the config that gets dialed.
                        s.setConfiguration(
                                configuration.replace("$ServerToDial", s.getHost())
                                        .replace("{PortToDial}", s.getPortNumber())
                                        .replace("$ProtocolToDial", s.getProtocol())
                        );
                    }
                }
            }
        } catch (NullPointerException ignored) {
        }
    }

}
