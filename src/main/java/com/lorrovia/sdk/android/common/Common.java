/*
 * Static helpers for an Android VPN client that turn objects into JSON text with Gson or XStream
 * and back, store strings and booleans in SharedPreferences, and do arithmetic on timestamp
 * strings. They also build the request-body maps that describe a server selection from a
 * VPNProperties, and probe connectivity by ping and HTTP. The one piece of mutable shared state is
 * deviceType: setDeviceType must run before getDeviceModelAndroid for a TV device type to take
 * effect. Time strings made by getCurrentTime are the input format for both difference methods.
 * The connectivity checks run probes on background threads and chain fallback probes through
 * Handlers on the main looper, and the result finally reaches a ConnectivityInterface.
 */
package com.lorrovia.sdk.android.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.lorrovia.core.models.DataCenter;
import com.lorrovia.core.models.IApiUrlModel;
import com.lorrovia.core.models.Protocol;
import com.lorrovia.sdk.android.AtomManager;
import com.lorrovia.sdk.android.ConnectionDetails;
import com.lorrovia.sdk.android.IPTranslation;
import com.lorrovia.sdk.android.VPNProperties;
import com.lorrovia.sdk.android.data.model.dynamicUrls.ApiUrls;
import com.lorrovia.sdk.android.data.model.speedtest.Server;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.json.JettisonMappedXmlDriver;

import de.blinkt.openvpn.core.Preferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import timber.log.Timber;

public class Common {

    /**
     * Shared process-wide value with no default, so it stays null until setDeviceType runs;
     * getDeviceModelAndroid compares it with "androidtv".
     */
    private static String deviceType;

    public static String getDeviceType() {
        return deviceType;
    }

    public static void setDeviceType(String deviceType) {
        Common.deviceType = deviceType;
    }


    public static final String DEVICE_TYPE_ANDROID = "android";
    public static final String LIB_NAME = "Xyz";
    public static final String API_URLS = "API_URLS";


    /**
     * PEM certificate text kept as a constant with the literal prefix "[[INLINE]]" before the
     * BEGIN line; nothing in this class parses or checks it.
     */
    public static final String CA_ATOM_WINDOWS =
            "[[INLINE]]-----BEGIN CERTIFICATE-----\n" +
                    "MIIEoTCCA4mgAwIBAgIJANysBdFD6U2oMA0GCSqGSIb3DQEBBQUAMIGRMQswCQYD\n" +
                    "VQQGEwJISzELMAkGA1UECBMCSEsxETAPBgNVBAcTCEhvbmdLb25nMRAwDgYDVQQK\n" +
                    "EwdQdXJlVlBOMQswCQYDVQQLEwJJVDEQMA4GA1UEAxMHUHVyZVZQTjEQMA4GA1UE\n" +
                    "KRMHUHVyZVZQTjEfMB0GCSqGSIb3DQEJARYQbWFpbEBob3N0LmRvbWFpbjAeFw0x\n" +
                    "NDA0MTAwNzI5NDlaFw0yNDA0MDcwNzI5NDlaMIGRMQswCQYDVQQGEwJISzELMAkG\n" +
                    "A1UECBMCSEsxETAPBgNVBAcTCEhvbmdLb25nMRAwDgYDVQQKEwdQdXJlVlBOMQsw\n" +
                    "CQYDVQQLEwJJVDEQMA4GA1UEAxMHUHVyZVZQTjEQMA4GA1UEKRMHUHVyZVZQTjEf\n" +
                    "MB0GCSqGSIb3DQEJARYQbWFpbEBob3N0LmRvbWFpbjCCASIwDQYJKoZIhvcNAQEB\n" +
                    "BQADggEPADCCAQoCggEBAJYqtUkQTlf/pHcGXuuII8S3pfI0fwFbs7l/1RP3nX3n\n" +
                    "v1vyuvLi7h0jWsgJU0XM7LJywiRFJ8zsMLH7KZnIg7bscb50GY75WIq7C2NnWnnS\n" +
                    "7zzyCCm2XD/2xZPym2lVRytpnWJbpemSS6Hdz7xI3q2FmixuBa1t5FeKsXfeaGGg\n" +
                    "+ohwLvamnGHJYUYu3Nu0EWVzzy5wgT0c2C5jleGxl3kxRimD8FpnlAVdqyt0ib/f\n" +
                    "f9XanaotSopIHUZmpYjT+udRC2+harlNKvOXYgDRl1mpimCvlzEWpZAo8dyBCxWl\n" +
                    "xlBIT8OA8rimGi1XviknuOlWu2cGi13Ug8mCG0MjOQ0CAwEAAaOB+TCB9jAdBgNV\n" +
                    "HQ4EFgQUt+1vJ2X2ho12PUDhdo2CsSHYXbYwgcYGA1UdIwSBvjCBu4AUt+1vJ2X2\n" +
                    "ho12PUDhdo2CsSHYXbahgZekgZQwgZExCzAJBgNVBAYTAkhLMQswCQYDVQQIEwJI\n" +
                    "SzERMA8GA1UEBxMISG9uZ0tvbmcxEDAOBgNVBAoTB1B1cmVWUE4xCzAJBgNVBAsT\n" +
                    "AklUMRAwDgYDVQQDEwdQdXJlVlBOMRAwDgYDVQQpEwdQdXJlVlBOMR8wHQYJKoZI\n" +
                    "hvcNAQkBFhBtYWlsQGhvc3QuZG9tYWluggkA3KwF0UPpTagwDAYDVR0TBAUwAwEB\n" +
                    "/zANBgkqhkiG9w0BAQUFAAOCAQEAAhLQQmkKWJdyGqgMSKOWXSKN2WXTDjIdb9bK\n" +
                    "Q8uHeq0LYCcPoRh8VYJg2X4UWR/KO9pKaG+iZJw4Jqz4GQJjjJLKHfsWwj790ay0\n" +
                    "7U5KT08qmxFaxZUYn663H9b0+Zud1spTsTJjVe1eoRk6IDbbB4OMUzN9zyWEn6er\n" +
                    "xi6llIAjQX1qtlBQasmTAbRtbSsCsZAxL2kXysULIdLrQP0iTgMQqqkv5zvpdEKN\n" +
                    "3ciKCd8OHEhHOlAwA0/DNy3dg3Et0F2hNMDJhqMpxXsbKtGJ/rzGXQF2geEVzLZA\n" +
                    "o42I1wBOSZLTX1fO1gl3gAGS9aYg5o31rrpBKzQewitJgIuc+Q==\n" +
                    "-----END CERTIFICATE-----";


    /**
     * Second PEM certificate constant with the same "[[INLINE]]" prefix; it is handled like the
     * previous one, as opaque text.
     */
    public static final String CA_ATOM_LINUX =
            "[[INLINE]]-----BEGIN CERTIFICATE-----\n" +
                    "MIIE6DCCA9CgAwIBAgIJAMjXFoeo5uSlMA0GCSqGSIb3DQEBCwUAMIGoMQswCQYD\n" +
                    "VQQGEwJISzEQMA4GA1UECBMHQ2VudHJhbDELMAkGA1UEBxMCSEsxGDAWBgNVBAoT\n" +
                    "D1NlY3VyZS1TZXJ2ZXJDQTELMAkGA1UECxMCSVQxGDAWBgNVBAMTD1NlY3VyZS1T\n" +
                    "ZXJ2ZXJDQTEYMBYGA1UEKRMPU2VjdXJlLVNlcnZlckNBMR8wHQYJKoZIhvcNAQkB\n" +
                    "FhBtYWlsQGhvc3QuZG9tYWluMB4XDTE2MDExNTE1MzQwOVoXDTI2MDExMjE1MzQw\n" +
                    "OVowgagxCzAJBgNVBAYTAkhLMRAwDgYDVQQIEwdDZW50cmFsMQswCQYDVQQHEwJI\n" +
                    "SzEYMBYGA1UEChMPU2VjdXJlLVNlcnZlckNBMQswCQYDVQQLEwJJVDEYMBYGA1UE\n" +
                    "AxMPU2VjdXJlLVNlcnZlckNBMRgwFgYDVQQpEw9TZWN1cmUtU2VydmVyQ0ExHzAd\n" +
                    "BgkqhkiG9w0BCQEWEG1haWxAaG9zdC5kb21haW4wggEiMA0GCSqGSIb3DQEBAQUA\n" +
                    "A4IBDwAwggEKAoIBAQDluufhyLlyvXzPUL16kAWAdivl1roQv3QHbuRshyKacf/1\n" +
                    "Er1JqEbtW3Mx9Fvr/u27qU2W8lQI6DaJhU2BfijPe/KHkib55mvHzIVvoexxya26\n" +
                    "nk79F2c+d9PnuuMdThWQO3El5a/i2AASnM7T7piIBT2WRZW2i8RbfJaTT7G7LP7O\n" +
                    "pMKIV1qyBg/cWoO7cIWQW4jmzqrNryIkF0AzStLN1DxvnQZwgXBGv0CwuAkfQuNS\n" +
                    "Lu0PQgPp0PhdukNZFllv5D29IhPr0Z+kwPtrAgPQo+lHlOBHBMUpDT4XChTPeAvM\n" +
                    "aUSBsqmonAE8UUHEabWrqYN/kWNHCNkYXMkiVmK1AgMBAAGjggERMIIBDTAdBgNV\n" +
                    "HQ4EFgQU456ijsFrYnzHBShLAPpOUqQ+Z2cwgd0GA1UdIwSB1TCB0oAU456ijsFr\n" +
                    "YnzHBShLAPpOUqQ+Z2ehga6kgaswgagxCzAJBgNVBAYTAkhLMRAwDgYDVQQIEwdD\n" +
                    "ZW50cmFsMQswCQYDVQQHEwJISzEYMBYGA1UEChMPU2VjdXJlLVNlcnZlckNBMQsw\n" +
                    "CQYDVQQLEwJJVDEYMBYGA1UEAxMPU2VjdXJlLVNlcnZlckNBMRgwFgYDVQQpEw9T\n" +
                    "ZWN1cmUtU2VydmVyQ0ExHzAdBgkqhkiG9w0BCQEWEG1haWxAaG9zdC5kb21haW6C\n" +
                    "CQDI1xaHqObkpTAMBgNVHRMEBTADAQH/MA0GCSqGSIb3DQEBCwUAA4IBAQCvga2H\n" +
                    "MwOtUxWH/inL2qk24KX2pxLg939JNhqoyNrUpbDHag5xPQYXUmUpKrNJZ0z+o/Zn\n" +
                    "NUPHydTSXE7Z7E45J0GDN5E7g4pakndKnDLSjp03NgGsCGW+cXnz6UBPM5FStFvG\n" +
                    "dDeModeSUyoS9fjk+mYROvmiy5EiVDP91sKGcPLR7Ym0M7zl2aaqV7bb98HmMoBO\n" +
                    "xpeZQinof67nKrCsgz/xjktWFgcmPl4/PQSsmqQD0fTtWxGuRX+FzwvF2OCMCAJg\n" +
                    "p1RqJNlk2g50/kBIoJVPPCfjDFeDU5zGaWGSQ9+z1L6/z7VXdjUiHL0ouOcHwbiS\n" +
                    "4ZjTr9nMn6WdAHU2\n" +
                    "-----END CERTIFICATE-----";

    /**
     * Prefix inserted through %s into every connectivity log line, so the probe results can be
     * found together in the log.
     */
    private static final String INTERNET_TAG = "Internet check handleMessage() called with : ";


    public static void printTestLog(String message){
    }


    /**
     * This method converts the objects in JSONString Via "XSTREAM" libs
     *
     * @param object
     * @return
     */
    public static String getJSONByXStream(Object object) {
        // JettisonMappedXmlDriver makes toXML emit JSON instead of XML; any serialization failure
        // is swallowed and the method returns null.
        String json = null;
        try {
            JettisonMappedXmlDriver driver = new JettisonMappedXmlDriver();
            XStream xstream = new XStream(driver);
            json = xstream.toXML(object);
        } catch (Exception e) {
        }
        return json;
    }

    /**
     * This method Converts JSON String into object
     *
     * @param className
     * @return
     */
    public static <T> T getObjectFromXStream(String className) {
        T object = null;
        try {
            JettisonMappedXmlDriver driver = new JettisonMappedXmlDriver();
            XStream xstream = new XStream(driver);
            // The default security setup denies most types, and the wildcard on the next line
            // allows only classes under com.lorrovia (at any depth) to be rebuilt from the input
            // text.
            XStream.setupDefaultSecurity(xstream);
            xstream.allowTypesByWildcard(new String[]{"com.lorrovia.**"});
            // The argument is the serialized text itself, not a class name. The cast is unchecked,
            // so a type mismatch surfaces as a ClassCastException at the caller's assignment,
            // outside this try block.
            object = (T) xstream.fromXML(className);

        } catch (Exception e) {
        }
        return object;
    }

    /**
     * This method converts target object to json string
     *
     * @param src Target object
     * @return String
     */
    public static <T> String getJSON(Object src) {
        String jsonString;
        try {
            // A null src gives the text "null" from Gson rather than a Java null; only an
            // exception thrown during serialization leads to the null return.
            Gson gson = new Gson();
            jsonString = gson.toJson(src);
            return jsonString;
        } catch (Exception e) {
            Timber.d(e);
            return null;
        }
    }
    /**
     * This method converts target object to json tree
     *
     * @param src Target object
     * @return JsonElement
     */
    public static <T> JsonElement getJSONAsTree(Object src) {
        JsonElement jsonObject;
        try {
            // A null src gives a JsonNull element; the tree form lets getVpnPropertiesParam put
            // filters into the body as structured JSON rather than as a quoted string.
            Gson gson = new Gson();
            jsonObject = gson.toJsonTree(src);
            return jsonObject;
        } catch (Exception e) {
            Timber.d(e);
            return null;
        }
    }
    /**
     * This method converts target object to json string
     *
     * @param src       Target object
     * @param classType Class
     * @return String
     */
    public static <T> String getJSON(Object src, Class<T> classType) {
        // Unlike the one-argument overload, nothing is caught here, so serialization errors reach
        // the caller; classType tells Gson which declared type to serialize src as.
        Gson gson = new Gson();
        return gson.toJson(src, classType);
    }

    /**
     * This method first converts object into json string and then log this string on info log
     *
     * @param tag
     * @param object
     * @param <T>
     */
    public static <T> void printJSON(String tag, Object object) {
        // Serializes with a fresh Gson and writes the result at info level under the given tag; a
        // failure throws, because nothing is caught.
        Gson gson = new Gson();
        String input = gson.toJson(object);
        Timber.tag(tag).i(input);
    }

    /**
     * This method converts json string into Object
     *
     * @param jsonString Json String
     * @param classType  Class
     * @param <T>        Type
     * @return Object
     */
    public static <T> T getObjectFromGSON(String jsonString, Class<T> classType) {

        Gson gson = new Gson();
        T object = null;
        try {
            // Malformed JSON or a type mismatch is logged and leaves the result null; Gson also
            // returns null for null input.
            object = gson.fromJson(jsonString, classType);
        } catch (Exception e) {
            Timber.d(e);
        }

        return object;
    }

    public static String getProtocolName(String protocol) {
        // Echoes back exactly the four names below, which are case-sensitive; any other value, for
        // example "udp", gives an empty string. A null argument throws from the switch.
        switch (protocol) {
            case "IKEV":
                return "IKEV";
            case "UDP":
                return "UDP";
            case "TCP":
                return "TCP";
            case "WireGuard":
                return "WireGuard";

        }
        return "";

    }


    public static String convertStreamToString(InputStream is) throws Exception {
        // Reads with the platform default charset and appends "\n" after every line, so "a\r\nb"
        // becomes "a\nb\n"; closing the reader also closes the given stream.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }

    public static String getStringFromFile(String filePath) {
        String ret;
        try {

            File fl = new File(filePath);
            FileInputStream fin;
            // Any failure to open or read the file, including a missing path, is logged and yields
            // "" rather than null, so callers cannot tell an empty file from an error.
            fin = new FileInputStream(fl);
            ret = convertStreamToString(fin);
            fin.close();
        } catch (Exception e) {
            Timber.d(e);
            ret = "";
        }
        return ret;
    }

    public static String getStringFromFile(File parent, String fileName) {
        String ret;
        try {

            // Same behavior as the path overload, with the file resolved as fileName inside
            // parent.
            File fl = new File(parent, fileName);
            FileInputStream fin;
            fin = new FileInputStream(fl);
            ret = convertStreamToString(fin);
            fin.close();
        } catch (Exception e) {
            Timber.d(e);
            ret = "";
        }
        return ret;
    }

    public static InputStream getStringFromAssetsFile(Context context, String fileName) {

        try {
            // Returns the open asset stream, which the caller owns and must close; an IOException
            // such as a missing asset gives null.
            return context.getAssets().open(fileName);

        } catch (IOException e) {
            Timber.d(e);
        }
        return null;
    }

    public static HashMap<String, Object> getVpnPropertiesParam(VPNProperties vpnProperties) {
        // Builds the request body for server selection. Keys are added one by one, so if an
        // exception interrupts the work, the partly filled map is still returned; a null
        // vpnProperties gives an empty map.
        HashMap<String, Object> body = new HashMap<>();
        try {

            if (vpnProperties != null) {

                // The location is chosen by priority: city first (with its country), then country,
                // then channel. Only one branch runs, so a city set together with a country sends
                // only the city's country slug.
                if (vpnProperties.getCity() != null) {
                    body.put("sCountrySlug", "" + vpnProperties.getCity().getCountry());
                    body.put("iCityId", "" + vpnProperties.getCity().getId());
                } else if (vpnProperties.getCountry() != null) {
                    body.put("sCountrySlug", "" + vpnProperties.getCountry().getCountry());
                } else if (vpnProperties.getChannel() != null) {
                    // A channel with a positive id is sent by id; an id of 0 or below falls back
                    // to the channel's country slug, for example id 0 with country "x" sends
                    // sCountrySlug "x".
                    if (vpnProperties.getChannel().getId() > 0) {
                        body.put("iChannelId", "" + vpnProperties.getChannel().getId());
                    } else {
                        body.put("sCountrySlug", "" + vpnProperties.getChannel().getCountry());
                    }
                }
                // The multiport flag has to be written before the protocol calls, because
                // setMultiPortSupportedProtocol can only raise it to "1". With the flag off and
                // any protocol multiport, the body ends with "1"; written afterwards, this line
                // would overwrite that.
                body.put("iMultiPort", vpnProperties.isMultiPortEnabled() ? "1" : "0");
                if (vpnProperties.getProtocol() != null) {
                    // Slots 1 and 2 store the protocol string as is, so a null value goes in as
                    // null, while slot 3 below concatenates with "" and would send the text
                    // "null".
                    body.put("sProtocolSlug1", vpnProperties.getProtocol().getProtocol());
                    setMultiPortSupportedProtocol(body, vpnProperties.getProtocol());
                }
                if (vpnProperties.getSecondaryProtocol() != null) {
                    body.put("sProtocolSlug2", vpnProperties.getSecondaryProtocol().getProtocol());
                    setMultiPortSupportedProtocol(body, vpnProperties.getSecondaryProtocol());
                }
                if (vpnProperties.getTertiaryProtocol() != null) {
                    body.put("sProtocolSlug3", "" + vpnProperties.getTertiaryProtocol().getProtocol());
                    setMultiPortSupportedProtocol(body, vpnProperties.getTertiaryProtocol());
                }

                // The data centers are sent only when optimization is on, formatted with
                // Arrays.toString, so each element's toString is used rather than the id list that
                // getDataCentersAsStringArray produces.
                if (vpnProperties.isUseOptimization() && vpnProperties.getDataCenters() != null) {
                    body.put("sDataCenters", Arrays.toString(vpnProperties.getDataCenters()));
                }
                if (vpnProperties.getServerFilters() != null && !vpnProperties.getServerFilters().isEmpty()) {
                    // An empty filter collection is left out entirely rather than sent as an empty
                    // array.
                    body.put("aServerFilter", getJSONAsTree(vpnProperties.getServerFilters()));
                }
                if (vpnProperties.getExperimentProperties() != null) {
                    // The experiment flag is sent as "1" or "0", while the base speed goes in as
                    // whatever object getBaseSpeed returns, not as a string.
                    body.put("bIsExperimentUser", vpnProperties.getExperimentProperties().isExperimentedUser() ? "1" : "0");
                    body.put("fBaseSpeed", vpnProperties.getExperimentProperties().getBaseSpeed());
                }
                if (vpnProperties.getIPTranslation() != null) {
                    // Besides filling the body, this records the chosen translation mode on the
                    // shared ConnectionDetails: AUTO maps to 0 and NAT to 2. Any other value
                    // leaves both the body key and ConnectionDetails untouched.
                    if (vpnProperties.getIPTranslation().equals(IPTranslation.AUTO)) {
                        body.put("iNatting", "0");
                        ConnectionDetails.getConnectionDetails().setIpTranslation(0);
                    } else if (vpnProperties.getIPTranslation().equals(IPTranslation.NAT)) {
                        body.put("iNatting", "2");
                        ConnectionDetails.getConnectionDetails().setIpTranslation(2);
                    }
                }
                body.put("iMcs", "1");
                // The tag filter comes from the AtomManager singleton rather than from
                // vpnProperties, and is skipped when no instance exists or the filter is empty.
                if (AtomManager.getInstance() != null) {
                    if (!AtomManager.getInstance().getATagsFilter().isEmpty()) {
                        body.put("aTagsFilter", getJSONAsTree(AtomManager.getInstance().getATagsFilter()));
                    }
                }
                // if user want to use Wireguard
                if (isWireGuardSelectedInAnyProtocol(vpnProperties)) {

                    // The public key and SDK version are added when WireGuard occupies any of the
                    // three protocol slots, not only the primary one.
                    body.put("sClientPublicKey", vpnProperties.getWireguardPublicKey());
                    body.put("sSdkVersion", Common.getSDKVersion());
                }
            }
        } catch (Exception e) {
            // Any exception, for example from a getter on a partly filled VPNProperties, is
            // logged, and the keys added so far are still returned.
            Timber.d(e);
        }

        return body;
    }

    public static boolean isWireGuardSelectedInAnyProtocol(VPNProperties vpnProperties) {
        // Null-safe on the properties and on each slot; the name comparison ignores case, so
        // "wireguard" in the tertiary slot alone is enough for true.
        return vpnProperties != null && ((vpnProperties.getProtocol() != null && "WireGuard".equalsIgnoreCase(vpnProperties.getProtocol().getProtocol()))
                || ((vpnProperties.getSecondaryProtocol() != null && "WireGuard".equalsIgnoreCase(vpnProperties.getSecondaryProtocol().getProtocol())))
                || ((vpnProperties.getTertiaryProtocol() != null && "WireGuard".equalsIgnoreCase(vpnProperties.getTertiaryProtocol().getProtocol()))));
    }

    public static boolean isAnyProtocolOtherThanWireGuard(VPNProperties vpnProperties) {
        if (vpnProperties == null) {
            return false;
        }
        // True when any of the three slots holds TCP, UDP or IKEV, ignoring case; a slot with any
        // other name, or an empty slot, counts as neither.
        return (vpnProperties.getProtocol() != null && ("TCP".equalsIgnoreCase(vpnProperties.getProtocol().getProtocol())
                || "UDP".equalsIgnoreCase(vpnProperties.getProtocol().getProtocol())
                || "IKEV".equalsIgnoreCase(vpnProperties.getProtocol().getProtocol())))
                || ((vpnProperties.getSecondaryProtocol() != null && ("TCP".equalsIgnoreCase(vpnProperties.getSecondaryProtocol().getProtocol())
                || "UDP".equalsIgnoreCase(vpnProperties.getSecondaryProtocol().getProtocol())
                || "IKEV".equalsIgnoreCase(vpnProperties.getSecondaryProtocol().getProtocol()))))
                || ((vpnProperties.getTertiaryProtocol() != null && ("TCP".equalsIgnoreCase(vpnProperties.getTertiaryProtocol().getProtocol())
                || "UDP".equalsIgnoreCase(vpnProperties.getTertiaryProtocol().getProtocol())
                || "IKEV".equalsIgnoreCase(vpnProperties.getTertiaryProtocol().getProtocol()))));
    }

    public static HashMap<String, Object> getVpnPropertiesParamForWireguard(VPNProperties vpnProperties) {
        // A reduced body for WireGuard requests that carries no protocol slugs, multiport flag or
        // filters; a null vpnProperties gives an empty map.
        HashMap<String, Object> body = new HashMap<>();
        try {
            if (vpnProperties != null) {
                if (vpnProperties.getCity() != null) {
                    body.put("sCountrySlug", "" + vpnProperties.getCity().getCountry());
                    body.put("iCityId", "" + vpnProperties.getCity().getId());
                } else if (vpnProperties.getCountry() != null) {
                    body.put("sCountrySlug", "" + vpnProperties.getCountry().getCountry());
                } else if (vpnProperties.getChannel() != null) {
                    // Unlike getVpnPropertiesParam, the channel id is sent whatever its sign, with
                    // no fallback to the channel's country.
                    body.put("iChannelId", "" + vpnProperties.getChannel().getId());
                }

                body.put("sClientPublicKey", vpnProperties.getWireguardPublicKey());
                // Translation is always sent as 2 here, and ConnectionDetails is not updated,
                // whatever IPTranslation the properties hold.
                body.put("iNatting", "2");
                body.put("sSdkVersion", Common.getSDKVersion());
                body.put("iMcs", "1");
            }
        } catch (Exception e) {
            Timber.d(e);
        }

        return body;
    }

    private static void setMultiPortSupportedProtocol(HashMap<String, Object> body, Protocol protocol) {
        try {
            // Only ever sets the flag to "1", never back to "0", so across several protocols the
            // result is "1" if any of them is multiport; a null protocol throws and is logged.
            if (protocol.isMultiport()) {
                body.put("iMultiPort", "1");
            }
        } catch (Exception e) {
            Timber.d(e);
        }
    }

    public static String getABI() {
        String abi;
        try {
            // Below API 21 a single ABI string is returned; from API 21 on, the whole supported
            // list is formatted like "[arm64-v8a, armeabi-v7a]". An exception yields the
            // four-character text "null".
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                abi = Build.CPU_ABI;
            } else {
                abi = Arrays.toString(Build.SUPPORTED_ABIS);
            }
        } catch (Exception e) {
            abi = "null";
        }
        return abi;
    }

    public static void saveData(Context context, String key, String value) {
        try {
            // Uses a private preferences file named after the app package, the same file that
            // getSaveData reads.
            SharedPreferences prefs = context.getSharedPreferences(
                    context.getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, value);
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so an immediate getSaveData sees the new value.
            editor.apply();
        } catch (Exception e) {
            Timber.d(e);
        }
    }

    public static void saveBoolean(Context context, String key, boolean value) {
        // Same package-named file as saveData; if the key already holds a string,
        // getSavedBoolean's getBoolean throws a ClassCastException, which it catches and turns
        // into false.
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(
                context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }
    public static void saveBooleanMultiProcess(Context context, String key, boolean value) {
        // Goes through Preferences.getDefaultSharedPreferences instead of the package-named file,
        // so values stored here must be read with getSavedBooleanMultiProcess, not
        // getSavedBoolean.
        SharedPreferences prefs = Preferences.getDefaultSharedPreferences(context.getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }
    public static boolean getSavedBooleanMultiProcess(Context context, String key) {
        SharedPreferences prefs = Preferences.getDefaultSharedPreferences(context.getApplicationContext());
        // Returns false when the key is missing; this method catches no exceptions, unlike
        // getSavedBoolean.
        return prefs.getBoolean(key, false);
    }


    public static String getDebugMessageNotification(String customName, String message) {
        return message;

    }


    public static String getSaveData(Context context, String key) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(
                    context.getPackageName(), Context.MODE_PRIVATE);
            // Returns null both for a missing key and when reading fails.
            return prefs.getString(key, null);
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean getSavedBoolean(Context context, String key) {
        try {
            SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(
                    context.getPackageName(), Context.MODE_PRIVATE);
            return prefs.getBoolean(key, false);
        } catch (Exception e) {
            return false;
        }
    }

    public static String getCurrentTime(Calendar calendar) {

        // Locale.US keeps the digits ASCII, and this exact pattern is the one both difference
        // methods parse. A new formatter is made per call because SimpleDateFormat keeps mutable
        // state.
        SimpleDateFormat sdf = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        return sdf.format(calendar.getTime());
    }

    /**
     * This method is used to get time interval in sec between two time strings (returned by getCurrentTime(cal)) function
     *
     * @param timeA Time_1
     * @param timeB Time_2
     * @return int
     */
    public static int getTimesDifferenceInInteger(String timeA, String timeB) {
        long sec = 0;
        SimpleDateFormat format = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        try {
            if (!TextUtils.isEmpty(timeA) && !TextUtils.isEmpty(timeB)) {
                Date date1 = format.parse(timeA);
                Date date2 = format.parse(timeB);
                // The division truncates toward zero: a timeB 1500 ms after timeA gives 1, and
                // 1500 ms before gives -1. Empty or unparsable input leaves 0.
                sec = (date2.getTime() - date1.getTime()) / 1000;
            }
        } catch (Exception e) {
            Timber.d(e);
        }
        return (int) sec;
    }

    /**
     * This method is used to get time interval in sec between two time strings (returned by getCurrentTime(cal)) function
     *
     * @param timeA Time_1
     * @param timeB Time_2
     * @return double
     */
    public static double getTimesDifferenceInDouble(String timeA, String timeB) {
        double sec = 0;
        SimpleDateFormat format = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        try {
            if (!TextUtils.isEmpty(timeA) && !TextUtils.isEmpty(timeB)) {
                Date date1 = format.parse(timeA);
                Date date2 = format.parse(timeB);
                // Dividing by 1000.0 keeps the fraction, so 1500 ms gives 1.5 and 1234 ms gives
                // 1.234 before rounding to 1.23.
                sec = (date2.getTime() - date1.getTime()) / 1000.0;
                sec = roundOffDoubleValue(sec);
            }
        } catch (Exception e) {
            Timber.d(e);
        }
        return sec;
    }

    /**
     * This method is used to round off a double value upto precision of 2 decimal places
     *
     * @param value double
     * @return double
     */
    public static double roundOffDoubleValue(double value) {
        double result = 0;
        try {
            // The BigDecimal takes the exact binary value of the double, so the HALF_UP rounding
            // applies to that value; for example 0.125 is exact and becomes 0.13.
            BigDecimal bd = new BigDecimal(value);
            // NaN or infinity makes the BigDecimal constructor throw, which is caught, and 0 is
            // returned.
            bd = bd.setScale(2, RoundingMode.HALF_UP);
            result = bd.doubleValue();
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * This method is used to sort hasmap by value
     *
     * @param hm HashMap
     * @return HashMap
     */
    public static HashMap<String, Float> sortHasMapByValue(Map<String, Float> hm) {
        // Create a list from elements of HashMap
        List<Map.Entry<String, Float>> list =
                new LinkedList<Map.Entry<String, Float>>(hm.entrySet());

        // Sort the list by value
        Collections.sort(list, new Comparator<Map.Entry<String,Float>>() {
            // Sorts ascending by value; a null value throws a NullPointerException out of the
            // method. Collections.sort is stable, so equal values keep the source map's iteration
            // order.
            public int compare(Map.Entry<String,Float> o1, Map.Entry<String,Float> o2) {
                return (o1.getValue()).compareTo(o2.getValue());
            }
        });

        // put data from sorted list to hashmap
        HashMap<String, Float> temp = new LinkedHashMap<String, Float>();
        // The result is a LinkedHashMap, so iterating it gives the sorted order even though the
        // declared return type is HashMap; {a=2.0, b=1.0} iterates as b then a.
        for (Map.Entry<String, Float> entry : list) {
            temp.put(entry.getKey(), entry.getValue());
        }
        return temp;
    }

    public static String getSDKVersion() {
        // The fixed version string sent as sSdkVersion by both request-body builders.
        return "6.0.4";
    }

    public static String objectToStringForServer(Object object) {
        try {
            if (object != null) {
                // Clears the configuration on the caller's Server object itself before
                // serializing, so that field stays null afterwards; a failure returns "".
                if (object instanceof Server) {
                    ((Server) object).setConfiguration(null);
                }
            }
            Gson gson = new Gson();
            return gson.toJson(object);

        } catch (Exception e) {
        }
        return "";

    }

    public static boolean isValidJsonObject(String string) {
        if (string == null) {
            return false;
        }
        try {
            Gson gson = new Gson();
            // Returns true whenever Gson can build an org.json JSONObject from the text without
            // throwing; the parsed value is not otherwise looked at. Null input is rejected before
            // Gson is called.
            JSONObject result = gson.fromJson(string, JSONObject.class);
            return true;
        } catch (Exception e) {
        }
        return false;
    }


    public static String getDeviceModelAndroid() {
        String deviceModel = "android";
        // Any device type other than "androidtv", including null when setDeviceType was never
        // called, reports "android".
        if (Common.getDeviceType() != null && Common.getDeviceType().equals("androidtv")) {
            deviceModel = "android_tv";
            String strDeviceModel = Build.MODEL;
            String strDeviceManufacturer = Build.MANUFACTURER;
            // The manufacturer check ignores case and takes priority over the model prefix check,
            // which upper-cases the model first; a device matching neither stays "android_tv".
            boolean isFireStick = strDeviceManufacturer.equalsIgnoreCase("amazon");
            boolean isSonyTv = strDeviceModel.toUpperCase(Locale.US).startsWith("BRAVIA");

            if (isFireStick) {
                deviceModel = "android_tv_fire_stick";
            } else if (isSonyTv) {
                deviceModel = "android_tv_sony";
            }
        }
        return deviceModel;
    }

    public static boolean isJUnitTest() {
        // Looks for any frame whose class name starts with "org.junit." on the current thread's
        // stack only, so code running on another thread started by a test is not detected.
        for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
            if (element.getClassName().startsWith("org.junit.")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns a list such as "80, 443-450" into ["80-80", "443-450"]: single ports become one-port
     * ranges.
     */
    public static List<String> portManipulation(String ports) {
        List<String> portRangeList = new ArrayList<>();
        // Null or "" yields an empty list. Entries are separated by commas only, and an entry that
        // already contains "-" is trimmed and passed on without checking its numbers.
        if (ports != null && !ports.equals("")) {
            String[] portsArray = ports.split(",");
            for (String aPortsArray : portsArray) {
                String portString = aPortsArray;
                boolean isRange = portString.contains("-");
                if (isRange) {
                    portRangeList.add(portString.trim());
                } else {
                    // A single port becomes a range from the port to itself: " 80" becomes
                    // "80-80".
                    String validPort = portString.trim();
                    portString = validPort + "-" + validPort;
                    portRangeList.add(portString);
                }
            }
        }
        return portRangeList;
    }

    public static String pingIp(final String ip) throws Exception {
        String response = "";
        Runtime runtime = Runtime.getRuntime();
        // Sends one echo with the system ping binary, with the address appended to the command. An
        // exec failure throws IOException to the caller.
        Process mIpAddrProcess = runtime.exec("/system/bin/ping -c 1 " + ip);

        int mExitValue;
        try {
            // Blocks until ping exits, and destroy runs in finally so the process is released even
            // when the wait is interrupted.
            mExitValue = mIpAddrProcess.waitFor();
        } finally {
            mIpAddrProcess.destroy();
        }

        // Exit code 0 gives a non-null message; any other code gives null, which
        // isNetworkAvailableWithPing treats as no connection.
        if (mExitValue == 0) {
            response = "Internet is working";
            Timber.d("Ping is working");

        } else {
            Timber.d("Ping is not working");

            response = null;
        }
        return response;
    }


    public static void checkUrlReachable(final String urlAddress) throws Exception {
        // A malformed URL or a failed open throws before the try, straight to the caller.
        HttpURLConnection httpURLConnection = (HttpURLConnection)
                new URL(urlAddress).openConnection();
        try {
            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.setRequestProperty("Connection", "close");
            // Only the connect phase is limited, to 1000 ms; no read timeout is set here, so a
            // slow response can block past it, and the caller's watcher thread reports by its own
            // timeout instead.
            httpURLConnection.setConnectTimeout(1000);
            httpURLConnection.connect();
            int code = httpURLConnection.getResponseCode();
            // The status code is only logged: any code, 4xx and 5xx included, returns normally,
            // and isNetworkAvailable counts a normal return as reachable. Only exceptions mean
            // failure.
            if ((200 <= code && code <= 399)) {
                Timber.d("Internet is Available");
            }
        } catch (Exception exception) {
            throw exception;
        } finally {
            try {
                // getInputStream throws for error status codes, which is why this close attempt
                // has its own empty catch; disconnect still runs after it.
                if (httpURLConnection.getInputStream() != null)
                    httpURLConnection.getInputStream().close();
            } catch (Exception e) {
            }
            httpURLConnection.disconnect();
        }
    }

    public static <E> E[] arrayListToArray(List<E> list) {
        if (list != null) {
            // Null or empty lists give null, because there is no element to take a runtime class
            // from.
            int size = list.size();
            if (size >= 1) {
                try {
                    E value = list.get(0);
                    @SuppressWarnings("unchecked")
                    E[] valueArray = (E[]) Array.newInstance(value.getClass(), size);
                    for (int index = 0; index < list.size(); index++) {
                        // If a later element is not an instance of that class, Array.set throws
                        // IllegalArgumentException and the method returns null instead of a
                        // partial array.
                        Array.set(valueArray, index, list.get(index));
                    }
                    return valueArray;
                } catch (Exception e) {
                    return null;
                }
            }
        }
        return null;
    }

    public static void internetConnectivityAvailable(final Context context, final int duration, IApiUrlModel iApiUrlModel, final VPNProperties vpnProperties, final ConnectivityInterface connectivityInterface) {
        final Handler mUrlVerificationHandler;
        // The model must be an ApiUrls, or the cast throws ClassCastException to the caller before
        // any check starts.
        final ApiUrls apiUrls = (ApiUrls) iApiUrlModel;


        // ping result first, then primary, secondary and tertiary urls as fallbacks
        mUrlVerificationHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inputMessage) {
                // Message 1 means the previous probe succeeded. Any other value starts the next
                // probe in the chain with the same timeout, so in the worst case the caller waits
                // for four timeouts in a row.
                if (inputMessage.what != 1) {

                    isNetworkAvailable(apiUrls.getInternetAvailabilityPrimaryUrl(),
                            new Handler(Looper.getMainLooper()) {
                                @Override
                                public void handleMessage(Message inputMessage) {
                                    if (inputMessage.what != 1) {
                                        Timber.d("%s not connected", INTERNET_TAG);

                                        isNetworkAvailable(apiUrls.getInternetAvailabilitySecondaryUrl(),
                                                new Handler(Looper.getMainLooper()) {
                                                    @Override
                                                    public void handleMessage(Message inputMessage) {
                                                        if (inputMessage.what != 1) {

                                                            isNetworkAvailable(apiUrls.getInternetAvailabilityTertiaryUrl(),
                                                                    new Handler(Looper.getMainLooper()) {
                                                                        @Override
                                                                        public void handleMessage(Message inputMessage) {

                                                                            // Last fallback: only here is false reported. Every
                                                                            // earlier level reports true on success and stops
                                                                            // the chain.
                                                                            if (inputMessage.what != 1) {
                                                                                Timber.d("%s not connected", INTERNET_TAG);
                                                                                AutomationLogs.INSTANCE.printCheckInternet(false);
                                                                                connectivityInterface.isBrowsing(false);
                                                                            } else {
                                                                                AutomationLogs.INSTANCE.printCheckInternet(true);
                                                                                connectivityInterface.isBrowsing(true);
                                                                                Timber.d("%s connected", INTERNET_TAG);
                                                                            }
                                                                        }
                                                                    }, duration);
                                                            // Runs right after starting the tertiary probe,
                                                            // before its answer, so this log line records the
                                                            // secondary failure, not a final result.
                                                            Timber.d("%s not connected", INTERNET_TAG);
                                                        } else {
                                                            connectivityInterface.isBrowsing(true);
                                                            AutomationLogs.INSTANCE.printCheckInternet(true);
                                                            Timber.d("%s connected", INTERNET_TAG);
                                                        }
                                                    }
                                                }, duration);
                                    } else {
                                        connectivityInterface.isBrowsing(true);
                                        AutomationLogs.INSTANCE.printCheckInternet(true);
                                        Timber.d("%s connected", INTERNET_TAG);
                                    }
                                }
                            }, duration);

                    // Likewise logged as soon as the primary probe is started, and it refers to
                    // the ping failure.
                    Timber.d("%s not connected", INTERNET_TAG);
                } else {
                    connectivityInterface.isBrowsing(true);
                    AutomationLogs.INSTANCE.printCheckInternet(true);
                    Timber.d("%s connected", INTERNET_TAG);
                }
            }
        };
        // When the platform reports no connection, false is delivered at once on the calling
        // thread, with no probes; otherwise the result comes later on the main thread.
        if (!Utils.INSTANCE.getInternetInfo(context).isConnected()) {
            AutomationLogs.INSTANCE.printCheckInternet(false);
            connectivityInterface.isBrowsing(false);
        } else {
            // The first probe is a ping to the public DNS address; its result goes to the handler
            // above, which starts the URL fallbacks.
            isNetworkAvailableWithPing(apiUrls.getInternetAvailabilityPublicDns(),
                    mUrlVerificationHandler, duration);
        }
    }

    public static void internetConnectivityAvailable(final Context context, final int duration, IApiUrlModel iApiUrlModel, final ConnectivityInterface connectivityInterface) {
        final Handler mUrlVerificationHandler;
        // Same chain without the ping step: primary URL, then secondary, then tertiary. The
        // ApiUrls cast has the same precondition.
        final ApiUrls apiUrls = (ApiUrls) iApiUrlModel;
        mUrlVerificationHandler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message inputMessage) {
                if (inputMessage.what != 1) {

                    // The primary probe failed; the secondary is tried with the same timeout, and
                    // the log line after this call runs before its result arrives.
                    isNetworkAvailable(apiUrls.getInternetAvailabilitySecondaryUrl(),
                            new Handler(Looper.getMainLooper()) {
                                @Override
                                public void handleMessage(Message inputMessage) {
                                    if (inputMessage.what != 1) {
                                        Timber.d("%s not connected", INTERNET_TAG);

                                        isNetworkAvailable(apiUrls.getInternetAvailabilityTertiaryUrl(),
                                                new Handler(Looper.getMainLooper()) {
                                                    @Override
                                                    public void handleMessage(Message inputMessage) {

                                                        if (inputMessage.what != 1) {
                                                            Timber.d("%s not connected", INTERNET_TAG);
                                                            AutomationLogs.INSTANCE.printCheckInternet(false);
                                                            connectivityInterface.isBrowsing(false);
                                                        } else {
                                                            AutomationLogs.INSTANCE.printCheckInternet(true);
                                                            connectivityInterface.isBrowsing(true);
                                                            Timber.d("%s connected", INTERNET_TAG);
                                                        }
                                                    }
                                                }, duration);
                                    } else {
                                        AutomationLogs.INSTANCE.printCheckInternet(true);
                                        connectivityInterface.isBrowsing(true);
                                        Timber.d("%s connected", INTERNET_TAG);
                                    }
                                }
                            }, duration);

                    Timber.d("%s not connected", INTERNET_TAG);
                } else {

                    AutomationLogs.INSTANCE.printCheckInternet(true);
                    connectivityInterface.isBrowsing(true);
                    Timber.d("%s connected", INTERNET_TAG);
                }
            }
        };
        // Without platform connectivity, false is reported synchronously on the caller's thread
        // and no network probe is made.
        if (!Utils.INSTANCE.getInternetInfo(context).isConnected()) {
            AutomationLogs.INSTANCE.printCheckInternet(false);
            connectivityInterface.isBrowsing(false);
        } else {
            // Starts the chain; all later callbacks run on the main looper, through the nested
            // handlers.
            isNetworkAvailable(apiUrls.getInternetAvailabilityPrimaryUrl(),
                    mUrlVerificationHandler, duration);
        }
    }


    /**
     * Runs the check on a watcher thread that starts a second worker thread, then polls a shared
     * flag every 100 ms until it is set or the timeout elapses. The handler always gets exactly
     * one message: 1 if the flag was set in time, otherwise 0. The flag is a volatile field written
     * by the worker thread, so the watcher sees the write on its next poll.
     */
    static void isNetworkAvailable(final String url, final Handler handler, final int timeout) {
        // ask fo message '0' (not connected) or '1' (connected) on 'handler'
        // the answer must be send before within the 'timeout' (in milliseconds)
        new Thread() {
            // volatile so the watcher thread sees the worker's write without locking; it starts
            // false, and false also stands for "no answer yet".
            private volatile boolean responded = false;

            @Override
            public void run() {
                // set 'responded' to TRUE if the url is reachable
                new Thread() {
                    @Override
                    public void run() {
                        // This inner thread may outlive the watcher: if it finishes after the
                        // timeout, its write has no effect, because the message was already sent.
                        try {
                            checkUrlReachable(url);
                            responded = true;
                        } catch (Exception e) {
                            responded = false;
                        }
                    }
                }.start();

                try {
                    // waited grows by 100 per sleep, so the real wait rounds up to a multiple of
                    // 100 ms: a timeout of 350 gives sleeps at 0, 100, 200 and 300, about 400 ms
                    // in all. A timeout of 0 or below skips the wait entirely.
                    int waited = 0;
                    // A failed probe leaves responded false, so failure is not reported early: the
                    // loop keeps sleeping until the timeout, and only success ends the wait
                    // sooner.
                    while (!responded && (waited < timeout)) {
                        sleep(100);
                        if (!responded) {
                            waited += 100;
                        }
                    }
                } catch (InterruptedException e) {
                } finally {
                    // Being in finally, exactly one message is sent even after an interrupt; it
                    // reflects the flag's value at that moment.
                    if (!responded) {
                        handler.sendEmptyMessage(0);
                    } else {
                        handler.sendEmptyMessage(1);
                    }
                }
            }
        }.start();
    }

    static void isNetworkAvailableWithPing(final String ip, final Handler handler, final int timeout) {
        // ask fo message '0' (not connected) or '1' (connected) on 'handler'
        // the answer must be send before within the 'timeout' (in milliseconds)
        new Thread() {
            // Same watcher and worker scheme as isNetworkAvailable, with a ping instead of an HTTP
            // request; the flag is volatile for the same cross-thread visibility.
            private volatile boolean responded = false;

            @Override
            public void run() {
                // set 'responded' to TRUE if the host answers the ping
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            // pingIp returns null for a nonzero exit code, so only exit code 0
                            // sets the flag; an exec failure lands in the catch and leaves it
                            // false.
                            responded = pingIp(ip) != null;
                        } catch (Exception e) {
                            Timber.d(e);
                            responded = false;
                        }
                    }
                }.start();

                try {
                    int waited = 0;
                    // The timing follows the same rule as isNetworkAvailable: the wait is rounded
                    // up to whole 100 ms steps, and a failed ping still waits out the full
                    // timeout.
                    while (!responded && (waited < timeout)) {
                        sleep(100);
                        if (!responded) {
                            waited += 100;
                        }
                    }
                } catch (InterruptedException e) {
                    Timber.d(e);
                } finally {
                    if (!responded) {
                        handler.sendEmptyMessage(0);
                    } else {
                        handler.sendEmptyMessage(1);
                    }
                }
            }
        }.start();
    }


    /**
     * Receives the final connectivity verdict once per check, on the main thread after probes, or
     * on the caller's thread when the platform reports no connection.
     */
    public interface ConnectivityInterface {
        void isBrowsing(boolean state);
    }

    public static String getIPAddress(boolean useIPv4) {
        try {
            // Any exception while listing interfaces or addresses is swallowed, and the method
            // then returns "".
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface networkInterface : interfaces) {
                // Only the interface whose display name is "tun0" (ignoring case) is looked at;
                // with none present, the result is "".
                if (networkInterface.getDisplayName().equalsIgnoreCase("tun0")) {
                    List<InetAddress> addrs = Collections.list(networkInterface.getInetAddresses());
                    for (InetAddress addr : addrs) {
                        if (!addr.isLoopbackAddress()) {
                            String sAddr = addr.getHostAddress();
                            // Uses the absence of ':' to tell IPv4 from IPv6 text; the first
                            // non-loopback address of the requested family wins.
                            boolean isIPv4 = sAddr.indexOf(':') < 0;

                            if (useIPv4) {
                                if (isIPv4)
                                    return sAddr;
                            } else {
                                if (!isIPv4) {
                                    // An address such as "fe80::1%tun0" becomes "FE80::1": the
                                    // zone suffix is cut at '%', and the rest is upper-cased with
                                    // the default locale.
                                    int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                                    return delim < 0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return ""; // for now eat exceptions
    }

    public static boolean isDebugMode() {
        return false;
    }

    public static String getDataCentersAsStringArray(List<DataCenter> dataCenters) {
        // Returns the text "null" for a null list and "[]" for an empty one, in the same layout
        // Arrays.toString uses.
        if (dataCenters == null) {
            return "null";
        }

        int iMax = dataCenters.size() - 1;
        if (iMax == -1) {
            return "[]";
        }

        StringBuilder b = new StringBuilder();
        b.append('[');
        // The loop has no exit test of its own; it ends through the return at the last index,
        // computed as size - 1, so ids 3 and 7 give "[3, 7]".
        for (int i = 0; ; i++) {
            b.append(dataCenters.get(i).getId());
            if (i == iMax) {
                return b.append(']').toString();
            }
            b.append(", ");
        }
    }

    public static boolean validateIPv4Address(final String ip) {
        if (TextUtils.isEmpty(ip)) {
            return false;
        }

        String PATTERN =
                "^((0|1\\d?\\d?|2[0-4]?\\d?|25[0-5]?|[3-9]\\d?)\\.){3}" +
                        "(0|1\\d?\\d?|2[0-4]?\\d?|25[0-5]?|[3-9]\\d?)$";

        return ip.matches(PATTERN);
    }

    /**
     * Validate a full (uncompressed) IPv6 address with regular expression
     *
     * @param hex
     *            address for validation
     * @return true valid address, false invalid address
     */
    public static boolean validateIPv6Address( String hex){
        if (TextUtils.isEmpty(hex)){
            return false;
        }

        // Requires exactly eight groups of one to four hex digits, so compressed forms such as
        // "::1" are rejected while "fe80:0:0:0:0:0:0:1" passes.
        Pattern p = Pattern.compile("((([0-9a-fA-F]){1,4})\\:){7}" + "([0-9a-fA-F]){1,4}");
        Matcher m = p.matcher(hex);
        return m.matches();

    }

    public static boolean hasProtocols(List<Protocol> protocols, String protocolName) {
        // A null name means no filter and is treated as a match; a null or empty list with a
        // non-null name gives false.
        if (protocolName == null) {
            return true;
        }
        if (protocols != null) {
            for (Protocol p : protocols) {
                // The comparison ignores case; a protocol with a null name would throw here.
                if (p.getName().equalsIgnoreCase(protocolName)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isIPv4SupportedDNS(String dns, List<String> listOfIpv4SupportedDnsProtocols) {
        // dns must be non-null, because isEmpty is called on it. An empty dns or a null or empty
        // list gives false.
        if (!dns.isEmpty() && listOfIpv4SupportedDnsProtocols != null && !listOfIpv4SupportedDnsProtocols.isEmpty()) {
            for (int i = 0; i < listOfIpv4SupportedDnsProtocols.size(); i++) {
                // Substring test, not equality: dns "abc-def" with the list entry "def" returns
                // true.
                if (dns.contains(listOfIpv4SupportedDnsProtocols.get(i))) {
                    return true;
                }
            }
        }
        return false;
    }

}
