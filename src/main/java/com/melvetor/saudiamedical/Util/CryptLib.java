package com.melvetor.saudiamedical.Util;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the password before it is sent: AES/CBC/PKCS5Padding, with the SHA-256 digest of the
 * key text as the key and the IV text's bytes as the IV.
 */
public class CryptLib {

    /**
     * Returns the cipher text in Base64 without line breaks.
     */
    public String encryptSimple(String plainText, String key, String iv) throws Exception {
        // SHA-256 yields 32 bytes, so the key is always AES-256, whatever the length of the key
        // text.
        byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"),
                new IvParameterSpec(iv.getBytes("UTF-8")));
        // A 20-byte plain text pads to 32 bytes, which gives 44 Base64 characters.
        return Base64.encodeToString(cipher.doFinal(plainText.getBytes("UTF-8")), Base64.NO_WRAP);
    }
}
