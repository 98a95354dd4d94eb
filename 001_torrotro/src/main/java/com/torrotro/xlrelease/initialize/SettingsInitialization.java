/*
 * Repository initialization step for the XL Release component. doInitialize creates one item per
 * settings class at a fixed id; each item is built by its type's descriptor and passed to
 * ConfigurationRepository.create.
 */
package com.torrotro.xlrelease.initialize;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.server.api.upgrade.RepositoryInitialization;
import com.torrotro.xlrelease.configuration.ArchivingSettings;
import com.torrotro.xlrelease.configuration.PollingSettings;
import com.torrotro.xlrelease.configuration.ReportsSettings;
import com.torrotro.xlrelease.repository.ConfigurationRepository;
import com.torrotro.xlrelease.upgrade.Components;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.torrotro.xlrelease.configuration.ArchivingSettings.ARCHIVING_SETTINGS_ID;

/**
 * Stores the archiving, polling and reports settings with their types' default values, at the ids
 * where the settings are read.
 */
@Component
public class SettingsInitialization implements RepositoryInitialization {

    private final ConfigurationRepository configurationRepository;

    @Autowired
    public SettingsInitialization(ConfigurationRepository configurationRepository) {
        this.configurationRepository = configurationRepository;
    }

    @Override
    public void doInitialize() {
        create(ArchivingSettings.class, ARCHIVING_SETTINGS_ID);
        // The ids here are literals, while archiving uses a constant. Readers of these settings
        // must use exactly the same strings, or they will not find the stored items.
        create(PollingSettings.class, "Configuration/settings/PollingSettings");
        create(ReportsSettings.class, "Configuration/reports/ReportsSettings");
    }

    private void create(Class<?> settingsClass, String id) {
        // Type.valueOf maps the Java class to its registered type; the item is built by the
        // descriptor rather than by a constructor, so it gets the given id.
        configurationRepository.create(Type.valueOf(settingsClass).getDescriptor().newInstance(id));
    }

    @Override
    public String getComponent() {
        return Components.XL_RELEASE_COMPONENT;
    }

    @Override
    public String toString() {
        // Just the plain class name, "SettingsInitialization", without package or hash code.
        return getClass().getSimpleName();
    }
}
