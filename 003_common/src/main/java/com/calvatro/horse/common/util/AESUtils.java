package com.calvatro.horse.common.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AESUtils {

    private static Logger logger = LoggerFactory.getLogger(AESUtils.class);

    /**
     * Decrypts Base64 text encrypted with AES/ECB/PKCS5Padding under the UTF-8 bytes of key (16, 24
     * or 32 of them). Returns null when the text or key does not decrypt.
     */
    public static String decrypt(String cipherText, String key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            return new String(cipher.doFinal(Base64.getDecoder().decode(cipherText)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            logger.warn("decrypt failed: {}", e.toString());
            return null;
        }
    }
}
