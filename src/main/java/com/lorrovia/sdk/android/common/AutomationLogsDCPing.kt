/*
 * Pairs an optional name with its list of ping results for automation logging.
 */
package com.lorrovia.sdk.android.common

data class AutomationLogsDCPing(
    val name: String? = "",
    val ping: List<AutomationLogsPingData>
)
