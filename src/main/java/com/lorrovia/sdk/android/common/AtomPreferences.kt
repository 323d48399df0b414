/*
 * Keeps a few SDK values in one SharedPreferences file that init opens. Every other method goes
 * through the nullable preferences field, so until init runs, writes are dropped and reads give
 * null or 0. The notification is stored as Gson JSON under a single key.
 */
package com.lorrovia.sdk.android.common

import android.content.Context
import android.content.SharedPreferences
import com.lorrovia.core.models.AtomNotification
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object AtomPreferences {

    private var preferences: SharedPreferences? = null

    private const val USER_LAST_COUNTRY = "user_last_country"
    private const val LAST_SUCCESSFUL_DIALED_PROTOCOL_TIMESTAMP =
        "last_successful_dialed_protocol_timestamp"
    private const val ATOM_NOTIFICATION = "atom_notification"

    private val gson: Gson = Gson()
    fun init(context: Context) {
        // The file name is the app's package name plus a fixed suffix, so each app using the SDK
        // gets its own file.
        preferences = context.getSharedPreferences(
            context.packageName + "_atom_common_pref",
            Context.MODE_PRIVATE or Context.MODE_MULTI_PROCESS
        )
    }

    fun saveUserLastCountry(country: String?) {
        val editor = preferences?.edit()
        editor?.putString(USER_LAST_COUNTRY, country)
        editor?.apply()
    }

    fun getUserLastCountry(): String? {
        return preferences?.getString(USER_LAST_COUNTRY, null)
    }

    fun updateLastSuccessfulDialedProtocolTimestamp(timestamp: Long) {
        val editor = preferences?.edit()
        editor?.putLong(LAST_SUCCESSFUL_DIALED_PROTOCOL_TIMESTAMP, timestamp)
        editor?.apply()
    }

    fun getLastSuccessfulDialedProtocolTimestamp(): Long {
        // Gives 0 both when nothing was saved and when init has not run.
        return preferences?.getLong(LAST_SUCCESSFUL_DIALED_PROTOCOL_TIMESTAMP, 0L) ?: 0L
    }

    fun saveAtomNotification(notification: AtomNotification) {
        try {
            val type = object : TypeToken<AtomNotification>() {}.type
            // Any serialization failure is swallowed, so the save may silently not happen.
            preferences?.edit()?.putString(ATOM_NOTIFICATION, gson.toJson(notification, type))?.apply()
        }catch (e: Exception){
            //silent catch
        }
    }

    fun getAtomNotification(): AtomNotification? {
        return try{
            val type = object : TypeToken<AtomNotification>() {}.type
            val value = preferences?.getString(ATOM_NOTIFICATION, null)
            // A missing entry gives null, and malformed JSON is caught below and also gives null.
            gson.fromJson(value,type)
        }catch (e: Exception){
            null
        }
    }
}
