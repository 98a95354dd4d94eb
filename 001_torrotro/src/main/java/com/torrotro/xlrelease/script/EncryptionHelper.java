package com.torrotro.xlrelease.script;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xlrelease.repository.CiHelper;

/** Puts the plain values of encrypted passwords in place, in an item and the items it contains. */
public class EncryptionHelper {

    private EncryptionHelper() {
    }

    public static void decrypt(ConfigurationItem item) {
        if (item == null) {
            return;
        }
        for (ConfigurationItem ci : CiHelper.getNestedCis(item)) {
            for (PropertyDescriptor pd : ci.getType().getDescriptor().getPropertyDescriptors()) {
                Object value = pd.get(ci);
                if (pd.isPassword() && value instanceof String) {
                    pd.set(ci, PasswordEncrypter.getInstance().ensureDecrypted((String) value));
                }
            }
        }
    }
}
