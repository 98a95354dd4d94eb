// Replacement for the platform's key access (the platform library is not available): reads the
// password encryption key from conf/repository-keystore.jceks under the server home.
package com.torrotro.deployit.util;

import java.io.Console;
import java.io.File;

import javax.crypto.SecretKey;

public class DeployitKeys {

    /**
     * Without a password the store is opened with the empty password first; when that fails the
     * password is asked on the console.
     */
    public static SecretKey getPasswordEncryptionKey(String password) {
        File file = new File("conf", DeployitKeyStore.FILE_NAME);
        if (!file.exists()) {
            throw new DeployitKeyStoreException("The key store " + file + " does not exist", null);
        }
        if (password != null) {
            return DeployitKeyStore.load(file, password);
        }
        try {
            return DeployitKeyStore.load(file, "");
        } catch (DeployitKeyStoreException e) {
            Console console = System.console();
            if (console == null) {
                throw e;
            }
            return DeployitKeyStore.load(file, new String(console.readPassword("Please enter the password of the key store %s: ", file)));
        }
    }
}
