/*
 * Adds each dedicated host from the connection details to the caller's JSON object, converting it
 * with Common.getJSON and parsing the result back into a JSONObject.
 */
package com.lorrovia.sdk.android

import com.lorrovia.sdk.android.common.Common
import org.json.JSONObject

object AtomAnalytics {

    fun buildCommonParamsFromConnectionDetails(connectionDetails: ConnectionDetails?, properties: JSONObject) {
        try {
            connectionDetails?.let {
                connectionDetails.multipleDedicatedHostListFromApi?.let {
                    var index = 1
                    for (dbHost in it) {
                        val obj = JSONObject(Common.getJSON<Any>(dbHost))
                        // Keys count from 1, so two hosts give Sdk_DedicatedServer1FromAPI and
                        // Sdk_DedicatedServer2FromAPI. A null connection or host list adds
                        // nothing, and an exception stops later hosts.
                        properties.put("Sdk_DedicatedServer{index}FromAPI".replace("{index}", "$index"), obj)
                        index++
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
}
