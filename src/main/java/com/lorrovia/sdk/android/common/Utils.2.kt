package com.lorrovia.sdk.android.common

import android.content.Context
import android.provider.Settings

import com.google.gson.Gson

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
 * Returns null when data is null; a malformed JSON string throws from Gson rather than returning
 * null.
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
/**
 * A missing setting reads as 0, so it counts as off.
 */
internal fun isAirplaneModeOn(context: Context): Boolean {
    return Settings.Global.getInt(
        context.contentResolver,
        Settings.Global.AIRPLANE_MODE_ON, 0
    ) != 0
}
