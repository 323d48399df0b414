// Stand-in for the ping checker library's UTBChecker, written from the SDK's calls.
package com.pingchecker;

/**
 * A checker that runs ping sessions to detect an "unable to browse" state.
 */
public interface UTBChecker {

    void stopAllActiveSession();
}
