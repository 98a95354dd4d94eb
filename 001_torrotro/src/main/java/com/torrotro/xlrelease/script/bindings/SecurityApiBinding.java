/*
 * Passes a configuration item to EncryptionHelper.decrypt and hands the same instance back, so
 * script code can keep using it.
 */
package com.torrotro.xlrelease.script.bindings;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xlplatform.documentation.PublicApiRef;
import com.torrotro.xlrelease.script.EncryptionHelper;

import java.io.Serializable;

@PublicApiRef
public class SecurityApiBinding implements Serializable {
    public static String NAME = "securityApi";

    /**
     * The generic type lets callers get their own subtype back without a cast.
     */
    public <T extends ConfigurationItem> T decrypt(T configurationItem) {
        EncryptionHelper.decrypt(configurationItem);
        return configurationItem;
    }
}
