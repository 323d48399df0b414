// Stand-in for the ping checker library's PingException, written from the SDK's calls.
package com.pingchecker.util.error;

/**
 * Thrown when a ping cannot be started.
 */
public class PingException extends Exception {

    public PingException(String message) {
        super(message);
    }
}
