package com.lorrovia.sdk.android;

/**
 * Bridge to the native library libXyz, which holds the SDK's keys. AtomManager loads the library
 * when it starts.
 */
class Xyz {

    static native String getDC();

    static native String getAlgo();

    static native String getPadding();

    static native String getAS();
}
