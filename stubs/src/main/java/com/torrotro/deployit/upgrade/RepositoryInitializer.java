// Replacement for the platform's repository initializer (the platform library is not available):
// for each component whose data is new (no recorded version), runs its initializations once and
// records the current version, so a restart does not run them again.
package com.torrotro.deployit.upgrade;

import com.torrotro.deployit.server.api.upgrade.RepositoryInitialization;
import com.torrotro.deployit.server.api.upgrade.Version;
import com.torrotro.xlplatform.upgrade.RepositoryVersionService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class RepositoryInitializer {
    private static final Logger logger = LoggerFactory.getLogger(RepositoryInitializer.class);

    private final RepositoryVersionService repositoryVersionService;
    private final String currentVersion;
    private List<RepositoryInitialization> initializations = new ArrayList<>();

    public RepositoryInitializer(RepositoryVersionService repositoryVersionService, String currentVersion) {
        this.repositoryVersionService = repositoryVersionService;
        this.currentVersion = currentVersion;
    }

    @Autowired(required = false)
    public void setInitializations(List<RepositoryInitialization> initializations) {
        this.initializations = initializations;
    }

    public void initializeComponents() {
        Map<String, List<RepositoryInitialization>> byComponent = new LinkedHashMap<>();
        for (RepositoryInitialization initialization : initializations) {
            byComponent.computeIfAbsent(initialization.getComponent(), c -> new ArrayList<>()).add(initialization);
        }
        for (Map.Entry<String, List<RepositoryInitialization>> component : byComponent.entrySet()) {
            if (repositoryVersionService.readVersionOfComponent(component.getKey()) != null) {
                continue;
            }
            for (RepositoryInitialization initialization : component.getValue()) {
                logger.info("Initializing {} with {}", component.getKey(), initialization);
                initialization.doInitialize();
            }
            repositoryVersionService.storeVersionOfComponent(Version.valueOf(component.getKey(), currentVersion));
        }
    }
}
