package com.lorrovia.sdk.android.shield.delegate

import com.lorrovia.sdk.android.shield.model.AtomShieldData
import com.lorrovia.sdk.android.shield.states.AtomShieldStatus

/**
 * The shield listener.
 *
 * Use this listener to get the status and tracker and ads data from AtomShield
 * */
interface AtomShieldListener {

    /**
     * Call back whenever AtomShield status changes
     *
     * @param status [AtomShieldStatus] status that is received whenever AtomShield status changes
     *
     * */
    fun onAtomShieldStatusChange(status: AtomShieldStatus)

    /**
     * Call back to receive the tracker and ad data whenever the data is available
     *
     *  @param data the tracker and ad data that was captured by AtomShield, may be null
     * */
    fun onAtomShieldDataReceived(data: AtomShieldData?)
}
