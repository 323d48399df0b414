package com.lorrovia.sdk.android.common

import android.content.Context
import br.com.zbra.androidlinq.Linq
import com.lorrovia.core.models.Protocol

object AtomValidations {
    /**
     * Any one of multi dedicated IP Protocol.
     *
     * @param protocol Protocol?
     */
    fun isMultiDedicatedDNSSupportsProtocol(protocol: Protocol?): Boolean {
        // A null protocol counts as unsupported.
        return protocol?.run {
            isMultiDedicatedDNSSupportsProtocol(this.protocol)
        } ?: false
    }

    /**
     * Any one of multi dedicated IP Protocol.
     *
     * @param protocolSlug String
     */
    fun isMultiDedicatedDNSSupportsProtocol(protocolSlug: String): Boolean {
        // Matching ignores case, so "wireguard" or "tcp" are accepted too.
        return "TCP".equalIgnoreCase(protocolSlug) ||
                "UDP".equalIgnoreCase(protocolSlug) ||
                "IKEV".equalIgnoreCase(protocolSlug) ||
                "WireGuard".equalIgnoreCase(protocolSlug)
    }

    /**
     * User successfully Last Dialed protocol
     *
     * @param context
     * @param protocolList
     */
    fun getLastSuccessfulDialedProtocol(
        context: Context,
        protocolList: List<Protocol>?,
    ): Protocol? {
        var lastDialedProtocol: Protocol? = null
        val lastDialedProtocolName: String? = Common.getSaveData(
            context,
            "LastSuccessfulDialedProtocol"
        )
        if (!lastDialedProtocolName.isNullOrEmpty() && !protocolList.isNullOrEmpty()) {
            // The saved name is matched against the protocol slugs ignoring case, taking the first
            // match; returns null if the name is not in the current list.
            lastDialedProtocol = Linq.stream(protocolList).where { protocol: Protocol ->
                protocol.protocol.equalIgnoreCase(lastDialedProtocolName)
            }.firstOrNull()
        }

        AutomationLogs.printLastDialedProtocolName(lastDialedProtocol)
        return lastDialedProtocol
    }
    /**
     * clear user 'user successfully Last Dialed' protocol
     *
     * @param context
     */
    fun clearUseLastSuccessfulDialedProtocol(context: Context){
        // Clears both the saved name and its timestamp, so the timestamp reads as zero once again.
        Common.saveData(context, "LastSuccessfulDialedProtocol", null)
        AtomPreferences.updateLastSuccessfulDialedProtocolTimestamp(0L)

    }

}
