/*
 * Function object that prefixes a result with "SDK_Response: ", passes it to automationLog and
 * returns null.
 */
package com.lorrovia.sdk.android.common

internal object AutomationLogsPrintAPIResponse1 : Function1<String?, Any?> {

    override fun invoke(result: String?): Any? {
        AutomationLogs.automationLog("SDK_Response: $result")
        return null
    }
}
