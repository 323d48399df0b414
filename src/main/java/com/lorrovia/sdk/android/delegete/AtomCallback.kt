/*
 * Callback interface that delivers a single result of type T through onAtomCallbackInvoked.
 */
package com.lorrovia.sdk.android.delegete

interface AtomCallback<T> {
    fun onAtomCallbackInvoked(result: T)
}
