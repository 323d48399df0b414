/*
 * Resolves a host name to a textual IP address off the main thread and hands the result to a
 * callback. doInBackground calls getIpAddress, and onPostExecute, which AsyncTask runs on the main
 * thread, passes the string to GetIPTaskInterface.onSuccess. An empty string is the only failure
 * signal. It covers an empty host, a lookup error, and an address filtered out in IPv4-only mode.
 */
package com.lorrovia.sdk.android;

import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.annotation.VisibleForTesting;

import java.net.Inet4Address;
import java.net.InetAddress;

public class GetIPTaskAsyncTask extends AsyncTask<String, String, String> {

    private String host;
    private GetIPTaskInterface getIPTaskInterface;
    boolean isIPv4OnlySupportedDNS = false;

    public GetIPTaskAsyncTask(String host, boolean isIPv4OnlySupportedDNS, GetIPTaskInterface getIPTaskInterface) {
        this.host = host;
        this.isIPv4OnlySupportedDNS = isIPv4OnlySupportedDNS;
        this.getIPTaskInterface = getIPTaskInterface;
    }

    /**
     * With the IPv4-only flag set, a loopback or non-IPv4 result gives ""; any exception from
     * getByName is swallowed and also leaves "".
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    public static String getIpAddress(String host, boolean isIPv4OnlySupportedDNS) {
        String ip = "";
        if (isIPv4OnlySupportedDNS) {
            try {
                InetAddress inetAddress = InetAddress.getByName(host);
                if (inetAddress.isLoopbackAddress()) {
                    return ip;
                } else if (!(inetAddress instanceof Inet4Address)) { // filter IPV6 address here
                    return ip;
                }
                ip = inetAddress.getHostAddress();
            } catch (Exception ex) {

            }
        } else {
            try {
                InetAddress inetAddress = InetAddress.getByName(host);
                ip = inetAddress.getHostAddress();
            } catch (Exception e) {

            }
        }
        return ip;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... strings) {
        // Guards against null and empty hosts, because InetAddress.getByName(null) would resolve
        // to the loopback address instead of failing.
        if (!TextUtils.isEmpty(host)) {
            return getIpAddress(host, isIPv4OnlySupportedDNS);
        } else {
            return "";
        }
    }

    @Override
    protected void onPostExecute(final String ip) {
        getIPTaskInterface.onSuccess(ip);
    }

    public interface GetIPTaskInterface {
        void onSuccess(String ip);
    }
}
