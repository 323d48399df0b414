/*
 * Kinds of ping target; PingsStats defaults to NONE.
 */
package com.lorrovia.sdk.android.utb

enum class PingHostType {
    SERVER,
    LOCAL,
    NONE
}
