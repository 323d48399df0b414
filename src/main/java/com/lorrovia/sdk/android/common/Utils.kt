/*
 * Gathers stateless helpers for the SDK: detecting connectivity, turning objects into JSON and
 * back with Gson, reading API hosts from ApiUrls, finding the current process name, zeroing the
 * last group of an IP address and reading the airplane-mode setting. getInternetInfo is the public
 * entry for connectivity and picks one of two private readers by Android version; both return the
 * same NetworkData shape. No field holds state, so any helper can be called in any order.
 */
package com.lorrovia.sdk.android.common

import android.annotation.TargetApi
import android.app.ActivityManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Process
import android.provider.Settings
import androidx.annotation.RequiresApi
import com.lorrovia.sdk.android.data.model.NetworkData
import com.lorrovia.sdk.android.data.model.NetworkType
import com.lorrovia.sdk.android.data.model.dynamicUrls.ApiUrls
import com.lorrovia.sdk.android.shield.states.AtomShieldFeature
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonEncodingException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal object Utils {

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    private fun isConnectedOnPreMDevices(context: Context): NetworkData {
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).let { connectionManager ->
            connectionManager.activeNetworkInfo.let { networkInfo ->
                val isInternet = networkInfo != null && networkInfo.isConnectedOrConnecting
                val networkList: ArrayList<NetworkType> = arrayListOf()
                // activeNetworkInfo describes a single network with a single type, so this list
                // holds at most one entry; a null networkInfo gives isInternet false and an empty
                // list. isInternet also counts a network that is still connecting.
                if (networkInfo != null && networkInfo.type == ConnectivityManager.TYPE_WIFI) {
                    networkList.add(NetworkType.WIFI)
                }
                if (networkInfo != null && networkInfo.type == ConnectivityManager.TYPE_MOBILE) {
                    networkList.add(NetworkType.CELLULAR)
                }
                if (networkInfo != null && networkInfo.type == ConnectivityManager.TYPE_VPN) {
                    networkList.add(NetworkType.VPN)
                }
                return NetworkData(isInternet, networkList)
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.M)
    private fun isConnectedOnPostMDevices(context: Context): NetworkData {
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).let {connectionManager ->
            val activeNetwork: Network? = connectionManager.activeNetwork
            connectionManager.getNetworkCapabilities(activeNetwork).let { networkCapabilities ->
                val isInternet = (networkCapabilities != null) && (networkCapabilities.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_INTERNET) && networkCapabilities.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_VALIDATED))
                // Unlike the older path, isInternet here needs both INTERNET and VALIDATED, so a
                // connected network that has not been validated reports false. The transport
                // checks are independent, so the list can hold several entries when the network
                // reports several transports.
                val networkList: ArrayList<NetworkType> = arrayListOf()
                if (networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    networkList.add(NetworkType.WIFI)
                }
                if (networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    networkList.add(NetworkType.CELLULAR)
                }
                if (networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    networkList.add(NetworkType.VPN)
                }
                return NetworkData(isInternet, networkList)
            }
        }
    }

    fun getInternetInfo(context: Context): NetworkData {
        // M is API 23; older devices lack activeNetwork and getNetworkCapabilities, so they fall
        // back to NetworkInfo types.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            isConnectedOnPreMDevices(context)
        } else {
            isConnectedOnPostMDevices(context)
        }
    }

    fun objectToStringSync(data: Any?): String {
        return try {
            // Any serialization exception is printed and turned into "", so callers cannot tell a
            // failure from empty output.
            val moshi = Gson()
            moshi.toJson(data)
        } catch (ex: Exception) {
            ex.printStackTrace()
            ""
        }
    }

    // Serializes off the main thread, then delivers the result on the main thread.
    fun <T> objectToString(data: Any?, callback: (String) -> T) {
        // Each call creates its own scope that nothing keeps or cancels, so the work and the
        // callback run even if the caller has gone away. The callback's return value is ignored.
        CoroutineScope(Dispatchers.Default).launch {
            val resultString = try {
                val moshi = Gson()
                moshi.toJson(data)
            } catch (ex: Exception) {
                ex.printStackTrace()
                ""
            }

            withContext(Dispatchers.Main) {
                callback(resultString)
            }

        }
    }

    fun getLocalizedMessage(t: Throwable?): String {
        // message takes priority over localizedMessage; a null throwable or one with neither gives
        // "".
        return t?.message ?: t?.localizedMessage ?: ""
    }

    fun primaryHost(context: Context): String {
        return Uri.parse(ApiUrls.getInstance(context).baseUrl).host ?: ""
    }

    fun secondaryHost(context: Context): String {
        return Uri.parse(ApiUrls.getInstance(context).secondary_base_url).host ?: ""
    }

    fun isJsonException(e: Throwable): Boolean {
        // Covers Moshi's two JSON exceptions and Gson's JsonParseException, the parent of Gson's
        // syntax errors, so failures from either library are recognised.
        return e is JsonDataException || e is JsonEncodingException || e is JsonParseException
    }

    @Suppress("DEPRECATION")
    fun getCurrentProcessName(context: Context): String? {
        val myPid = Process.myPid()
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Returns null when runningAppProcesses is null or no entry carries this process's pid.
        val process = manager.runningAppProcesses?.firstOrNull { process -> process.pid == myPid }
        return process?.processName
    }

    // Joins the features as backtick-quoted names separated by " and ".
    fun getAtomShieldFeatures(features: List<AtomShieldFeature>): String {
        return if (features.isEmpty()) {
            ""
        } else {
            // For example, features A and B give "`A` and `B`", with each name taken from the
            // feature's toString.
            features.joinToString(" and ") { "`$it`" }
        }
    }

}

/*
* error
* */
internal fun logE(msg: String, tag: String = "") {
    // Intentionally does nothing; logging output is disabled.
}

/*
* debug
* */
internal fun logD(msg: String, tag: String = "") {
    // Intentionally does nothing; logging output is disabled.
}


/**
 * A null string gives null without parsing; malformed JSON makes Gson throw, and isJsonException
 * can classify that exception.
 */
internal inline fun <reified T : Any> mapToDataModel(data: String?): T? =
    data?.let { Gson().fromJson(it, T::class.java) }

internal fun replaceLastHostOfIPAddress(ip: String): String {
    val modifiedHost = StringBuilder()
    if (Common.validateIPv4Address(ip)) {
        val temp = ip.substring(0, ip.lastIndexOf("."))
        modifiedHost.append(temp)
        modifiedHost.append(".0")
    } else if (Common.validateIPv6Address(ip)) {
        val temp = ip.substring(0, ip.lastIndexOf(":"))
        modifiedHost.append(temp)
        modifiedHost.append(":0000")
    } else {
        modifiedHost.append(ip)
    }
    return modifiedHost.toString()
}
internal fun isAirplaneModeOn(context: Context): Boolean {
    // A missing setting defaults to 0, which reads as airplane mode off.
    return Settings.Global.getInt(
        context.contentResolver,
        Settings.Global.AIRPLANE_MODE_ON, 0
    ) != 0
}
