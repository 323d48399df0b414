package com.lorrovia.sdk.android.wireguard.util

import androidx.datastore.preferences.core.booleanPreferencesKey
import com.lorrovia.sdk.android.AtomManager
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * WireGuard settings kept in the SDK's preferences DataStore; each flag is false until set.
 */
object UserKnobs {

    private val ENABLE_KERNEL_MODULE = booleanPreferencesKey("enable_kernel_module")
    val enableKernelModule: Flow<Boolean>
        get() = AtomManager.preferencesDataStore.data.map {
            it[ENABLE_KERNEL_MODULE] ?: false
        }

    private val MULTIPLE_TUNNELS = booleanPreferencesKey("multiple_tunnels")
    val multipleTunnels: Flow<Boolean>
        get() = AtomManager.preferencesDataStore.data.map {
            it[MULTIPLE_TUNNELS] ?: false
        }
}
