/*
 * Offers create, read, update, delete and search over shared Configuration objects, delegating
 * storage to the configuration repository and timing each public call. New configurations get a
 * generated ID under the custom-configuration root from CiIdService, while updates take their ID
 * from the caller's argument. Type-based searches are first checked to be Configuration subtypes,
 * and the descriptor listing reads the type registry rather than the repository.
 */
package com.torrotro.xlrelease.service;

import com.codahale.metrics.annotation.Timed;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.domain.Configuration;
import com.torrotro.xlrelease.repository.ConfigurationRepository;
import com.torrotro.xlrelease.repository.Ids;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SharedConfigurationService {

    private CiIdService ciIdService;
    private ConfigurationRepository configurationRepository;

    @Autowired
    public SharedConfigurationService(CiIdService ciIdService, ConfigurationRepository configurationRepository) {
        this.ciIdService = ciIdService;
        this.configurationRepository = configurationRepository;
    }

    @Timed
    public boolean exists(String configurationInstanceId) {
        return configurationRepository.exists(configurationInstanceId);
    }

    @Timed
    public Configuration findById(String configurationInstanceId) {
        return configurationRepository.read(configurationInstanceId);
    }

    @Timed
    public List<Configuration> findAll() {
        // Queries by the base Configuration type with a null title, so no type check is needed
        // here.
        return configurationRepository.findAllByTypeAndTitle(Type.valueOf(Configuration.class), null);
    }

    @Timed
    public List<Configuration> searchByTypeAndTitle(Type configurationType, String title) {
        // Rejects non-Configuration types with IllegalArgumentException before the repository is
        // queried.
        checkIsConfigurationType(configurationType);
        return configurationRepository.findAllByTypeAndTitle(configurationType, title);
    }

    @Timed
    public List<Descriptor> findAllConfigurationDescriptors() {
        Type configurationType = Type.valueOf(Configuration.class);
        Collection<Type> allTypes = DescriptorRegistry.getSubtypes(configurationType);
        // Descriptors marked virtual are dropped, and the rest keep the order in which the
        // registry returns them.
        return allTypes.stream().filter(type -> !type.getDescriptor().isVirtual()).map(Type::getDescriptor).collect(Collectors.toList());
    }

    @Timed
    public Configuration update(String configurationInstanceId, Configuration configuration) {
        // The ID argument overwrites whatever ID the incoming object carried, and the same object
        // is returned after the repository update.
        configuration.setId(configurationInstanceId);
        configurationRepository.update(configuration);
        return configuration;
    }

    @Timed
    public Configuration create(Configuration configuration) {
        // Any ID the caller set is replaced by a freshly generated one under
        // Ids.CUSTOM_CONFIGURATION_ROOT before storing.
        configuration.setId(getUniqueId(Ids.CUSTOM_CONFIGURATION_ROOT));
        configurationRepository.create(configuration);
        return configuration;
    }

    @Timed
    public void delete(String configurationInstanceId) {
        configurationRepository.delete(configurationInstanceId);
    }

    private String getUniqueId(String parentId) {
        return ciIdService.getUniqueId(Type.valueOf(Configuration.class), parentId);
    }

    /**
     * Protected so subclasses can reuse the check. It throws IllegalArgumentException naming the
     * type when that type is not a subtype of Configuration.
     */
    protected void checkIsConfigurationType(Type configurationType) {
        boolean typeIsConfiguration = configurationType.isSubTypeOf(Type.valueOf(Configuration.class));
        if (!typeIsConfiguration) {
            throw new IllegalArgumentException(String.format(
                "Type '%s' is not Configuration sub-type", configurationType));
        }
    }
}
