package com.lorrovia.sdk.android;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface ConnectionMethod {

    /**
     * User will be quick connected to a VPN Server chosen by the SDK's server selection.
     * @deprecated SmartConnect is deprecated as of 6.0.0. Use Params or Manual instead.
     */
    @Deprecated(since = "6.0.0", forRemoval = true)
    String  SMART_CONNECT = "SmartConnect";
    /**
     * User will be connected to the VPN Server based on parameters given to the server selection API.
     */
    String  PARAMS = "Params";
    /**
     * @deprecated PSK flow is deprecated as of 6.0.0
     */
    @Deprecated(since = "6.0.0", forRemoval = true)
    String  PSK = "PSK";
    /**
     * User will be connected to the VPN Server with the selected server host name.
     */
    String MANUAL = "Manual";

}
