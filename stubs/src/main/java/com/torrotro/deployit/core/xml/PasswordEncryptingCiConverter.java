// Replacement for the platform's password-encrypting item converter (the platform library is not
// available): password properties are written encrypted and read back decrypted with the server's
// PasswordEncrypter; a value that is not encrypted is read as it is, one that cannot be decrypted
// fails the read.
package com.torrotro.deployit.core.xml;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xltype.serialization.CiReader;
import com.torrotro.xltype.serialization.ConfigurationItemConverter;

public class PasswordEncryptingCiConverter extends ConfigurationItemConverter {

    @Override
    protected void readStringProperty(ConfigurationItem configurationItem, PropertyDescriptor propertyDescriptor, CiReader reader) {
        String value = reader.getStringValue();
        PasswordEncrypter encrypter = PasswordEncrypter.getInstance();
        if (propertyDescriptor.isPassword() && encrypter.isEncrypted(value)) {
            value = encrypter.decrypt(value);
        }
        propertyDescriptor.set(configurationItem, value);
    }

    @Override
    protected Object writtenValue(PropertyDescriptor propertyDescriptor, Object value) {
        return propertyDescriptor.isPassword() ? PasswordEncrypter.getInstance().ensureEncrypted(value.toString()) : value;
    }
}
