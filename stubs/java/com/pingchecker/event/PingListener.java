// Stand-in for the ping checker library's PingListener, written from the SDK's calls.
package com.pingchecker.event;

import com.pingchecker.ping.model.PingResult;
import com.pingchecker.ping.model.UtbPingsStats;

/**
 * Told of each ping sent and of the statistics once a round of pings has finished.
 */
public interface PingListener {

    void onResult(PingResult pingResult);

    void onFinish(UtbPingsStats utbPingsStats);
}
