// Replacement for the platform's key store (the platform library is not available): a JCEKS file
// in the conf folder holding the AES key that encrypts stored passwords, protected by the
// key-store password.
package com.torrotro.deployit.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class DeployitKeyStore {
    static final String FILE_NAME = "repository-keystore.jceks";
    private static final String ALIAS = "deployit-passwordencryption-key";

    private static SecretKey passwordEncryptionKey;

    /**
     * Makes a new random AES key and stores it in a new key store in the given folder, replacing
     * any earlier one. A null password counts as empty.
     */
    public static void generateRandomKeyStore(File confDir, String password) {
        char[] secret = password == null ? new char[0] : password.toCharArray();
        try {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(128);
            SecretKey key = generator.generateKey();
            KeyStore keyStore = KeyStore.getInstance("JCEKS");
            keyStore.load(null, secret);
            keyStore.setEntry(ALIAS, new KeyStore.SecretKeyEntry(key), new KeyStore.PasswordProtection(secret));
            confDir.mkdirs();
            try (OutputStream out = new FileOutputStream(new File(confDir, FILE_NAME))) {
                keyStore.store(out, secret);
            }
            passwordEncryptionKey = key;
        } catch (Exception e) {
            throw new DeployitKeyStoreException("Could not generate the key store in " + confDir, e);
        }
    }

    /**
     * The key of the store that was last generated.
     */
    public static SecretKey getPasswordEncryptionKey() {
        return passwordEncryptionKey;
    }

    static SecretKey load(File file, String password) {
        char[] secret = password.toCharArray();
        try (InputStream in = new FileInputStream(file)) {
            KeyStore keyStore = KeyStore.getInstance("JCEKS");
            keyStore.load(in, secret);
            return (SecretKey) keyStore.getKey(ALIAS, secret);
        } catch (Exception e) {
            throw new DeployitKeyStoreException("Could not read the password encryption key from " + file, e);
        }
    }
}
