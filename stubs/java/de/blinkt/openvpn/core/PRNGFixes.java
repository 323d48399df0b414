// Stand-in for the OpenVPN library's PRNGFixes, written from the SDK's calls.
package de.blinkt.openvpn.core;

public final class PRNGFixes {

    /**
     * The random-number fix concerns Android 4.1 to 4.3 (API 16 to 18); the SDK needs API 21 or
     * later, so there is nothing to patch.
     */
    public static void apply() {
    }
}
