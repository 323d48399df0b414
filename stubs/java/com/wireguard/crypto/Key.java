// Stand-in for the WireGuard tunnel library's Key, written from the SDK's calls.
package com.wireguard.crypto;

import java.util.Base64;

/**
 * A raw 32-byte Curve25519 key, written out in base64 as WireGuard configurations carry it.
 */
public final class Key {

    private final byte[] key;

    Key(byte[] key) {
        if (key.length != 32) {
            throw new IllegalArgumentException("A key has 32 bytes, not " + key.length);
        }
        this.key = key.clone();
    }

    public String toBase64() {
        return Base64.getEncoder().encodeToString(key);
    }
}
