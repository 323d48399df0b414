/*
 * Adds case-insensitive String equality; a null argument always compares unequal.
 */
package com.lorrovia.sdk.android.common

fun String.equalIgnoreCase(str: String?) = equals(str, true)
