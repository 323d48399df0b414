/*
 * Holds city and country lists plus an override flag, all defaulted.
 */
package com.lorrovia.sdk.android

data class PolicyJsonResponse (
    val city:List<City> = ArrayList(),
    val override:Boolean = false,
    val country:List<Country> = ArrayList()
)
