// Stand-in for the WireGuard tunnel library's KeyPair, written from the SDK's calls.
package com.wireguard.crypto;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.interfaces.XECPrivateKey;
import java.security.interfaces.XECPublicKey;

/**
 * A fresh X25519 key pair from the JDK. The private key is the 32-byte scalar, clamped as
 * RFC 7748 decodes it; the public key is the 32-byte little-endian u-coordinate.
 */
public final class KeyPair {

    private final Key privateKey;
    private final Key publicKey;

    public KeyPair() {
        java.security.KeyPair pair;
        try {
            pair = KeyPairGenerator.getInstance("X25519").generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("X25519 is not available", e);
        }
        byte[] scalar = ((XECPrivateKey) pair.getPrivate()).getScalar()
                .orElseThrow(() -> new IllegalStateException("The private scalar cannot be read"));
        scalar[0] &= (byte) 248;
        scalar[31] &= (byte) 127;
        scalar[31] |= (byte) 64;
        privateKey = new Key(scalar);
        publicKey = new Key(littleEndian(((XECPublicKey) pair.getPublic()).getU()));
    }

    private static byte[] littleEndian(BigInteger value) {
        byte[] bigEndian = value.toByteArray();
        byte[] bytes = new byte[32];
        for (int i = 0; i < 32 && i < bigEndian.length; i++) {
            bytes[i] = bigEndian[bigEndian.length - 1 - i];
        }
        return bytes;
    }

    public Key getPrivateKey() {
        return privateKey;
    }

    public Key getPublicKey() {
        return publicKey;
    }
}
