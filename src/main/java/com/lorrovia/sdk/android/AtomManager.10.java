package com.lorrovia.sdk.android;
import android.content.Context;
import android.content.Intent;
import androidx.annotation.VisibleForTesting;

import com.lorrovia.core.Manager;
import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.core.exceptions.AtomValidationException;
import com.lorrovia.core.models.AccessToken;
import com.lorrovia.core.models.Channel;
import com.lorrovia.core.models.DataCenter;
import com.lorrovia.core.models.Location;
import com.lorrovia.sdk.android.common.AutomationLogs;
import com.lorrovia.sdk.android.common.Common;
import com.lorrovia.sdk.android.data.callbacks.Callback;
import com.lorrovia.sdk.android.data.callbacks.CollectionCallback;
import com.lorrovia.sdk.android.data.model.dynamicUrls.ApiUrls;
import com.lorrovia.sdk.android.data.model.multiplededicateddns.MultipleDedicatedDNS;
import com.lorrovia.sdk.android.data.model.verifyhost.VerifyHost;
import com.lorrovia.sdk.android.data.remote.AtomRepository;
import com.lorrovia.sdk.android.data.remote.AtomVPNRepository;
import com.lorrovia.sdk.android.internetavailabilitychecker.InternetConnectivityListener;
import com.lorrovia.sdk.android.wireguard.WireguardStateChangeListener;

import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.R;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.logic.VpnStateService;

public class AtomManager extends Manager implements VpnStateService.VpnStateListener, InternetConnectivityListener, WireguardStateChangeListener {
    List<com.lorrovia.core.models.City> mCityList;
    List<InventoryCity> mCityInventoryList;
    List<Channel> mChannelList;
    List<InventoryChannel> mChannelInventoryList;
    List<InventorySmartConnect> mSmartConnectInventoryList;
    List<DataCenter> mDataCenterList;
    List<InventoryDataCenter> mInventoryDataCenterList;
    @Inject
    AtomRepository atomRepository;
    @Inject
    AtomVPNRepository atomVPNRepository;
    OfflineInventoryProvider offlineInventoryProvider;

    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    private ApiUrls mApiUrls;

    protected TimeTaken timeTaken;

    public VPNProperties vpnProperties;
    public Context mContext;
    private VPNCredentials vpnCredentials;
    private de.blinkt.openvpn.VpnProfile ovpnProfile;
    private static final List<VPNStateListener> mVpnStateListeners = Collections.synchronizedList(new ArrayList<>());
    private static EventListener eventListener;
    private boolean isLastConnectionWasUTB;
    private boolean mIsCancel;
    private int resellerId;

    private String vpnType;
    private String initiatingCOCTime;
    private PolicyJsonResponse policyJson;

    boolean isResellerValidatedOnLaunch;
    private String internetCheckTime;
    /**
     * Stores the location results on the shared ConnectionDetails before firing the event, since
     * the event carries that object.
     */
    private void sendRecommendedLocationEvent(IP2LocationResponse ip2LocationResponse, Location recommendedLocation, boolean isLocationAPISuccess) {
        ConnectionDetails.getConnectionDetails().setIp2LocationResponse(ip2LocationResponse);
        ConnectionDetails.getConnectionDetails().setRecommendedLocation(recommendedLocation);
        ConnectionDetails.getConnectionDetails().setLocationAPISuccess(isLocationAPISuccess);
        eventListener.onAnalyticsEvent("AnalyticsRecommendedLocationEvent", null, ConnectionDetails.getConnectionDetails());
    }

    @Deprecated(since = "6.0.0", forRemoval = true)
    private void getRemoteSmartConnect(CollectionCallback<InventorySmartConnect> callback) {
        if (atomRepository != null) {
            Map<String, String> queryParmas = new HashMap<>();
            queryParmas.put("sDeviceType", "android");
            queryParmas.put("iResellerId", String.valueOf(resellerId));
            // The query map is a HashMap instance, so the cast always succeeds.
            atomRepository.getSmartConnect(mApiUrls.getInventory_getSmartConnect(), mApiUrls.getAuthAccessToken(), (HashMap<String, String>) queryParmas, getDecAtomSecretKey(), new Callback<InventoryBody>() {
                @Override
                public void onSuccess(InventoryBody inventoryBody) {
                    if (inventoryBody != null) {
                        mSmartConnectInventoryList = offlineInventoryProvider.getInventorySmartConnectFromInventory(inventoryBody);
                        List<InventorySmartConnect> iSmartConnect = new ArrayList<>(mSmartConnectInventoryList);
                        callback.onSuccess(iSmartConnect);
                    }
                }
                @Override
                public void onError(AtomException exception) {
                    callback.onError(exception);
                }
                @Override
                public void onNetworkError(AtomException exception) {
                    callback.onNetworkError(exception);
                }
            });
        }
    }

    /**
     * Returns the OVPN configurations straight from the response without caching; a null body
     * leaves the callback uncalled.
     */
    private void getRemoteConfigurations(CollectionCallback<InventoryOvpnConfiguration> callback) {
        if (atomRepository != null) {
            atomRepository.getAllConfigurations(mApiUrls.getInventory_getConfiguration(), mApiUrls.getAuthAccessToken(), getDecAtomSecretKey(), "android", new Callback<InventoryBody>() {
                @Override
                public void onSuccess(InventoryBody inventoryBody) {
                    if (inventoryBody != null) {
                        callback.onSuccess(inventoryBody.getOvpnConfiguration());
                    }
                }
                @Override
                public void onError(AtomException exception) {
                    callback.onError(exception);
                }
                @Override
                public void onNetworkError(AtomException exception) {
                    callback.onNetworkError(exception);
                }
            });
        }
    }

    /**
     * The protocol slug is sent only when a protocol is set. A null VerifyHost is dropped without
     * calling back.
     */
    private void remoteValidationForDedicatedIp(Callback<VerifyHost> callback) {
        if (atomRepository != null) {
            HashMap<String, String> queryParams = new HashMap<>();
            queryParams.put("sUsername", vpnCredentials.getUsername());
            queryParams.put("sHost", vpnProperties.dedicatedHostName);
            if (vpnProperties.getProtocol() != null)
                queryParams.put("sProtocolSlug", vpnProperties.getProtocol().getProtocol());
            queryParams.put("sDeviceType","android");
             atomRepository.validateDedicatedIp(mApiUrls.getInventoryValidateDedicatedIp(), mApiUrls.getAuthAccessToken(), getDecAtomSecretKey(), queryParams, new Callback<VerifyHost>() {
                @Override
                public void onSuccess(VerifyHost verifyHost) {
                    if (verifyHost != null) {
                        callback.onSuccess(verifyHost);
                    }
                }
                @Override
                public void onError(AtomException exception) {
                    callback.onError(exception);
                }
                @Override
                public void onNetworkError(AtomException exception) {
                    callback.onNetworkError(exception);
                }
            });
        }
    }

    /**
     * Unlike the other fetchers, a null response here is reported through onDialError with 5014
     * wrapping 5207 rather than through the callback, and network errors are passed to
     * callback.onError, not onNetworkError.
     */
    private void remoteValidationForMultipleDedicatedDNS(MultipleDedicatedDNSRequest multipleDedicatedDNSBody, CollectionCallback<MultipleDedicatedDNS> callback) {

        if (atomRepository != null) {


            atomRepository.validateMultipleDedicatedDNS(mApiUrls.getInventory_getProtocolHostConfiguration(), mApiUrls.getAuthAccessToken(), getDecAtomSecretKey(), multipleDedicatedDNSBody, new Callback<MultipleDedicatedDNSBody>() {
                @Override
                public void onSuccess(MultipleDedicatedDNSBody multipleDedicatedResponse) {
                    if (multipleDedicatedResponse != null) {
                        callback.onSuccess(multipleDedicatedResponse.getHosts());
                    } else {
                        AtomException exception = new AtomException(5014, Errors.getErrorMessage(5014), new AtomException(5207, Errors.getErrorMessage(5207)));
                        onDialError(exception, ConnectionDetails.getConnectionDetails(), "Disconnected");
                    }
                }

                @Override
                public void onError(AtomException exception) {
                    callback.onError(exception);
                }

                @Override
                public void onNetworkError(AtomException exception) {
                    callback.onError(exception);
                }
            });
        }
    }

    /**
     * Replaces both cached city lists from the response and remaps data centers onto the new
     * cities before handing back a copy, so the caller cannot change the cache. A null body leaves
     * the callback uncalled.
     */
    private void getRemoteCities(CollectionCallback<com.lorrovia.core.models.City> callback) {
        if (atomRepository != null) {
            atomRepository.getCities(mApiUrls.getInventory_getCities(), mApiUrls.getAuthAccessToken(), getDecAtomSecretKey(), "android", new Callback<InventoryBody>() {
                @Override
                public void onSuccess(InventoryBody inventoryBody) {
                    if (inventoryBody != null) {
                        mCityInventoryList = offlineInventoryProvider.getInventoryCitiesFromInventory(inventoryBody);
                        mCityList = offlineInventoryProvider.getCitiesFromInventory(inventoryBody);
                        mapDataCentersToCities();
                        List<com.lorrovia.core.models.City> iCityList = new ArrayList<>(mCityList);
                        callback.onSuccess(iCityList);
                    }
                }
                @Override
                public void onError(AtomException exception) {
                    callback.onError(exception);
                }
                @Override
                public void onNetworkError(AtomException exception) {
                    callback.onNetworkError(exception);
                }
            });
        }
    }

    /**
     * Replaces both cached channel lists and returns a copy; a null body leaves the callback
     * uncalled.
     */
    private void getRemoteChannels(CollectionCallback<Channel> callback) {
        if (atomRepository != null) {
            atomRepository.getChannels(mApiUrls.getInventory_getChannels(), mApiUrls.getAuthAccessToken(), getDecAtomSecretKey(), "android", new Callback<InventoryBody>() {
                @Override
                public void onSuccess(InventoryBody inventoryBody) {
                    if (inventoryBody != null) {
                        mChannelInventoryList = offlineInventoryProvider.getInventoryChannelsFromInventory(inventoryBody);
                        mChannelList = offlineInventoryProvider.getChannelsFromInventory(inventoryBody);
                        List<Channel> iChannelList = new ArrayList<>(mChannelList);
                        callback.onSuccess(iChannelList);
                    }
                }
                @Override
                public void onError(AtomException exception) {
                    callback.onError(exception);
                }
                @Override
                public void onNetworkError(AtomException exception) {
                    callback.onNetworkError(exception);
                }
            });
        }
    }

    /**
     * Data centers are fetched only once; after the first successful response the cached list is
     * returned without a network call. A null body leaves the callback uncalled and the cache
     * empty, so the next call retries.
     */
    private void getDataCenters(CollectionCallback<InventoryDataCenter> callback) {
        if (mInventoryDataCenterList == null) {
            if (atomRepository != null) {
                atomRepository.getDataCenters(mApiUrls.getInventory_getAllDatacenters(), mApiUrls.getAuthAccessToken(), getDecAtomSecretKey(), new Callback<InventoryBody>() {
                    @Override
                    public void onSuccess(InventoryBody inventoryBody) {
                        if (inventoryBody != null) {
                            // The inventory list is stored before the derived list and both
                            // mappings, since the mappings and the cache check above depend on it.
                            mInventoryDataCenterList = offlineInventoryProvider.getInventoryDataCentersFromInventory(inventoryBody);
                            mDataCenterList = offlineInventoryProvider.getDataCentersFromInventoryDataCenters(mInventoryDataCenterList);
                            // Countries and cities are both remapped so that either already-loaded
                            // list picks up the new data centers.
                            mapDataCentersToCountries();
                            mapDataCentersToCities();
                            callback.onSuccess(mInventoryDataCenterList);
                        }
                    }
                    @Override
                    public void onError(AtomException exception) {
                        callback.onError(exception);
                    }
                    @Override
                    public void onNetworkError(AtomException exception) {
                        callback.onNetworkError(exception);
                    }
                });
            }
        } else {
            callback.onSuccess(mInventoryDataCenterList);
        }
    }

    /**
     * Reports Connecting to all listeners, resets per-attempt state and then dials, optionally
     * after an internet check. vpnProperties is dereferenced after the first branch, so a null
     * value fails here.
     */
    private void startConnect(VPNProperties vpnProperties, Context context) {
        // Connection-over-connection time is measured from initiatingCOCTime to now; for any other
        // connection, including a null vpnProperties, it is recorded as 0.00.
        if (vpnProperties != null && vpnProperties.isConnectionOverConnection) {
            double totalTimeForCOC = Common.getTimesDifferenceInDouble(initiatingCOCTime, Common.getCurrentTime(Calendar.getInstance()));
            timeTaken.setTimeTakenToInitiateCOC(totalTimeForCOC);
            Common.printTestLog("Total time taken to Initiate COC: " + totalTimeForCOC);
        } else {
            timeTaken.setTimeTakenToInitiateCOC(0.00);
        }
        onStateChange("Connecting");
        // The listener list is a synchronized list, so iteration must hold its lock to avoid
        // concurrent modification while listeners are added or removed.
        synchronized (mVpnStateListeners) {
            for (VPNStateListener v : mVpnStateListeners) {
                v.onConnecting(vpnProperties, getAtomConfiguration());
            }
        }
        // Any failure resolving the protocol, including a null protocol, falls back to the
        // OPEN_VPN type rather than aborting the connect.
        try {
            vpnType = getVPNType(vpnProperties.getProtocol().getProtocol());
        } catch (Exception e) {
            vpnType = "OPEN_VPN";
        }
        Common.saveData(context, "start_time", Common.getCurrentTime(Calendar.getInstance()));
        Common.saveBoolean(mContext, "isReconnectingCalled", false);
        // These flags are reset before any connectivity check so that a previous cancel or UTB
        // attempt does not suppress this new connection.
        isLastConnectionWasUTB = false;
        mIsCancel = false;
        internetCheckTime = Common.getCurrentTime(Calendar.getInstance());

        // When doCheckInternetConnectivity is set, the state is first reported as the no-network
        // string and dialing waits for the probe; otherwise the internet-check time is recorded as
        // zero and connectVPN is called directly.
        if (vpnProperties.doCheckInternetConnectivity) {
            if (!mIsCancel) {
                onStateChange(mContext.getString(R.string.state_nonetwork));
                // The internet probe runs asynchronously with a 4000 timeout; mIsCancel is
                // rechecked inside the callback because a cancel can arrive while the check is
                // pending, and only an uncancelled attempt may dial or report error 5041.
                Common.internetConnectivityAvailable(mContext, 4000, AtomManager.getInstance().mApiUrls, vpnProperties, isNetworkAvailable -> {
                    if (!mIsCancel) {
                        timeTaken.setTimeTakenToCheckInternet(Common.getTimesDifferenceInDouble(internetCheckTime, Common.getCurrentTime(Calendar.getInstance())));
                        if (isNetworkAvailable) {
                            connectVPN(mContext, vpnProperties);
                        } else {
                            timeTaken.setTimeTakenToCheckInternet(Common.getTimesDifferenceInDouble(internetCheckTime, Common.getCurrentTime(Calendar.getInstance())));
                            AtomValidationException atomValidationException = new AtomValidationException(5041, Errors.getErrorMessage(5041), new ConnectException(Errors.getErrorMessage(5041)));
                            onDialError(atomValidationException, ConnectionDetails.getConnectionDetails(), "Disconnected");
                        }
                    }
                });
            }
        } else {
            timeTaken.setTimeTakenToCheckInternet(0.00);
            if (!mIsCancel) {
                connectVPN(mContext, vpnProperties);
            }
        }
    }
    /**
     * Status checks compare case-insensitively against the reported state string.
     */
    private boolean isVPNAlreadyConnected(Context context) {
        return getCurrentVpnStatus(context).equalsIgnoreCase("CONNECTED");
    }

    private boolean isVPNDisconnected() {
        return getCurrentVpnStatus(mContext).equalsIgnoreCase("DISCONNECTED");
    }

    private boolean isVPNDisconnecting(Context context) {
        return getCurrentVpnStatus(context).equalsIgnoreCase("DISCONNECTING");
    }

    private boolean isVPNPaused() {
        return getCurrentVpnStatus(mContext).equalsIgnoreCase("PAUSED");
    }

    /**
     * Dialing goes through the LaunchVPN activity with the profile UUID; a new task flag is needed
     * because the context may not be an activity. Nothing starts after a cancel.
     */
    private void startDialing(Context context) {
        if (!mIsCancel) {
            Intent mIntent = new Intent(context, LaunchVPN.class);
            mIntent.setAction(Intent.ACTION_MAIN);
            mIntent.putExtra("de.blinkt.openvpn.shortcutProfileUUID", ovpnProfile.getUUID().toString());
            mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(mIntent);
        }

    }

    /**
     * Builds an id-to-data-center lookup, skipping null entries. A later entry with the same id
     * replaces an earlier one.
     */
    private HashMap<Integer, InventoryDataCenter> getDataCentersHashMap(List<InventoryDataCenter> inventoryDataCenterList) {
        HashMap<Integer, InventoryDataCenter> dataCentersHashMap = new HashMap<>();
        for (InventoryDataCenter dc : inventoryDataCenterList) {
            InventoryDataCenter inventoryDataCenter;
            if ((inventoryDataCenter = dc) != null) {
                dataCentersHashMap.put(dc.getId(), dc);
            }
        }
        return dataCentersHashMap;
    }

    /**
     * Fetches the access token and, on success with a reseller id, stores it and loads remote
     * data. Errors, and any exception while parsing the id, are ignored, leaving resellerId
     * unchanged.
     */
    private void getAccessToken(String key) {
        atomRepository.getAccessToken(mApiUrls.getAuthAccessToken(), key, new Callback<AccessToken>() {
            @Override
            public void onSuccess(AccessToken responseObject) {
                if (responseObject.getResellerId() != null)
                    try {
                        // getSourceCountry runs before the reseller id is parsed, so it happens
                        // even if parsing later throws.
                        getSourceCountry();
                        resellerId = Integer.parseInt(responseObject.getResellerId());
                        ConnectionDetails.getConnectionDetails().setResellerId(resellerId);
                        AutomationLogs.INSTANCE.printResellerID(resellerId);
                        // The S3 data, remote config and policy JSON are loaded only when the
                        // reseller was not already validated on launch, avoiding a second load.
                        if (!isResellerValidatedOnLaunch) {
                            getLocalDataFromS3Url(resellerId);
                            getRemoteConfigFromS3(resellerId);
                            getPolicyJson(resellerId);
                        }

                    } catch (Exception exception) {
                    }
            }

            @Override
            public void onError(AtomException exception) {
            }


            @Override
            public void onNetworkError(AtomException exception) {
            }
        });
    }

    /**
     * Stores the policy in memory and writes it to policy.json only when both the response and
     * mContext are non-null; failures leave any earlier policy in place.
     */
    private void getPolicyJson(int resellerId) {
        if (atomVPNRepository != null) {
            atomVPNRepository.getPolicyJson(resellerId, new Callback<PolicyJsonResponse>() {
                @Override
                public void onSuccess(PolicyJsonResponse object) {
                    if (object != null&&mContext!=null) {
                        policyJson=object;
                        offlineInventoryProvider.savePolicyJsonToLocal(mContext, "policy.json", object);
                    }
                }
                @Override
                public void onError(AtomException exception) {
                    exception.getMessage();
                }

                @Override
                public void onNetworkError(AtomException exception) {
                    exception.getMessage();
                }
            });
        }
    }
}
