/*
 * Converter that keeps password encryption but relaxes references. When writing, it replaces a
 * custom configuration CI's id with a path made of the custom configuration root and the CI's
 * title. When resolving, it tries each referenced id among the CIs read in the same pass, then in
 * the repository. For custom configuration ids it then searches by type and title, and it drops
 * ids that none of these find. A password field that fails to read gets a marker value instead of
 * aborting the read.
 */
package com.torrotro.deployit.plumbing.export;

import com.google.common.collect.Lists;
import com.torrotro.deployit.core.xml.PasswordEncryptingCiConverter;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.services.Repository;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xlrelease.domain.Configuration;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.service.SharedConfigurationService;
import com.torrotro.xltype.serialization.CiReader;
import com.torrotro.xltype.serialization.CiReference;
import com.torrotro.xltype.serialization.CiWriter;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.torrotro.xlrelease.repository.Ids.isCustomConfigurationId;

/**
 * A custom ConfigurationItemConverter that skips references it cannot resolve instead of failing,
 * and resolves custom configuration references by type and title.
 */
public class UnresolvedReferencesConfigurationItemConverter extends PasswordEncryptingCiConverter {
    /**
     * Marker built from the class name plus a suffix; it is stored in password fields that could
     * not be read, so callers can spot them by equality.
     */
    public static final String DECRYPTION_FAILED_VALUE = UnresolvedReferencesConfigurationItemConverter.class.getName() + ".DECRYPTION_FAILED_VALUE";

    private SharedConfigurationService sharedConfigurationService;

    public UnresolvedReferencesConfigurationItemConverter(SharedConfigurationService sharedConfigurationService) {
        this.sharedConfigurationService = sharedConfigurationService;
    }

    @Override
    protected void writeCiProperty(Object value, PropertyDescriptor propertyDescriptor, CiWriter writer) {
        if (value instanceof ConfigurationItem) {
            ConfigurationItem ci = (ConfigurationItem) value;
            // A custom configuration titled "Jenkins" is written as CUSTOM_CONFIGURATION_ROOT +
            // "/Jenkins" instead of its id; non-CI values and other ids fall through to the base
            // writer.
            if (isCustomConfigurationId(ci.getId())) {
                writer.ciReference(Ids.CUSTOM_CONFIGURATION_ROOT + "/" + ci.getProperty("title"));
                return;
            }
        }
        super.writeCiProperty(value, propertyDescriptor, writer);
    }

    @Override
    public void resolveReferences(Repository repository) {
        for (CiReference reference : this.getReferences()) {
            List<ConfigurationItem> resolvedCIs = Lists.newArrayList();
            for (String id : reference.getIds()) {
                // CIs read in the same pass take precedence over the repository copy.
                ConfigurationItem alsoRead = this.getReadCIs().get(id);
                if (alsoRead != null) {
                    resolvedCIs.add(alsoRead);
                } else {
                    ConfigurationItem ci = repository.read(id);
                    if (ci != null) {
                        resolvedCIs.add(ci);
                    } else if (isCustomConfigurationId(id)) {
                        // The name part of the id is matched against titles of the property's
                        // referenced type.
                        String name = Ids.getName(id);
                        List<Configuration> list = sharedConfigurationService.searchByTypeAndTitle(reference.getProperty().getReferencedType(), name);
                        // Exactly one match is required; zero or several matches leave the id
                        // unresolved without any error.
                        if (list.size() == 1) {
                            // The match is read again from the repository by its real id.
                            resolvedCIs.add(repository.read(list.get(0).getId()));
                        }
                    }
                }
            }
            // Set even when some ids were dropped, so a reference may end up with fewer CIs or an
            // empty list.
            reference.set(resolvedCIs);
        }

    }

    @Override
    protected void readStringProperty(ConfigurationItem configurationItem, PropertyDescriptor propertyDescriptor, CiReader reader) {
        if (propertyDescriptor.isPassword()) {
            try {
                super.readStringProperty(configurationItem, propertyDescriptor, reader);
            } catch (Exception exception) {
                propertyDescriptor.set(configurationItem, DECRYPTION_FAILED_VALUE);
                logger.info("Failed to read password field: '{}'", propertyDescriptor, exception);
            }
        } else {
            super.readStringProperty(configurationItem, propertyDescriptor, reader);
        }
    }

    /**
     * Declared last, but being static it is initialized with the class before any method uses it.
     */
    private static final Logger logger = LoggerFactory.getLogger(UnresolvedReferencesConfigurationItemConverter.class);

}
