/*
 * Works in place on the item graph. It gathers the item's nested items and its external references
 * into one list. Then, for each of them, every password property that holds a string is set to
 * PasswordEncrypter's decrypted form.
 */
package com.torrotro.xlrelease.script;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xlrelease.repository.CiHelper;

import java.util.List;

/**
 * Puts the plain values of encrypted passwords in place, in an item, the items it contains and the
 * items that they refer to (such as a shared configuration that a script's property names).
 */
public class EncryptionHelper {

    private EncryptionHelper() {
    }

    public static void decrypt(ConfigurationItem item) {
        if (item == null) {
            return;
        }
        // addAll extends the list that getNestedCis returned, so that list must be one that can be
        // changed.
        List<ConfigurationItem> items = CiHelper.getNestedCis(item);
        items.addAll(CiHelper.getExternalReferences(item));
        for (ConfigurationItem ci : items) {
            for (PropertyDescriptor pd : ci.getType().getDescriptor().getPropertyDescriptors()) {
                Object value = pd.get(ci);
                // instanceof also skips null values; values that are not strings are left as they
                // are.
                if (pd.isPassword() && value instanceof String) {
                    pd.set(ci, PasswordEncrypter.getInstance().ensureDecrypted((String) value));
                }
            }
        }
    }
}
