/*
 * The only dialing type; its text form is lowercase vpn, unlike its constant name.
 */
package com.lorrovia.sdk.android

enum class DialingType {

    VPN {
        override fun toString(): String {
            return "vpn"
        }
    },
}
