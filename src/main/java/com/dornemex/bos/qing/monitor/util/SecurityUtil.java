package com.dornemex.bos.qing.monitor.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts configured secrets with the AES.Key property that authenticationkey.properties sets.
 */
public class SecurityUtil {

    /**
     * The value is the Base64 of AES/ECB/PKCS5Padding ciphertext; the key is the UTF-8 bytes of
     * AES.Key (16, 24 or 32 of them). A missing key or value, or one that does not decrypt, throws
     * IllegalStateException.
     */
    public static String decryptAES(String encrypted) {
        String key = System.getProperty("AES.Key");
        if (null == key || null == encrypted) {
            throw new IllegalStateException("AES.Key or the encrypted value is not set");
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            // A key of any length other than 16, 24 or 32 bytes fails init with
            // InvalidKeyException, which is rethrown as IllegalStateException.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            // trim drops whitespace around the property value; IllegalArgumentException covers
            // Base64 that does not decode.
            byte[] plain = cipher.doFinal(Base64.getDecoder().decode(encrypted.trim()));
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalStateException("decrypt value failed", e);
        }
    }
}
