/*
 * Password encrypter, built on the key from SecretKeyHolder, whose ensureDecrypted can return
 * encrypted text when XlrConfig turns off repository password decryption.
 */
package com.torrotro.xlrelease.service;

import com.torrotro.deployit.security.SecretKeyHolder;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xlrelease.config.XlrConfig;
import com.torrotro.xlrelease.variable.VariableHelper;

public class NonDecryptingPasswordEncrypter extends PasswordEncrypter {

    public NonDecryptingPasswordEncrypter() {
        super(SecretKeyHolder.get());
    }

    @Override
    public String ensureDecrypted(String text) {
        String decryptedValue = super.ensureDecrypted(text);
        final XlrConfig config = XlrConfig.getInstance();

        if (config.repository_decryptPasswords()) {
            return decryptedValue;
        } else {
            // With decryption off, only null, empty or variable-only values come back as plain
            // text; any other value is passed through ensureEncrypted on the original input.
            if (null == decryptedValue ||
                    decryptedValue.isEmpty() ||
                    VariableHelper.containsOnlyVariable(decryptedValue)) {
                return decryptedValue;
            } else {
                return ensureEncrypted(text);
            }
        }
    }
}
