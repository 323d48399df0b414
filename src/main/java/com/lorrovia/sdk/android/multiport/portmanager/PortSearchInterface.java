package com.lorrovia.sdk.android.multiport.portmanager;

public interface PortSearchInterface {

    /**
     * gets called on scan find open port
     * @param port opened port
     */
    void onScanSuccess(int port);

    /**
     * Called when no open port is found, on a timeout, or on a setup error.
     */
    void onScanFail();
}
