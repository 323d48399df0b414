package com.lorrovia.sdk.android;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.annotation.VisibleForTesting;

import br.com.zbra.androidlinq.Linq;

import com.lorrovia.core.Manager;
import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.core.models.Channel;
import com.lorrovia.core.models.DataCenter;
import com.lorrovia.core.models.Protocol;
import com.lorrovia.core.models.SmartConnectTag;
import com.lorrovia.netguard.IKSManager;
import com.lorrovia.sdk.android.common.AtomValidations;
import com.lorrovia.sdk.android.common.AutomationLogs;
import com.lorrovia.sdk.android.common.Common;
import com.lorrovia.sdk.android.common.Preconditions;
import com.lorrovia.sdk.android.data.callbacks.CollectionCallback;
import com.lorrovia.sdk.android.data.model.speedtest.Server;
import com.lorrovia.sdk.android.internetavailabilitychecker.InternetConnectivityListener;
import com.lorrovia.sdk.android.wireguard.WireguardStateChangeListener;
import de.blinkt.openvpn.core.OpenVPNService;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.jetbrains.annotations.NotNull;
import org.koin.core.Koin;
import org.koin.core.context.GlobalContext;
import org.strongswan.android.logic.VpnStateService;

public class AtomManager extends Manager implements VpnStateService.VpnStateListener, InternetConnectivityListener, WireguardStateChangeListener {

    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    Queue<Server> mServerQueue;
    private ArrayList<String> customDomains;
    /**
     * The singleton instance.
     */
    private static AtomManager sInstance = null;
    protected TimeTaken timeTaken;
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    List<Protocol> mProtocolList;
    @VisibleForTesting
    void populateCountries() {
        getCountries(new CollectionCallback<com.lorrovia.core.models.Country>() {
            @Override
            public void onSuccess(List<com.lorrovia.core.models.Country> data) {
            }

            @Override
            public void onError(AtomException error) {
            }

            @Override
            public void onNetworkError(AtomException error) {
            }
        });
    }
    List<com.lorrovia.core.models.Country> mCountryList;
    /**
     * Fetches the acknowledgement servers through {@link #getAcknowledgementServers(CollectionCallback)}.
     */
    @VisibleForTesting
    void populateAcknowledgmentServers() {
        getAcknowledgementServers(new CollectionCallback<InventoryAcknowledgementServer>() {
            @Override
            public void onSuccess(List<InventoryAcknowledgementServer> data) {
            }

            @Override
            public void onError(AtomException error) {
            }

            @Override
            public void onNetworkError(AtomException error) {
            }
        });
    }

    /**
     * Fetches the smart connect inventory through {@link #getSmartConnect(CollectionCallback)}.
     */
    @Deprecated(since = "6.0.0", forRemoval = true)
    @VisibleForTesting
    void populateSmartConnect() {
        getSmartConnect(new CollectionCallback<InventorySmartConnect>() {
            @Override
            public void onSuccess(List<InventorySmartConnect> data) {
            }

            @Override
            public void onError(AtomException error) {
            }

            @Override
            public void onNetworkError(AtomException error) {
            }
        });
    }
    List<com.lorrovia.core.models.City> mCityList;
    /**
     * Fetches the cities through {@link #getCities(CollectionCallback)}.
     */
    @VisibleForTesting
    void populateCities() {
        getCities(new CollectionCallback<com.lorrovia.core.models.City>() {
            @Override
            public void onSuccess(List<com.lorrovia.core.models.City> data) {
            }

            @Override
            public void onError(AtomException error) {
            }

            @Override
            public void onNetworkError(AtomException error) {
            }
        });
    }
    List<Channel> mChannelList;
    /**
     * Fetches the channels through {@link #getChannels(CollectionCallback)}.
     */
    @VisibleForTesting
    void populateChannels() {
        getChannels(new CollectionCallback<Channel>() {
            @Override
            public void onSuccess(List<Channel> data) {
            }

            @Override
            public void onError(AtomException error) {
            }

            @Override
            public void onNetworkError(AtomException error) {
            }
        });
    }

    List<InventorySmartConnect> mSmartConnectInventoryList;
    List<DataCenter> mDataCenterList;
    List<InventoryDataCenter> mInventoryDataCenterList;
    OfflineInventoryProvider offlineInventoryProvider;
    /**
     * Fetches the data centers through {@link #getDataCenters(CollectionCallback)}, keeps them in
     * {@link #mInventoryDataCenterList} and pings them unless ping optimization already succeeded.
     */
    @VisibleForTesting
    void populateDataCenters() {
        getDataCenters(new CollectionCallback<InventoryDataCenter>() {
            @Override
            public void onSuccess(List<InventoryDataCenter> data) {
                mInventoryDataCenterList = data;
                // Skips the ping when an earlier optimization already succeeded, so a fresh
                // inventory alone does not trigger another round.
                if (!isPingOptimizationSuccessful) {
                    pingAllDataCenters();
                }
            }

            @Override
            public void onError(AtomException error) {
            }

            @Override
            public void onNetworkError(AtomException error) {
            }
        });
    }
    public Context mContext;
    private static Application appInstance;
    /**
     * The {@link VPNProperties} in use.
     */
    public VPNProperties vpnProperties;
    private boolean isPingOptimizationSuccessful;
    private String lastSuccessfulPingTime;
    private int resellerId;
    int numOfRunningActivities;

    public ConnectionDetails getConnectionDetails() {
        // Saved details replace the in-memory ConnectionDetails only when persistence is on and
        // the saved data parses to a non-null object; any read or parse failure keeps the current
        // in-memory value.
        if (super.atomConfig.isPersistVPNDetails()) {
            try {
                String data = Common.getSaveData(mContext, "ConnectionDetails");
                if (!TextUtils.isEmpty(data)) {
                    ConnectionDetails connectionDetails = (ConnectionDetails) Common.getObjectFromXStream(data);
                    if (connectionDetails != null) {
                        ConnectionDetails.setConnectionDetails(connectionDetails);
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return ConnectionDetails.getConnectionDetails();

    }
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    List<DataCenter> getDataCenterList() {
        return mDataCenterList;
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    List<com.lorrovia.core.models.Country> getCountryList() {
        return mCountryList;
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    List<com.lorrovia.core.models.Country> getVirtualCountryList(List<com.lorrovia.core.models.Country> countryList) {
        // These filters return a new list and leave the input untouched.
        return Linq.stream(countryList).where(country -> country.isVirtual()).toList();
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    List<com.lorrovia.core.models.Country> getFreeCountryList(List<com.lorrovia.core.models.Country> countryList) {
        return Linq.stream(countryList).where(country -> country.isFree()).toList();
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    List<com.lorrovia.core.models.City> getFreeCityList(List<com.lorrovia.core.models.City> cityList) {
        return Linq.stream(cityList).where(c -> c.isFree()).toList();
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    List<Channel> getFreeChannelList(List<Channel> channelList) {
        return Linq.stream(channelList).where(channel -> channel.isFree()).toList();
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    List<com.lorrovia.core.models.Country> getPhysicalCountryList(List<com.lorrovia.core.models.Country> countryList) {
        return Linq.stream(countryList).where(country -> !country.isVirtual()).toList();
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    List<Protocol> getProtocolList() {
        return mProtocolList;
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    List<com.lorrovia.core.models.City> getCitiesList() {
        return mCityList;
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    List<Channel> getChannelsList() {
        return mChannelList;
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    Queue<Server> getServerQueue() {
        // Created lazily so callers always receive a non-null queue.
        if (mServerQueue == null) {
            mServerQueue = new LinkedList<>();
        }
        return mServerQueue;
    }

    /**
     * Returns the {@link VPNProperties}, restoring them from saved data when they are not set and
     * VPN details are persisted.
     *
     * @return vpnProperties
     */
    public VPNProperties getVPNProperties() {
        if (vpnProperties == null) {
            if (super.atomConfig.isPersistVPNDetails()) {
                final String savedData = Common.getSaveData(mContext, "VPNProperties");
                // Restores from storage only while vpnProperties is null, so a later set is not
                // overwritten by saved data.
                vpnProperties = (VPNProperties) Common.getObjectFromXStream(savedData);
                // Mirrors the restored value onto the singleton, which may be a different instance
                // from this one.
                if (sInstance != null) {
                    sInstance.setVpnProperties(vpnProperties);
                }
            }
        }
        return vpnProperties;
    }

    /**
     * This method will set the {@link VPNProperties} instance
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    void setVpnProperties(VPNProperties vpnProperties) {
        this.vpnProperties = vpnProperties;
    }

    /**
     * get the resellerId
     *
     * @return resellerId
     */
    int getResellerId() {
        return resellerId;
    }

    /**
     * set the ResellerId
     */
    void setResellerId(int resellerId) {
        this.resellerId = resellerId;
    }

    @NotNull
    public Koin getKoin() {
        return GlobalContext.INSTANCE.get();
    }

    @Deprecated(since = "6.0.0", forRemoval = true)
    public boolean isSmartConnectAvailableOnProtocolAndTags(@NonNull Protocol protocol, @Nullable List<SmartConnectTag> tags) throws AtomException {
        Preconditions.Conditions.checkNotNull(protocol, "protocol", 5036);
        Preconditions.Conditions.checkValidProtocol(protocol, "protocol", 5036);
        // Without a singleton the check is skipped and false is returned even for a valid
        // protocol.
        if (sInstance != null) {
            Preconditions.Conditions.checkProtocolSupport(mProtocolList, protocol);
            try {
                if (offlineInventoryProvider == null) {
                    offlineInventoryProvider = new OfflineInventoryProvider(sInstance);
                }
                // An empty or null smart connect inventory is reported as error 5096, the same
                // code used when the lookup itself throws.
                if (mSmartConnectInventoryList != null && !mSmartConnectInventoryList.isEmpty())
                    return offlineInventoryProvider.isSmartConnectServerExist(protocol, tags);
                else {
                    throw new AtomException(5096, Errors.getErrorMessage(5096));
                }
            } catch (Exception exception) {
                throw new AtomException(5096, Errors.getErrorMessage(5096));
            }
        }
        return false;
    }

    @Override
    public void onInternetConnectivityChanged(boolean isNetworkAvailable) {
        if (isNetworkAvailable) {
            // Any time the network state changes
            int isOptimizeOnNetworkChangeEnable = 0;
            // A value of -1 keeps the interval branch below off unless remote config supplies a
            // positive interval.
            double optimizationTimeIntervalInSeconds = -1.0;
            try {
                // offlineInventoryProvider may still be null here; the resulting exception is
                // caught, leaving both flags at their defaults so only the VPN properties branch
                // can trigger a ping.
                if (offlineInventoryProvider.getRemoteConfig().isOptimizationOnNetworkChangeEnable() == 1) {
                    isOptimizeOnNetworkChangeEnable = 1;
                    optimizationTimeIntervalInSeconds = offlineInventoryProvider.getRemoteConfig().getOptimizationTimeIntervalInSeconds();
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            String currentDateString = Common.getCurrentTime(Calendar.getInstance());
            double diffBetweenPingTimes = Common.getTimesDifferenceInDouble(lastSuccessfulPingTime, currentDateString);
            // Pings when either optimization is on for the VPN properties and remote config
            // enables it on network change, or the interval since the last successful ping has
            // passed; in both cases only while disconnected and with exactly one running activity.
            // With an interval of 300 seconds and 420 seconds since the last ping, the second
            // branch passes.
            if (((vpnProperties != null && vpnProperties.isUseOptimization() && isOptimizeOnNetworkChangeEnable == 1)
                    || (optimizationTimeIntervalInSeconds > 0 && diffBetweenPingTimes >= optimizationTimeIntervalInSeconds))
                    && getCurrentVpnStatus(appInstance).equalsIgnoreCase(VPNStatus.DISCONNECTED)
                    && mContext != null && numOfRunningActivities == 1) {
                pingAllDataCenters();
            }
        }
    }

    com.lorrovia.core.models.Country getClosestCountry(IP2LocationResponse ip2LocationResponse) {
        Map<String, Float> distanceMap = new HashMap<>();
        Location currentLocation = new Location(ip2LocationResponse.getIso2());
        // Double.parseDouble throws on a null or non-numeric latitude or longitude, and nothing
        // here catches it.
        currentLocation.setLatitude(Double.parseDouble(ip2LocationResponse.getLatitude()));
        currentLocation.setLongitude(Double.parseDouble(ip2LocationResponse.getLongitude()));
        if (mCountryList != null && !mCountryList.isEmpty()) {
            for (int i = 0; i < mCountryList.size(); i++) {
                com.lorrovia.core.models.Country country = mCountryList.get(i);
                if (country != null && !country.isVirtual()) {
                    Location targetLocation = new Location(country.getIsoCode());
                    targetLocation.setLatitude(country.getLatitude());
                    targetLocation.setLongitude(country.getLongitude());
                    float distance = currentLocation.distanceTo(targetLocation);
                    distanceMap.put(country.getCountry(), distance);
                }
            }
        }

        // distanceMap is empty when mCountryList is null or empty or holds only virtual countries,
        // so iterator().next() then throws NoSuchElementException. The first entry is taken as the
        // nearest, so this relies on sortHasMapByValue ordering by ascending distance.
        Map.Entry<String, Float> nearestLocationEntry = Common.sortHasMapByValue(distanceMap).entrySet().iterator().next();
        // Countries are keyed by name, so two countries with the same name keep only the last
        // distance put, and the match returns the first country in list order with that name.
        return Linq.stream(mCountryList).where(country -> country.getCountry().equals(nearestLocationEntry.getKey())).firstOrNull();

    }

    com.lorrovia.core.models.City getClosestCity(IP2LocationResponse ip2LocationResponse) {
        Map<String, Float> distanceMap = new HashMap<>();
        // The location label falls back to the country name when the city is empty; it is only a
        // provider name and does not affect distanceTo.
        Location currentLocation = new Location(ip2LocationResponse.getCity().isEmpty() ? ip2LocationResponse.getCountry() : ip2LocationResponse.getCity());
        currentLocation.setLatitude(Double.parseDouble(ip2LocationResponse.getLatitude()));
        currentLocation.setLongitude(Double.parseDouble(ip2LocationResponse.getLongitude()));
        if (mCityList != null) {
            List<com.lorrovia.core.models.City> physicalCities = new ArrayList<>();
            // Only cities whose country is physical are measured, so virtual-country cities are
            // never chosen as closest.
            List<com.lorrovia.core.models.Country> countryList = getPhysicalCountryList(mCountryList);
            for (com.lorrovia.core.models.Country country : countryList) {
                if (country != null && mCityList != null) {
                    List<com.lorrovia.core.models.City> list = Linq.stream(mCityList).where(city -> city.getCountryId() == country.getCountryId()).toList();
                    if (list != null && !list.isEmpty()) {
                        physicalCities.addAll(list);
                    }
                }
            }

            // Returns null rather than throwing when no physical city is found, unlike
            // getClosestCountry.
            if (!physicalCities.isEmpty()) {
                for (int i = 0; i < physicalCities.size(); i++) {
                    com.lorrovia.core.models.City city = physicalCities.get(i);
                    if (city != null) {
                        Location targetLocation = new Location(city.getName());
                        targetLocation.setLatitude(city.getLatitude());
                        targetLocation.setLongitude(city.getLongitude());
                        float distance = currentLocation.distanceTo(targetLocation);
                        distanceMap.put(city.getName(), distance);
                    }
                }

                Map.Entry<String, Float> nearestLocationEntry = Common.sortHasMapByValue(distanceMap).entrySet().iterator().next();
                // Cities are keyed by name, so two cities sharing a name collapse to one entry,
                // and the first city in mCityList with that name is returned, which may belong to
                // a different country than the one measured.
                return Linq.stream(mCityList).where(city -> city.getName().equals(nearestLocationEntry.getKey())).firstOrNull();
            } else {
                return null;
            }

        }

        return null;

    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP_MR1)
    public void disableIks() {
        IKSManager.getInstance(getContext()).disableIks();
    }

    public boolean enableIks() {
        // A manual disconnect by the COC disconnection method blocks IKS from being enabled,
        // regardless of the VPN properties.
        if (ConnectionDetails.getConnectionDetails().getDisconnectionMethodType() == DisconnectionMethodType.COCDisconnected &&
                ConnectionDetails.getConnectionDetails().isDisconnectedManually()) {
            return false;
        }
        // IKS is enabled only on API 22 or later and only when the VPN properties request it;
        // otherwise false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && vpnProperties != null && vpnProperties.enableIKS) {
            return IKSManager.getInstance(getContext()).enableIks();
        }
        return false;
    }

    public boolean isIKSServiceRunning() {
        return IKSManager.getInstance(getContext()).isIKSEnabled();
    }

    public void setTimeTakenToGetConnectionSpeedResponse(double millis) {
        this.timeTaken.setTimeTakenToGetConnectionSpeedResponse(millis);
    }

    public void clearVPNProfile() {
        // Clears the profile flag and the saved WireGuard config together so neither is left stale
        // for the next connection.
        Common.saveBooleanMultiProcess(mContext, "isVPNProfileSet", false);
        Common.saveData(mContext, "lastSavedWireGuardConfig", "");
        AutomationLogs.INSTANCE.printClearProfile();
    }

    public void clearLockDownNotification() {
        try {
            Intent intent = new Intent(mContext.getApplicationContext(), OpenVPNService.class);
            intent.setAction("de.blinkt.openvpn.CLEAR_LOGOUT_NOTIFICATION");
            mContext.getApplicationContext().startService(intent);
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }

    public String decrypt(String encryptedText) {
        try {
            // On any failure the input is returned unchanged, so callers cannot tell a failed
            // decrypt from its result.
            return CryptoHelper.decrypt(encryptedText, Xyz.getDC());
        } catch (Exception e) {
            e.printStackTrace();
            return encryptedText;
        }
    }

    public String encrypt(String plainText) {
        try {
            // On any failure the plain text is returned unchanged, so a caller may store
            // unencrypted text without noticing.
            return CryptoHelper.encrypt(plainText, Xyz.getDC());
        } catch (Exception e) {
            e.printStackTrace();
            return plainText;
        }
    }

    public void clearCache() {
        try {
            AtomValidations.INSTANCE.clearUseLastSuccessfulDialedProtocol(mContext);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setCustomDomainNames(ArrayList<String> customDomains) {
        // A null or empty list is ignored and leaves the earlier domains and resolution in place.
        if (customDomains != null && !customDomains.isEmpty()) {
            this.customDomains = customDomains;
            checkForDomainResolution();
        }
    }

    public void clearProtocolCache() {
        setLocalSecondaryProtocol(null);
        setLocalTertiaryProtocol(null);
    }

    // Throws any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so the original throwable reaches the caller unwrapped;
        // the declared return type lets callers write throw rethrow(e).
        throw (T) thrown;
    }

    public interface InitializeCallback {
        void onInitialized(AtomManager atomManager);
    }

    /**
     * Holds timing measurements for the connection stages; the unit is not fixed here, though the
     * connection speed setter takes milliseconds.
     */
    class TimeTaken {
        double timeTakenToCheckInternet;
        double timeTakenToOptimize;
        double timeTakenToMultiPortScan;
        double timeTakenToBuildServerQueue;
        double timeTakenToValidateHost;
        double timeTakenToGetConnectionSpeedResponse;
        double timeTakenToInitiateCOC;

        double getTimeTakenToCheckInternet() {
            return timeTakenToCheckInternet;
        }

        void setTimeTakenToCheckInternet(double timeTakenToCheckInternet) {
            this.timeTakenToCheckInternet = timeTakenToCheckInternet;
        }

        double getTimeTakenToOptimize() {
            return timeTakenToOptimize;
        }

        void setTimeTakenToOptimize(double timeTakenToOptimize) {
            this.timeTakenToOptimize = timeTakenToOptimize;
        }

        double getTimeTakenToMultiPortScan() {
            return timeTakenToMultiPortScan;
        }

        void setTimeTakenToMultiPortScan(double timeTakenToMultiPortScan) {
            this.timeTakenToMultiPortScan = timeTakenToMultiPortScan;
        }

        double getTimeTakenToBuildServerQueue() {
            return timeTakenToBuildServerQueue;
        }

        void setTimeTakenToBuildServerQueue(double timeTakenToBuildServerQueue) {
            this.timeTakenToBuildServerQueue = timeTakenToBuildServerQueue;
        }

        double getTimeTakenToValidateHost() {
            return timeTakenToValidateHost;
        }

        void setTimeTakenToValidateHost(double timeTakenToValidateHost) {
            this.timeTakenToValidateHost = timeTakenToValidateHost;
        }

        double getTimeTakenToGetConnectionSpeedResponse() {
            return timeTakenToGetConnectionSpeedResponse;
        }

        void setTimeTakenToGetConnectionSpeedResponse(double timeTakenToGetConnectionSpeedResponse) {
            this.timeTakenToGetConnectionSpeedResponse = timeTakenToGetConnectionSpeedResponse;
        }

        double getTimeTakenToInitiateCOC() {
            return timeTakenToInitiateCOC;
        }

        void setTimeTakenToInitiateCOC(double timeTakenToInitiateCOC) {
            this.timeTakenToInitiateCOC = timeTakenToInitiateCOC;
        }
    }

    /**
     * Source-retained only, so these strings serve as constants and the annotation is absent at
     * runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface VPNStatus {
        String CONNECTED = "CONNECTED";
        String DISCONNECTED = "DISCONNECTED";
        String CONNECTING = "CONNECTING";
        String DISCONNECTING = "DISCONNECTING";

        String PAUSING = "PAUSING";
        String PAUSED = "PAUSED";
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface VPNType {
        String OPEN_VPN = "OPEN_VPN";
        String STRONG_SWAN = "STRONG_SWAN";
        String WIRE_GUARD = "WIRE_GUARD";
    }
}
