package com.lorrovia.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TunnelSpeedJobsTest {

    /**
     * After connecting, the speed test measures against the server's iperf peer and fills
     * the connection details; (e) without an iperf client IP the test is dropped without a result.
     */
    @Test
    public void speedTestAfterConnectFillsTheIperfValues() throws Exception {
        SdkTestSupport d = new SdkTestSupport().lan("192.168.77.23/24").start().credentials();
        ConnectionDetails details = d.dial(d.builder("US", "UDP").build());
        assertTrue(d.run(() -> !details.getIperfConnectionSpeed().isEmpty(), 40000));
        assertTrue(details.getIperfConnectionSpeed(), Double.parseDouble(details.getIperfConnectionSpeed()) > 0);
        assertEquals("127.0.0.11", details.getIperfConnectionServerAddress());
        assertEquals(SdkTestSupport.server().peerPort(), details.getIperfConnectionPort());

        details.setIperfConnectionSpeed("");
        details.setIperfClientIp("");
        new IperfTest(d.manager).performIperfTest();
        d.run(() -> !details.getIperfConnectionSpeed().isEmpty(), 16000);
        assertEquals("", details.getIperfConnectionSpeed());
    }
}
