package com.lorrovia.sdk.android;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    @Test
    public void initializeHandsBackTheManagerAndGetsTheResellerFromTheToken() throws Exception {
        AtomManager manager = SdkTestSupport.initialize(SdkTestSupport.config());
        assertEquals(SdkTestSupport.server().resellerId(), manager.getResellerId());
    }
}
