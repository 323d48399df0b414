package com.lorrovia.sdk.android;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class CryptoHelper {

    private CryptoHelper(String salt) {
        this.ivspec = new IvParameterSpec(salt.getBytes());

        this.keyspec = new SecretKeySpec(salt.getBytes(), Xyz.getAlgo());

        try {
            this.cipher = Cipher.getInstance(Xyz.getPadding());
        } catch (NoSuchAlgorithmException | NoSuchPaddingException ex) {
            return;
        }
    }

    public static String encrypt(String value, String salt) throws Exception {
        var helper = new CryptoHelper(salt);
        return Base64.encodeToString(helper.encryptInternal(value), Base64.NO_WRAP);
    }

    static String decrypt(String encrypted, String salt) throws Exception {
        var helper = new CryptoHelper(salt);
        return new String(helper.decryptInternal(encrypted));
    }

    private byte[] encryptInternal(String data) throws Exception {
        if (data == null || data.length() == 0)
            throw new Exception("Empty string");

        try {
            cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivspec);
            return cipher.doFinal(data.getBytes());
        } catch (Exception e) {
            throw new Exception("[encrypt] " + e.getMessage());
        }
    }

    private byte[] decryptInternal(String code) throws Exception {
        if (code == null || code.length() == 0)
            throw new Exception("Empty string");

        try {
            cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);
            return cipher.doFinal(Base64.decode(code, Base64.DEFAULT));
        } catch (Exception e) {
            throw new Exception("[decrypt] " + e.getMessage());
        }
    }

    public static String encryptToSHA256(String str) throws Exception {
        var digest = MessageDigest.getInstance("SHA-256").digest(
                str.getBytes(StandardCharsets.UTF_8));
        var builder = new StringBuilder();

        var l = digest.length;
        for (var i = 0; i < l; i++) {
            var hx = Integer.toHexString(0xFF & digest[i]);
            if (hx.length() == 1)
                builder.append('0');
            builder.append(hx);
        }
        return builder.toString();
    }

   private IvParameterSpec ivspec;
    private SecretKeySpec keyspec;
    private Cipher cipher;
}
