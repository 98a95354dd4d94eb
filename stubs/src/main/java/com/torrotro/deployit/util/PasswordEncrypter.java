// Replacement for the platform's password encrypter (the platform library is not available):
// AES/CBC with a random IV per value; an encrypted value is "{aes}" followed by the Base64 of IV
// and cipher text.
package com.torrotro.deployit.util;

import com.torrotro.deployit.security.SecretKeyHolder;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class PasswordEncrypter {
    private static final String PREFIX = "{aes}";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final SecureRandom RANDOM = new SecureRandom();

    private static PasswordEncrypter instance;

    private final SecretKey key;

    public PasswordEncrypter(SecretKey key) {
        this.key = key;
    }

    public static void init(SecretKey key) {
        instance = new PasswordEncrypter(key);
        SecretKeyHolder.init(key);
    }

    public static PasswordEncrypter getInstance() {
        return instance;
    }

    public String encrypt(String text) {
        try {
            byte[] iv = new byte[16];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            byte[] all = Arrays.copyOf(iv, iv.length + encrypted.length);
            System.arraycopy(encrypted, 0, all, iv.length, encrypted.length);
            return PREFIX + Base64.getEncoder().encodeToString(all);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Could not encrypt", e);
        }
    }

    public String decrypt(String text) {
        if (!isEncrypted(text)) {
            throw new IllegalArgumentException("The value is not encrypted");
        }
        try {
            byte[] all = Base64.getDecoder().decode(text.substring(PREFIX.length()));
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(all, 0, 16));
            return new String(cipher.doFinal(all, 16, all.length - 16), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new IllegalArgumentException("Could not decrypt the value", e);
        }
    }

    public boolean isEncrypted(String text) {
        return text != null && text.startsWith(PREFIX);
    }

    public boolean isEncodedAndDecryptable(String text) {
        if (!isEncrypted(text)) {
            return false;
        }
        try {
            decrypt(text);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public String ensureEncrypted(String text) {
        return text == null || isEncrypted(text) ? text : encrypt(text);
    }

    /** Decrypts once: a value that is not encrypted or can't be decrypted comes back as it is. */
    public String ensureDecrypted(String text) {
        try {
            return isEncrypted(text) ? decrypt(text) : text;
        } catch (IllegalArgumentException e) {
            return text;
        }
    }
}
