/*
 * City record: country and name are required, while timestamp, protocols, tags and base speed
 * default to zero or empty.
 */
package com.lorrovia.sdk.android

data class City(
        val country: String,
        val name: String,
        val timestamp: Long = 0,
        val protocol: List<String> = mutableListOf(),
        val tag: List<String> = mutableListOf(),
        val baseSpeed: Double = 0.00
)
