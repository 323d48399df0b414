package com.lorrovia.sdk.android;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import br.com.zbra.androidlinq.Linq;

import com.lorrovia.core.Manager;
import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.core.models.AtomConfiguration;
import com.lorrovia.core.models.Feature;
import com.lorrovia.core.models.Location;
import com.lorrovia.core.models.Protocol;
import com.lorrovia.core.models.UserType;
import com.lorrovia.sdk.android.common.AtomPreferences;
import com.lorrovia.sdk.android.common.AtomValidations;
import com.lorrovia.sdk.android.common.Common;
import com.lorrovia.sdk.android.data.callbacks.Callback;
import com.lorrovia.sdk.android.data.callbacks.CollectionCallback;
import com.lorrovia.sdk.android.data.model.dynamicUrls.ApiUrls;
import com.lorrovia.sdk.android.data.model.speedtest.Server;
import com.lorrovia.sdk.android.data.remote.AtomRepository;
import com.lorrovia.sdk.android.internetavailabilitychecker.InternetConnectivityListener;
import com.lorrovia.sdk.android.wireguard.WireguardStateChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;

import javax.inject.Inject;
import org.strongswan.android.logic.VpnStateService;

public class AtomManager extends Manager implements VpnStateService.VpnStateListener, InternetConnectivityListener, WireguardStateChangeListener {

    private static AtomConfiguration mAtomConfiguration;
    @Inject
    AtomRepository atomRepository;
    @VisibleForTesting(otherwise = 3)
    Queue<Server> mServerQueue;
    @VisibleForTesting(otherwise = 3)
    List<Protocol> mProtocolList;

    List<com.lorrovia.core.models.Country> mCountryList;
    List<InventoryCountry> mCountryInventoryList;
    List<com.lorrovia.core.models.City> mCityList;
    List<InventorySmartConnect> mSmartConnectInventoryList;
    List<InventoryAcknowledgementServer> mAcknowledgementServerInventoryList;
    List<InventoryOvpnConfiguration> mOvpnConfigurationList;
    OfflineInventoryProvider offlineInventoryProvider;
    private boolean mIsCancel;
    @VisibleForTesting(otherwise = 3)
    private ApiUrls mApiUrls;
    private List<com.lorrovia.core.models.Country> mCountriesForSmartDialingList;
    public Context mContext;

    private de.blinkt.openvpn.VpnProfile ovpnProfile;
    public VPNProperties vpnProperties;
    private String mLastDialedHost;
    private String mLastDialedHostServerType;
    private String mLastDialedHostMethod;
    private String vpnType;

    private void dialOVPNFromQueue(Context context, Queue<Server> serverQueue) {

        // Takes the head of the queue, so each call consumes one server; an empty queue returns
        // null and nothing is dialed.
        Server server = serverQueue.poll();
        if (server == null) {
            return;
        }


        // Must run before dialing so ConnectionDetails and the last-dialed host, server type and
        // protocol reflect vpnProperties for this attempt.
        setupPropertiesForDedicatedIp();

        // Smart dialing is recorded only when the server's speed-test method is "LFO"
        // (case-insensitive); a null or empty method counts as not smart-dialed.
        ConnectionDetails.getConnectionDetails().setDialedWithSmartDialing(!TextUtils.isEmpty(server.getSpeedTestMethod()) && server.getSpeedTestMethod().equalsIgnoreCase("LFO"));
        // The connect event is tracked even when the dial is then skipped because of cancellation.
        trackVpnConnectEvent();
        if (!mIsCancel) {
            // The multi-port path is taken only when the server reports multi-port as 1 and uses
            // an OpenVPN protocol; otherwise the server's own properties are applied.
            if (server.getMultiPort() == 1 && isOVPNProtocol(server))
            {
                setupPropertiesToVpnProfileWithMultiPort(context, server, ovpnProfile, vpnProperties.isAutomaticPortEnabled, vpnProperties.manualPortNumber);
            }
            else
            {
                setupPropertiesToVpnProfile(
                        context, server);
            }

        }
    }

    /**
     * Copies the chosen protocol and the dedicated host into the last-dialed state. When
     * vpnProperties has no protocol, the protocol fields keep their earlier values but the host
     * fields are still overwritten.
     */
    private void setupPropertiesForDedicatedIp() {
        if (vpnProperties.getProtocol()!=null)
        {
            ConnectionDetails.getConnectionDetails().setProtocol(vpnProperties.getProtocol());
            ConnectionDetails.getConnectionDetails().setSelectedProtocolName(vpnProperties.getProtocol().getName());
            if (vpnProperties.getProtocol().getProtocol()!=null) {
                vpnType=getVPNType(vpnProperties.getProtocol().getProtocol());
            }
            setLastDialedProtocol(vpnProperties.getProtocol());
        }
        mLastDialedHostServerType = vpnProperties.getServerType();
        mLastDialedHost=vpnProperties.getDedicatedHostName();
        // The method is reset to empty because a dedicated host is dialed directly rather than
        // picked by a speed-test method.
        mLastDialedHostMethod="";
    }

    /**
     * Serves the cached list when present. With no repository yet, one remote fetch is retried
     * after 2 seconds; if the repository is still null then, the callback is never invoked.
     */
    private void getAcknowledgementServers(CollectionCallback<InventoryAcknowledgementServer> collectionCallback) {

        if (mAcknowledgementServerInventoryList == null) {
            if (atomRepository != null) {
                getRemoteAcknowledgmentServers(collectionCallback);
            } else {

                try {
                    // new Handler() binds to the calling thread's Looper and throws on a thread
                    // without one; that exception is swallowed, so the callback is never called in
                    // that case.
                    Handler handler = new Handler();
                    handler.postDelayed(() -> {
                        getRemoteAcknowledgmentServers(collectionCallback);
                    }, 2000);
                } catch (Exception ignored) {
                }
            }
        } else {
            collectionCallback.onSuccess(mAcknowledgementServerInventoryList);
        }
    }

    @Deprecated(since = "6.0.0", forRemoval = true)
    private void getSmartConnect(CollectionCallback<InventorySmartConnect> collectionCallback) {
        if (mSmartConnectInventoryList == null) {
            if (atomRepository != null) {
                getRemoteSmartConnect(collectionCallback);
            } else {
                try {
                    Handler handler = new Handler();
                    handler.postDelayed(() -> getRemoteSmartConnect(collectionCallback), 2000);
                } catch (Exception ignored) {
                }
            }
        } else {
            // Hands out a copy, so callers cannot change the cached smart-connect list.
            collectionCallback.onSuccess(new ArrayList<>(mSmartConnectInventoryList));
        }
    }

    @VisibleForTesting
    private void getAllConfigurations(CollectionCallback<InventoryOvpnConfiguration> collectionCallback) {
        if (mOvpnConfigurationList == null) {
            if (atomRepository != null) {
                getRemoteConfigurations(collectionCallback);
            } else {
                try {
                    // No repository yet: retry the remote fetch after 2 seconds.
                    Handler handler = new Handler();
                    handler.postDelayed(() -> {
                        getRemoteConfigurations(collectionCallback);
                    }, 2000);
                } catch (Exception ignored) {
                }
            }
        } else {
            // Unlike the smart-connect path, the cached list itself is passed, so changes made by
            // the caller affect the cache.
            collectionCallback.onSuccess(mOvpnConfigurationList);
        }


    }

    private void getRemoteCountries(CollectionCallback<com.lorrovia.core.models.Country> collectionCallback) {

        // With no repository the callback is never called, so callers wait indefinitely.
        if (atomRepository != null) {
            atomRepository.getCountries(mApiUrls.getInventory_getCountries(), mApiUrls.getAuthAccessToken(), getDecAtomSecretKey(), "android", new Callback<InventoryBody>() {
                @Override
                public void onSuccess(InventoryBody object) {
                    // A null body calls neither onSuccess nor onError, leaving the caller without
                    // a reply.
                    if (object != null) {

                        // The raw inventory countries are cached before filtering, so this list
                        // still holds countries whose protocols all get filtered out.
                        mCountryInventoryList = offlineInventoryProvider.getInventoryCountriesFromInventory(object);

                        List<com.lorrovia.core.models.Country> inventoryCountries = offlineInventoryProvider.getCountriesFromInventory(object);

                        List<com.lorrovia.core.models.Country> countries = Linq.stream(inventoryCountries).where(item -> {
                            // Mutates each country in place, keeping only protocols Android
                            // supports; countries left with no protocol are dropped from the
                            // result.
                            item.setProtocols(Linq.stream(item.getProtocols()).where(protocol -> isAndroidSupportedProtocol(protocol.getProtocol())).toList());
                            if (item.getProtocols() != null) {
                                return !item.getProtocols().isEmpty();
                            } else {
                                return false;
                            }
                        }).toList();
                        // Smart-dialing countries come from the full inventory list, whose items
                        // have already been narrowed to supported protocols by the filter above.
                        mCountriesForSmartDialingList = getSmartCountriesListFromCountries(inventoryCountries);
                        mCountryList = countries;
                        // Runs after mCountryList is assigned, since the data-center mapping works
                        // on that field.
                        mapDataCentersToCountries();
                        // The caller gets a copy, so its changes do not reach mCountryList.
                        ArrayList<com.lorrovia.core.models.Country> countryArray = new ArrayList<>(
                                mCountryList);
                        collectionCallback.onSuccess(countryArray);
                    }
                }

                @Override
                public void onError(AtomException e) {
                    collectionCallback.onError(e);
                }

                @Override
                public void onNetworkError(AtomException e) {
                    collectionCallback.onNetworkError(e);
                }
            });
        }
    }

    private void getRemoteAcknowledgmentServers(CollectionCallback<InventoryAcknowledgementServer> collectionCallback) {
        if (atomRepository != null) {
            atomRepository.getAcknowledgementServers(mApiUrls.getInventory_getAcknowledgementServer(), mApiUrls.getAuthAccessToken(), getDecAtomSecretKey(), "android", new Callback<InventoryBody>() {
                @Override
                public void onSuccess(InventoryBody object) {
                    if (object != null) {

                        mAcknowledgementServerInventoryList = offlineInventoryProvider.getInventoryAcknowledgmentServersFromInventory(object);

                        collectionCallback.onSuccess(mAcknowledgementServerInventoryList);
                    }
                }

                @Override
                public void onError(AtomException e) {
                    collectionCallback.onError(e);
                }

                @Override
                public void onNetworkError(AtomException e) {
                    collectionCallback.onNetworkError(e);
                }
            });
        }
    }

    private IP2LocationResponse sourceCountry;
    private void updateUserSourceCountry(IP2LocationResponse ip2LocationResponse) {

        if (ip2LocationResponse == null) {
            return;
        }
        // Stored before the ISO check, so a response with a null country still replaces the source
        // country.
        sourceCountry = ip2LocationResponse;
        String isoCode = ip2LocationResponse.getCountry();

        // A change of country since the last run clears the remembered last successful protocol,
        // because it may not suit the new network. A null ISO code leaves both untouched.
        if (isoCode != null && !isoCode.equalsIgnoreCase(AtomPreferences.INSTANCE.getUserLastCountry())) {
            AtomValidations.INSTANCE.clearUseLastSuccessfulDialedProtocol(mContext);
            AtomPreferences.INSTANCE.saveUserLastCountry(isoCode);
        }
    }

    /**
     * Prefers the policy's default country from the loaded list, matched by ISO code
     * case-insensitively; otherwise builds a fixed United States entry, so the result is never
     * null.
     */
    private Location getDefaultRecommendedLocation() {
        Location recommendedLocation = null;

        if (offlineInventoryProvider.getDefaultCountryFromPolicy() != null && mCountryList != null) {
            com.lorrovia.core.models.Country filteredCountry = Linq.stream(mCountryList).where(item -> item.getIsoCode().equalsIgnoreCase(offlineInventoryProvider.getDefaultCountryFromPolicy())).firstOrNull();
            if (filteredCountry != null) {
                recommendedLocation = new Location();
                recommendedLocation.setCountry(filteredCountry);
            }
        }

        // Fall back to a built-in United States location
        if (recommendedLocation == null) {
            recommendedLocation = new Location();
            com.lorrovia.core.models.Country filteredCountry = new com.lorrovia.core.models.Country();
            filteredCountry.setCountry("US");
            filteredCountry.setName("United States");
            filteredCountry.setIsoCode("US");
            filteredCountry.setLatitude(37.090240);
            filteredCountry.setLongitude(-95.712891);
            filteredCountry.setFreemium(false);
            // The list is mutable so it can be changed later; each code becomes an active feature
            // of type "network" below.
            filteredCountry.setSupportedFeatures(new ArrayList<>(Arrays.asList("PF", "OVPN_OBF", "QR")));

            if (!filteredCountry.getSupportedFeatures().isEmpty()) {
                List<Feature> features = new ArrayList<>();
                for (int i = 0; i < filteredCountry.getSupportedFeatures().size(); i++) {
                    Feature feature = new Feature();
                    feature.setName(filteredCountry.getSupportedFeatures().get(i));
                    feature.setType("network");
                    feature.setActive(true);
                    features.add(feature);
                }
                filteredCountry.setFeatures(features);
            }

            // With protocols loaded, TCP is recommended when present; if it is missing no
            // recommended protocol is set.
            if (mProtocolList != null) {
                filteredCountry.setProtocols(mProtocolList);
                Protocol recommendedProtocol = Linq.stream(mProtocolList).where(item->item.getProtocol().equalsIgnoreCase("TCP")).firstOrNull();
                if (recommendedProtocol != null) {
                    filteredCountry.setRecommendedProtocol(recommendedProtocol);
                }
            } else {
                // Built-in protocols for when none are loaded. UDP is the recommended one here,
                // unlike the TCP choice above. Ports: UDP 1210 with range "53, 5500-30000", TCP 80
                // with "80, 5500-30000"; IKEV and WireGuard use 0 and are not multi-port.
                List<Protocol> protocols = new ArrayList<>();
                Protocol recommendedProtocol;
                Protocol protocol;
                protocol = new Protocol();
                protocol.setName("UDP");
                protocol.setDefaultPortNumber(1210);
                protocol.setProtocol("UDP");
                protocol.setMultiport(true);
                protocol.setMultiportRange("53, 5500-30000");
                recommendedProtocol = protocol;
                protocols.add(protocol);
                protocol = new Protocol();
                protocol.setName("TCP");
                protocol.setDefaultPortNumber(80);
                protocol.setProtocol("TCP");
                protocol.setMultiport(true);
                protocol.setMultiportRange("80, 5500-30000");
                protocols.add(protocol);
               protocol = new Protocol();
                protocol.setName("IKEV");
                protocol.setDefaultPortNumber(0);
                protocol.setProtocol("IKEV");
                protocols.add(protocol);
                protocol = new Protocol();
                protocol.setName("WireGuard");
                protocol.setDefaultPortNumber(0);
                protocol.setProtocol("WireGuard");
                protocols.add(protocol);
                filteredCountry.setProtocols(protocols);
                filteredCountry.setRecommendedProtocol(recommendedProtocol);
            }

            recommendedLocation.setCountry(filteredCountry);
        }

        return recommendedLocation;
    }

    /**
     * Same as getDefaultRecommendedLocation, except the policy country must be freemium and the
     * fallback is marked freemium with the extra TAG_FREEMIUM feature.
     */
    private Location getDefaultRecommendedLocationForFreemium() {
        Location recommendedLocation = null;

        if (offlineInventoryProvider.getDefaultCountryFromPolicy() != null && mCountryList != null) {
            com.lorrovia.core.models.Country filteredCountry = Linq.stream(mCountryList).where(item -> item.isFreemium() && item.getIsoCode().equalsIgnoreCase(offlineInventoryProvider.getDefaultCountryFromPolicy())).firstOrNull();
            if (filteredCountry != null) {
                recommendedLocation = new Location();
                recommendedLocation.setCountry(filteredCountry);
            }
        }

        // Fall back to a built-in United States location
        if (recommendedLocation == null) {
            recommendedLocation = new Location();
            com.lorrovia.core.models.Country filteredCountry = new com.lorrovia.core.models.Country();
            filteredCountry.setCountry("US");
            filteredCountry.setName("United States");
            filteredCountry.setIsoCode("US");
            filteredCountry.setLatitude(37.090240);
            filteredCountry.setLongitude(-95.712891);
            filteredCountry.setFreemium(true);
            filteredCountry.setSupportedFeatures(new ArrayList<>(Arrays.asList("PF", "OVPN_OBF", "QR", "TAG_FREEMIUM")));

            if (!filteredCountry.getSupportedFeatures().isEmpty()) {
                List<Feature> features = new ArrayList<>();
                for (int i = 0; i < filteredCountry.getSupportedFeatures().size(); i++) {
                    Feature feature = new Feature();
                    feature.setName(filteredCountry.getSupportedFeatures().get(i));
                    feature.setType("network");
                    feature.setActive(true);
                    features.add(feature);
                }
                filteredCountry.setFeatures(features);
            }

            if (mProtocolList != null) {
                filteredCountry.setProtocols(mProtocolList);
                Protocol recommendedProtocol = Linq.stream(mProtocolList).where(item->item.getProtocol().equalsIgnoreCase("TCP")).firstOrNull();
                if (recommendedProtocol != null) {
                    filteredCountry.setRecommendedProtocol(recommendedProtocol);
                }
            } else {
                List<Protocol> protocols = new ArrayList<>();
                Protocol recommendedProtocol;
                Protocol protocol;
                protocol = new Protocol();
                protocol.setName("UDP");
                protocol.setDefaultPortNumber(1210);
                protocol.setProtocol("UDP");
                protocol.setMultiport(true);
                protocol.setMultiportRange("53, 5500-30000");
                recommendedProtocol = protocol;
                protocols.add(protocol);
                protocol = new Protocol();
                protocol.setName("TCP");
                protocol.setDefaultPortNumber(80);
                protocol.setProtocol("TCP");
                protocol.setMultiport(true);
                protocol.setMultiportRange("80, 5500-30000");
                protocols.add(protocol);
               protocol = new Protocol();
               protocol.setName("IKEV");
               protocol.setDefaultPortNumber(0);
               protocol.setProtocol("IKEV");
               protocols.add(protocol);
                protocol = new Protocol();
                protocol.setName("WireGuard");
                protocol.setDefaultPortNumber(0);
                protocol.setProtocol("WireGuard");
                protocols.add(protocol);
                filteredCountry.setProtocols(protocols);
                filteredCountry.setRecommendedProtocol(recommendedProtocol);
            }

            recommendedLocation.setCountry(filteredCountry);
        }

        return recommendedLocation;
    }

    @Nullable
    private com.lorrovia.core.models.Country getClosestCountry(@NonNull IP2LocationResponse ip2LocationResponse, String protocol) {
        com.lorrovia.core.models.Country recommendedCountry = null;
        String country = ip2LocationResponse.getIso2();
        android.location.Location sourceLocation = new android.location.Location(country);
        // Latitude and longitude arrive as strings; a null or non-numeric value throws here.
        sourceLocation.setLatitude(Double.parseDouble(ip2LocationResponse.getLatitude()));
        sourceLocation.setLongitude(Double.parseDouble(ip2LocationResponse.getLongitude()));

        // Starting at Float.MAX_VALUE means the first qualifying country always wins; a strict
        // less-than keeps the earlier country when distances tie.
        float distance = Float.MAX_VALUE;
        if (mCountryList != null && !mCountryList.isEmpty()) {
            com.lorrovia.core.models.Country country1;
            android.location.Location destinationLocation;
            float closeDistance;
            for (int x = 0; x < mCountryList.size(); x++) {
                country1 = mCountryList.get(x);
                if (country1 != null && !country1.isVirtual()) {
                    destinationLocation = new android.location.Location(country1.getIsoCode());
                    destinationLocation.setLatitude(country1.getLatitude());
                    destinationLocation.setLongitude(country1.getLongitude());
                    closeDistance = sourceLocation.distanceTo(destinationLocation);
                    if (mAtomConfiguration.getSDKUserType() == UserType.FREEMIUM) {
                        if (country1.isFreemium() && closeDistance < distance && Common.hasProtocols(country1.getProtocols(), protocol)) {
                            distance = closeDistance;
                            recommendedCountry = country1;
                        }
                    } else {
                        if (closeDistance < distance && Common.hasProtocols(country1.getProtocols(), protocol)) {
                            distance = closeDistance;
                            recommendedCountry = country1;
                        }
                    }
                }

            }
        }
        return recommendedCountry;
    }

    /**
     * recommendedCountry must not be null, since its cities are read without a check.
     */
    private com.lorrovia.core.models.City getClosestCity(IP2LocationResponse ip2LocationResponse, com.lorrovia.core.models.Country recommendedCountry, String protocol) {
        com.lorrovia.core.models.City recommendedCity = null;
        String cityOfCountry = ip2LocationResponse.getCountry();
        android.location.Location sourceLocation = new android.location.Location(cityOfCountry);
        sourceLocation.setLatitude(Double.parseDouble(ip2LocationResponse.getLatitude()));
        sourceLocation.setLongitude(Double.parseDouble(ip2LocationResponse.getLongitude()));
        float distance = Float.MAX_VALUE;

        List<com.lorrovia.core.models.City> cities = new ArrayList<>();
        if (mAtomConfiguration.getSDKUserType() == UserType.FREEMIUM) {
            // Uses the country's own cities when it has any; otherwise filters mCityList by ISO
            // code, which requires mCityList to be loaded.
            if (recommendedCountry.getCities().isEmpty()) {
                cities = Linq.stream(mCityList).where(item -> item.isFreemium() && item.getCountry().getIsoCode().equalsIgnoreCase(recommendedCountry.getIsoCode())).toList();
            } else {
                cities = recommendedCountry.getCities();
            }

        } else {
            if (recommendedCountry.getCities().isEmpty()) {
                cities = Linq.stream(mCityList).where(item -> item.getCountry().getIsoCode().equalsIgnoreCase(recommendedCountry.getIsoCode())).toList();
            } else {
                cities = recommendedCountry.getCities();
            }
        }

        if (!cities.isEmpty()) {
            com.lorrovia.core.models.City city;
            android.location.Location destinationLocation;
            float closeDistance;
            for (int x = 0; x < cities.size(); x++) {
                city = cities.get(x);
                if (city != null) {
                    destinationLocation = new android.location.Location(city.getName());
                    destinationLocation.setLatitude(city.getLatitude());
                    destinationLocation.setLongitude(city.getLongitude());
                    closeDistance = sourceLocation.distanceTo(destinationLocation);
                    // The freemium check is repeated per city, because a country's own city list
                    // is not filtered by freemium status.
                    if (mAtomConfiguration.getSDKUserType() == UserType.FREEMIUM) {
                        if (city.isFreemium() && closeDistance < distance && Common.hasProtocols(city.getProtocols(), protocol)) {
                            distance = closeDistance;
                            recommendedCity = city;
                        }
                    } else {
                        if (closeDistance < distance && Common.hasProtocols(city.getProtocols(), protocol)) {
                            distance = closeDistance;
                            recommendedCity = city;
                        }
                    }
                }
            }
        }
        return recommendedCity;
    }

    private Protocol findProtocol(String protocolName) {
        if (protocolName != null) {
            // mProtocolList must be loaded; the match on the protocol string ignores case and
            // returns the first hit or null.
            return Linq.stream(mProtocolList).where((p) -> p.getProtocol().equalsIgnoreCase(protocolName)).firstOrNull();
        } else {
            return null;
        }
    }

    private Boolean isOpenVpnProtocols(Protocol protocol) {
        // Only TCP and UDP count as OpenVPN; the protocol string must not be null.
        return protocol.getProtocol().equalsIgnoreCase("TCP") || protocol.getProtocol().equalsIgnoreCase("UDP");
    }

    private void getSourceCountry() {
        // Looked up only while disconnected; when connected, the IP would be the VPN server's and
        // give the wrong source country.
        if (getCurrentVpnStatus(mContext).equalsIgnoreCase("DISCONNECTED") && atomRepository != null) {
            atomRepository.getLocationFromIP(mApiUrls.getIpmanagement_ip2location(), mApiUrls.getAuthAccessToken(), getDecAtomSecretKey(), new Callback<IP2LocationResponse>() {
                @Override
                public void onSuccess(IP2LocationResponse object) {
                    updateUserSourceCountry(object);
                }

                @Override
                public void onError(AtomException exception) {
                    // Errors are only formatted into a local and dropped, so a failed lookup
                    // leaves the source country unchanged.
                    String error = "SourceCountry Error : " + exception.getMessage();
                }

                @Override
                public void onNetworkError(AtomException exception) {
                    String error = "SourceCountry NetworkError : " + exception.getMessage();
                }
            });
        }
    }

}
