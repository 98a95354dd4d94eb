/*
 * Reads configuration item string properties back from serialized form. Password properties go
 * through `NonDecryptingPasswordEncrypter.ensureDecrypted` instead of the inherited handling, and
 * every other string property is handled by the superclass.
 */
package com.torrotro.xlrelease.serialization;

import com.torrotro.deployit.core.xml.PasswordEncryptingCiConverter;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xlrelease.service.NonDecryptingPasswordEncrypter;
import com.torrotro.xltype.serialization.CiReader;

public class XlrPasswordEncryptingCiConverter extends PasswordEncryptingCiConverter {

    private NonDecryptingPasswordEncrypter nonDecryptingPasswordEncrypter;

    public XlrPasswordEncryptingCiConverter(NonDecryptingPasswordEncrypter nonDecryptingPasswordEncrypter) {
        this.nonDecryptingPasswordEncrypter = nonDecryptingPasswordEncrypter;
    }

    @Override
    protected void readStringProperty(ConfigurationItem configurationItem, PropertyDescriptor propertyDescriptor, CiReader reader) {
        // The reader's raw string passes through `ensureDecrypted`, and the result is set directly
        // on the item through its descriptor.
        if (propertyDescriptor.isPassword()) {
            propertyDescriptor.set(configurationItem, nonDecryptingPasswordEncrypter.ensureDecrypted(reader.getStringValue()));
        } else {
            super.readStringProperty(configurationItem, propertyDescriptor, reader);
        }
    }
}
