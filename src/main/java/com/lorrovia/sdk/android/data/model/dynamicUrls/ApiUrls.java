package com.lorrovia.sdk.android.data.model.dynamicUrls;

import android.app.Application;
import android.content.Context;

import com.lorrovia.core.models.IApiUrlModel;
import com.lorrovia.sdk.android.common.AtomNetworkConfig;
import com.lorrovia.sdk.android.common.Common;

/**
 * The API's addresses, as listed in api_urls.json (its keys are the field names). A path is
 * appended to the base URL as it is: the base URL has no trailing slash and each path starts with
 * one. The last list received is kept for the next start; until one has arrived the defaults
 * below apply, and a key missing from the list keeps its default.
 */
public class ApiUrls implements IApiUrlModel {

    private static final String KEY_API_URLS = "key_api_urls";

    private static ApiUrls instance;

    private String baseUrl = "https://sdkapi.example";
    /**
     * Host tried when the base URL's host fails; empty for none.
     */
    private String secondary_base_url = "";
    private String authAccessToken = "/auth/accessToken";
    private String inventory_getCountries = "/inventory/getCountries";
    private String inventory_getCities = "/inventory/getCities";
    private String inventory_getChannels = "/inventory/getChannels";
    private String inventory_getAllDatacenters = "/inventory/getAllDatacenters";
    private String inventory_getProtocols = "/inventory/getProtocols";
    private String inventory_getConfiguration = "/inventory/getConfiguration";
    private String inventory_getAcknowledgementServer = "/inventory/getAcknowledgementServer";
    private String inventory_getSmartConnect = "/inventory/getSmartConnect";
    private String inventory_getResellerMixpanelEvent = "/inventory/getResellerMixpanelEvent";
    private String inventory_getProtocolHostConfiguration = "/inventory/getProtocolHostConfiguration";
    private String inventoryValidateDedicatedIp = "/inventory/validateDedicatedIp";
    private String ipmanagement_ip2location = "/ipmanagement/ip2location";
    private String ipmanagement_getIPlocation = "/ipmanagement/getIPlocation";
    private String vam_generate = "/vam/generate";
    private String ca_getLastConnectionDetails = "/ca/getLastConnectionDetails";
    private String speedtest_getServers = "/speedtest/getServers";
    private String delete_speedtest_wireguard_configuration = "/speedtest/deleteWireguardConfiguration";
    /**
     * Analytics token, encrypted with the SDK's key; none by default.
     */
    private String telemetry_key = "";
    private String internetAvailabilityPrimaryUrl = "https://connectivitycheck.gstatic.com/generate_204";
    private String internetAvailabilitySecondaryUrl = "https://www.google.com";
    private String internetAvailabilityTertiaryUrl = "https://www.cloudflare.com";
    private String internetAvailabilityPublicDns = "8.8.8.8";

    /**
     * The list in use: the last one set, else the one kept from an earlier start, else the
     * defaults. Never null; without a context the kept list cannot be read, and the defaults are
     * returned.
     */
    public static synchronized ApiUrls getInstance(Context context) {
        if (instance == null) {
            if (context == null) {
                return new ApiUrls();
            }
            String json = Common.getSaveData(context, KEY_API_URLS);
            ApiUrls saved = json != null ? Common.getObjectFromGSON(json, ApiUrls.class) : null;
            instance = saved != null ? saved : new ApiUrls();
        }
        return instance;
    }

    /**
     * Puts the list in use and keeps it for the next start.
     */
    public static synchronized void setInstance(Application application, ApiUrls apiUrls) {
        instance = apiUrls;
        Common.saveData(application, KEY_API_URLS, Common.getJSON(apiUrls));
    }

    public String getBaseUrl() {
        return AtomNetworkConfig.serverUrl(baseUrl);
    }

    public String getSecondary_base_url() {
        return secondary_base_url;
    }

    public String getAuthAccessToken() {
        return authAccessToken;
    }

    public String getInventory_getCountries() {
        return inventory_getCountries;
    }

    public String getInventory_getCities() {
        return inventory_getCities;
    }

    public String getInventory_getChannels() {
        return inventory_getChannels;
    }

    public String getInventory_getAllDatacenters() {
        return inventory_getAllDatacenters;
    }

    public String getInventory_getProtocols() {
        return inventory_getProtocols;
    }

    public String getInventory_getConfiguration() {
        return inventory_getConfiguration;
    }

    public String getInventory_getAcknowledgementServer() {
        return inventory_getAcknowledgementServer;
    }

    public String getInventory_getSmartConnect() {
        return inventory_getSmartConnect;
    }

    public String getInventory_getResellerMixpanelEvent() {
        return inventory_getResellerMixpanelEvent;
    }

    public String getInventory_getProtocolHostConfiguration() {
        return inventory_getProtocolHostConfiguration;
    }

    public String getInventoryValidateDedicatedIp() {
        return inventoryValidateDedicatedIp;
    }

    public String getIpmanagement_ip2location() {
        return ipmanagement_ip2location;
    }

    public String getIpmanagement_getIPlocation() {
        return ipmanagement_getIPlocation;
    }

    public String getVam_generate() {
        return vam_generate;
    }

    public String getCa_getLastConnectionDetails() {
        return ca_getLastConnectionDetails;
    }

    public String getSpeedtest_getServers() {
        return speedtest_getServers;
    }

    public String getDelete_speedtest_wireguard_configuration() {
        return delete_speedtest_wireguard_configuration;
    }

    public String getTelemetry_key() {
        return telemetry_key;
    }

    public String getInternetAvailabilityPrimaryUrl() {
        return internetAvailabilityPrimaryUrl;
    }

    public String getInternetAvailabilitySecondaryUrl() {
        return internetAvailabilitySecondaryUrl;
    }

    public String getInternetAvailabilityTertiaryUrl() {
        return internetAvailabilityTertiaryUrl;
    }

    public String getInternetAvailabilityPublicDns() {
        return internetAvailabilityPublicDns;
    }
}
