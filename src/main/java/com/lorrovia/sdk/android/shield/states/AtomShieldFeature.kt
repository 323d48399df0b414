/*
 * Names the two shield features, each with a readable label.
 */
package com.lorrovia.sdk.android.shield.states

enum class AtomShieldFeature{
    /**
     * Only toString is overridden, so name and valueOf still use the constant identifiers.
     */
    TRACKER{
        override fun toString(): String {
            return "Tracker Blocker"
        }
    },
    AD_BLOCKER{
        override fun toString(): String {
            return "Ad Blocker"
        }
    }
}
