package com.lorrovia.sdk.android;
import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;
import androidx.annotation.VisibleForTesting;

import br.com.zbra.androidlinq.Linq;

import com.lorrovia.core.Manager;
import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.core.models.AtomConfiguration;
import com.lorrovia.core.models.Channel;
import com.lorrovia.core.models.DataCenter;
import com.lorrovia.core.models.Protocol;
import com.lorrovia.sdk.android.common.Common;
import com.lorrovia.sdk.android.data.callbacks.Callback;
import com.lorrovia.sdk.android.data.callbacks.CollectionCallback;
import com.lorrovia.sdk.android.data.model.dynamicUrls.ApiUrls;
import com.lorrovia.sdk.android.data.remote.AtomVPNRepository;
import com.lorrovia.sdk.android.di.AtomController;
import com.lorrovia.sdk.android.internetavailabilitychecker.InternetAvailabilityChecker;
import com.lorrovia.sdk.android.internetavailabilitychecker.InternetConnectivityListener;
import com.lorrovia.sdk.android.multiport.portmanager.PortManager;
import com.lorrovia.sdk.android.multiport.portmanager.PortSearchInterface;
import com.lorrovia.sdk.android.wireguard.WireguardStateChangeListener;
import com.google.gson.internal.LinkedTreeMap;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.silencedut.taskscheduler.Task;
import java.util.List;

import javax.inject.Inject;
import org.strongswan.android.logic.VpnStateService;

public class AtomManager extends Manager implements VpnStateService.VpnStateListener, InternetConnectivityListener, WireguardStateChangeListener {

    private static AtomManager sInstance;
    private static AtomConfiguration mAtomConfiguration;
    @Inject
    AtomVPNRepository atomVPNRepository;
    public Context mContext;
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    List<Protocol> mProtocolList;
    List<InventoryProtocol> mProtocolInventoryList;
    List<com.lorrovia.core.models.Country> mCountryList;
    List<InventoryCountry> mCountryInventoryList;
    List<com.lorrovia.core.models.City> mCityList;
    List<InventoryCity> mCityInventoryList;
    List<Channel> mChannelList;
    List<InventorySmartConnect> mSmartConnectInventoryList;
    List<InventoryAcknowledgementServer> mAcknowledgementServerInventoryList;
    List<DataCenter> mDataCenterList;
    List<InventoryDataCenter> mInventoryDataCenterList;
    List<InventoryOvpnConfiguration> mOvpnConfigurationList;
    OfflineInventoryProvider offlineInventoryProvider;
    List<String> mpEventsList;
    InternetAvailabilityChecker mInternetAvailabilityChecker;
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    private ApiUrls mApiUrls;
    private boolean isPingOptimizationSuccessful;
    private int updScannedPort;
    private String lastMPKey;

    /**
     * Fetches the reseller's inventory JSON, caches it as localdata.json, loads it into memory,
     * then optionally pings data centers, scans a UDP port and refreshes analytics. Does nothing
     * when the repository was not injected; a null body is ignored.
     */
    private void getLocalDataFromS3Url(int resellerId) {
        if (atomVPNRepository != null) {
            atomVPNRepository.getLocaldataJson(resellerId, new Callback() {
                @Override
                public void onSuccess(Object body) {
                    if (body != null) {
                        try {
                            InventoryResponse response = Common.getObjectFromGSON(Common.getJSON(body, LinkedTreeMap.class), InventoryResponse.class);
                            // A response for another reseller is never written to disk; it falls
                            // through to the per-list API population instead.
                            if (isValidResellerId(response))
                                AsyncTask.execute(new Task() {
                                    @Override
                                    public Object doInBackground() {
                                        try {
                                            // The write happens on a background thread; any
                                            // failure is swallowed and signalled by returning
                                            // null, which makes onSuccess skip every follow-up
                                            // step.
                                            offlineInventoryProvider.saveContentToLocalAppFile(mContext, Common.getJSON(response), "localdata.json");
                                            return "success";
                                        } catch (Exception e) {
                                            // do nothing
                                        }
                                        return null;
                                    }

                                    @Override
                                    public void onSuccess(Object result) {
                                        // A null result means the local file was not written, so
                                        // the in-memory inventory is left as it was.
                                        if (result != null) {
                                            offlineInventoryProvider.populateInventoryFromLocal(offlineInventoryProvider.getLocalFileData());

                                            // Pinging and the connectivity listener are set up
                                            // only until one ping optimization has succeeded;
                                            // later inventory refreshes skip both.
                                            if (!isPingOptimizationSuccessful) {
                                                pingAllDataCenters();
                                                // The listener is registered with the static
                                                // singleton rather than this callback's outer
                                                // instance, so sInstance must be set before this
                                                // point.
                                                mInternetAvailabilityChecker.addInternetConnectivityListener(AtomManager.sInstance);
                                            }

                                            // The port scan runs only while the VPN is
                                            // disconnected, so probing ports never competes with a
                                            // live tunnel.
                                            if (getCurrentVpnStatus(mContext).equalsIgnoreCase("DISCONNECTED")) {
                                                if (mProtocolInventoryList != null && mAcknowledgementServerInventoryList != null) {
                                                    InventoryProtocol inventoryProtocol = Linq.stream(mProtocolInventoryList)
                                                            .where((InventoryProtocol protocol) -> protocol.getProtocol().equalsIgnoreCase("UDP"))
                                                            .firstOrNull();
                                                    if (inventoryProtocol != null) {
                                                        // Only the first acknowledgement server's DNS is
                                                        // probed; an empty list here throws
                                                        // IndexOutOfBoundsException, which the outer catch
                                                        // turns into a populateInventoryFromAPI() call.
                                                        new PortManager(mContext, mAcknowledgementServerInventoryList.get(0).getDns(), inventoryProtocol, new PortSearchInterface() {
                                                            @Override
                                                            public void onScanSuccess(int port) {
                                                                // The scanned UDP port is kept before re-pinging, so
                                                                // the second pass over the data centers can use it.
                                                                updScannedPort = port;
                                                                pingAllDataCenters();
                                                            }

                                                            @Override
                                                            public void onScanFail() {

                                                            }
                                                        });
                                                    }
                                                }
                                            }

                                            if (mAtomConfiguration != null && mAtomConfiguration.isAnalyticsEnabled()) {
                                                // The analytics client is rebuilt only when the key
                                                // has changed, compared ignoring case, so repeated
                                                // refreshes with the same key reuse one MixpanelAPI
                                                // instance.
                                                if (lastMPKey == null || !lastMPKey.equalsIgnoreCase(getMPKey())) {
                                                    lastMPKey = getMPKey();
                                                    MPAnalyticsManager.setInstance(MixpanelAPI.getInstance(mContext, getDecryptedMPKey(lastMPKey), false));
                                                }

                                                if (mpEventsList != null) {
                                                    MPValidator.saveMPEvents(mContext, mpEventsList);
                                                    MPValidator.build(mContext);
                                                }
                                            }
                                        }
                                    }
                                });
                            else {
                                // Both the reseller mismatch and any exception while parsing or
                                // scheduling end here, so the API path is the fallback for a bad
                                // local-data payload.
                                populateInventoryFromAPI();
                            }
                        } catch (Exception e) {
                           populateInventoryFromAPI();
                        }
                    }
                }

                // When local data cannot be fetched, only the analytics event list is refreshed;
                // the inventory itself is not rebuilt here.
                @Override
                public void onError(AtomException error) {
                    getMPEvents(new CollectionCallback<String>() {
                        @Override
                        public void onSuccess(List<String> collection) {
                            // A null collection keeps the previous mpEventsList; errors from
                            // getMPEvents are ignored.
                            if (collection != null) {
                                mpEventsList = collection;
                                MPValidator.saveMPEvents(mContext, mpEventsList);
                                MPValidator.build(mContext);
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

                @Override
                public void onNetworkError(AtomException error) {
                    getMPEvents(new CollectionCallback<String>() {
                        @Override
                        public void onSuccess(List<String> collection) {
                            if (collection != null) {
                                mpEventsList = collection;
                                MPValidator.saveMPEvents(mContext, mpEventsList);
                                MPValidator.build(mContext);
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
            });
        }
    }

    /**
     * Fetches the remote config, caches it as remoteconfig.json and publishes it to
     * AtomController.mStatus. Every error and every failed write leaves the existing config
     * unchanged.
     */
    private void getRemoteConfigFromS3(int resellerId) {
        if (atomVPNRepository != null) {
            atomVPNRepository.getRemoteConfigJson(resellerId, new Callback<Object>() {
                @Override
                public void onSuccess(Object body) {
                    if (body != null) {
                        RemoteConfigResponse response = Common.getObjectFromGSON(Common.getJSON(body, LinkedTreeMap.class), RemoteConfigResponse.class);
                        // Content that does not deserialize is never saved, so a malformed payload
                        // cannot replace the cached remoteconfig.json.
                        if (offlineInventoryProvider.isJsonDeSerialized(Common.getJSON(response), "remoteconfig.json")) {
                            AsyncTask.execute(new Task() {
                                @Override
                                public Object doInBackground() {
                                    try {
                                        offlineInventoryProvider.saveContentToLocalAppFile(mContext, Common.getJSON(response), "remoteconfig.json");
                                        return "success";
                                    } catch (Exception e) {
                                        // do nothing
                                    }
                                    return null;
                                }

                                @Override
                                public void onSuccess(Object result) {
                                    if (result != null) {
                                        offlineInventoryProvider.populateRemoteConfig(offlineInventoryProvider.getRemoteConfigData());
                                        // Populating must come before this call, because
                                        // getRemoteConfig() reads what populateRemoteConfig just
                                        // set.
                                        AtomController.mStatus.setRemoteConfig(offlineInventoryProvider.getRemoteConfig());
                                    }
                                }
                            });
                        }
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
    }

    /**
     * Fills only the lists that are still null, so lists already loaded from local data are not
     * fetched again. Each branch depends on whether that one list is null.
     */
    private void populateInventoryFromAPI() {
        if (mProtocolList == null)
            populateProtocols();
        if (mDataCenterList == null)
            populateDataCenters();
        if (mCountryList == null)
            populateCountries();
        if (mOvpnConfigurationList == null)
            populateConfigurations();
        if (mCityList == null)
            populateCities();
        if (mChannelList == null)
            populateChannels();
        if (mSmartConnectInventoryList == null)
            populateSmartConnect();
        if (mAcknowledgementServerInventoryList == null)
            populateAcknowledgmentServers();
    }

    /**
     * The country list is rebuilt only when both the data-center and country inventories are
     * non-empty; otherwise mCountryList keeps its current value, possibly null.
     */
    private void mapDataCentersToCountries() {
        if (mInventoryDataCenterList != null && !mInventoryDataCenterList.isEmpty())
            if (mCountryInventoryList != null && !mCountryInventoryList.isEmpty())
                mCountryList = offlineInventoryProvider.getCountriesFromInventoryCountries(mCountryInventoryList);
    }

    /**
     * Follows the same rule as the country mapping: both inventories must be non-empty or
     * mCityList is left untouched.
     */
    private void mapDataCentersToCities() {
        if (mInventoryDataCenterList != null && !mInventoryDataCenterList.isEmpty())
            if (mCityInventoryList != null && !mCityInventoryList.isEmpty())
                mCityList = offlineInventoryProvider.getCityFromInventoryCities(mCityInventoryList);
    }

    /**
     * Fetches the API URLs, stores them both application-wide and on this instance, then updates
     * the configuration built from them.
     */
    private void getApiUrlsFromS3Url(Application application) {
        if (atomVPNRepository != null) {
            atomVPNRepository.getApiUrls(new Callback<ApiUrls>() {
                @Override
                public void onSuccess(ApiUrls apiUrls) {
                    if (apiUrls != null) {
                        ApiUrls.setInstance(application, apiUrls);
                        mApiUrls = apiUrls;
                        // This must come before the analytics check, because getMPKey() may depend
                        // on the updated configuration.
                        setAtomConfiguration(mAtomConfiguration, apiUrls);
                        // mAtomConfiguration is dereferenced without a null check here, unlike in
                        // the local-data path, so it must be set before these URLs arrive.
                        if (mAtomConfiguration.isAnalyticsEnabled()) {
                            if (lastMPKey == null || !lastMPKey.equalsIgnoreCase(getMPKey())) {
                                lastMPKey = getMPKey();
                                MPAnalyticsManager.setInstance(MixpanelAPI.getInstance(mContext, getDecryptedMPKey(lastMPKey), false));
                            }
                        }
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
    }
}
