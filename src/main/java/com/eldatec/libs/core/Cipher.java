/*
 * Builds AES/CBC ciphers for the cache files from a key and IV that both come from hashing a fixed
 * seed string. Repeated calls therefore derive the same pair, and data encrypted by one returned
 * cipher decrypts with another.
 */
package com.eldatec.libs.core;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * getCipher gives the encoding that the knowledge-base cache files are stored with (AES over a key
 * of this app's own). decrypt is how the code hides its own strings: this project holds no key
 * for them, so the hidden text is handed on as it stands.
 */
public class Cipher {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String CACHE_KEY_SEED = "com.eldatec.libs.core.Cipher.cache";

    private Cipher() {
    }

    /**
     * @param mode javax.crypto.Cipher.ENCRYPT_MODE or DECRYPT_MODE.
     */
    public static javax.crypto.Cipher getCipher(int mode) throws GeneralSecurityException {
        // SHA-256 gives 32 bytes: the first 16 become the AES-128 key and the last 16 the IV,
        // which for CBC must be one 16-byte block.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(CACHE_KEY_SEED.getBytes(StandardCharsets.UTF_8));
        SecretKeySpec key = new SecretKeySpec(Arrays.copyOfRange(digest, 0, 16), "AES");
        IvParameterSpec iv = new IvParameterSpec(Arrays.copyOfRange(digest, 16, 32));
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(TRANSFORMATION);
        // Each call returns a new cipher initialised for the given mode, so callers never share
        // one cipher's state.
        cipher.init(mode, key, iv);
        return cipher;
    }

    /**
     * No key for the hidden strings is held here: the text comes back as it was given.
     */
    public static String decrypt(String hidden) {
        return hidden;
    }
}
