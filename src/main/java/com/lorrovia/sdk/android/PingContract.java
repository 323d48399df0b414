/*
 * Groups the callback interfaces used to deliver ping results. Every result interface extends
 * PingError, so each implementer must also handle onPingError with a message.
 */
package com.lorrovia.sdk.android;

import com.lorrovia.core.models.Country;
import com.lorrovia.sdk.android.data.model.ping.DedicatedIPServerPing;

import java.util.HashMap;
import java.util.List;

interface PingContract {

    interface AllCountryPing extends PingError{
        void onSuccess(List<Country> countries);
    }

    interface SingleCountryPing extends PingError{
        void onSuccess(int[] countries);
    }

    interface DedicatedServerPing extends PingError {
        void onSuccess(DedicatedIPServerPing dedicatedIPServerPing);
    }

    interface PingError{
        void onPingError(String message);
    }

    interface AllDataCentersPing extends PingError{
        void onSuccess(HashMap<Integer, InventoryDataCenter> dataCenters);
    }

    /**
     * Signals completion without returning any result data.
     */
    interface finishPing extends PingError{
        void finish();
    }

}
