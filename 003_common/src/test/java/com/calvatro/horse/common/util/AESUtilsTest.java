/*
 * Checks that AESUtils.decrypt reverses AES in ECB mode with PKCS5 padding over Base64 text, and
 * gives null instead of throwing for a wrong key or non-Base64 text; also checks that
 * StringFilterUtil.replaceEmoji removes characters outside the basic plane.
 */
package com.calvatro.horse.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/** The mobile-number decryption and the emoji filter of the user job (dw.user.BIUser). */
public class AESUtilsTest {

    /**
     * Encrypts the way decrypt is expected to read: the key's UTF-8 bytes are the AES key, so they
     * must be 16, 24 or 32 bytes long.
     */
    private static String encrypt(String text, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void decryptsWithTheKeyItWasEncryptedWith() throws Exception {
        String key = "0123456789abcdef";
        assertEquals("13800000000", AESUtils.decrypt(encrypt("13800000000", key), key));
    }

    @Test
    public void givesNullForAWrongKeyOrText() throws Exception {
        String cipherText = encrypt("13800000000", "0123456789abcdef");
        assertNull(AESUtils.decrypt(cipherText, "fedcba9876543210"));
        assertNull(AESUtils.decrypt(cipherText, "<AES_KEY>"));
        assertNull(AESUtils.decrypt("not base64!", "0123456789abcdef"));
    }

    @Test
    public void replaceEmojiKeepsTheBasicPlane() {
        // Each escape pair is a surrogate pair, so both are removed, while the CJK character and
        // the space stay.
        assertEquals("ann 安", StringFilterUtil.replaceEmoji("ann\uD83D\uDE00 安\uD83C\uDF89"));
    }
}
