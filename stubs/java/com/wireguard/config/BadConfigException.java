// Stand-in for the WireGuard tunnel library's BadConfigException, written from the SDK's calls.
package com.wireguard.config;

/**
 * Thrown when wg-quick text does not make a valid configuration.
 */
public class BadConfigException extends Exception {

    public BadConfigException(String message) {
        super(message);
    }
}
