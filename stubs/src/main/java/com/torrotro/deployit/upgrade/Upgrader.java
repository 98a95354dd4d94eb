// Replacement for the platform's upgrader (the platform library is not available): for each
// component (those added and those of the upgrade beans), runs in version order the upgrades newer
// than the component's recorded version, once the strategy accepts them (or always when forced),
// and records the version reached. A component with no recorded version is new: it is recorded at
// the current version and no upgrade runs.
package com.torrotro.deployit.upgrade;

import com.torrotro.deployit.server.api.upgrade.Upgrade;
import com.torrotro.deployit.server.api.upgrade.Version;
import com.torrotro.xlplatform.upgrade.RepositoryVersionService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class Upgrader {
    private static final Logger logger = LoggerFactory.getLogger(Upgrader.class);

    private final UpgradeStrategy upgradeStrategy;
    private final boolean forceUpgrades;
    private final RepositoryVersionService repositoryVersionService;
    private final Set<String> components = new LinkedHashSet<>();
    private List<Upgrade> upgrades = new ArrayList<>();
    private String currentVersion;

    public Upgrader(UpgradeStrategy upgradeStrategy, boolean forceUpgrades, RepositoryVersionService repositoryVersionService) {
        this.upgradeStrategy = upgradeStrategy;
        this.forceUpgrades = forceUpgrades;
        this.repositoryVersionService = repositoryVersionService;
    }

    protected void addComponent(String component) {
        components.add(component);
    }

    @Autowired(required = false)
    public void setUpgrades(List<Upgrade> upgrades) {
        this.upgrades = upgrades;
    }

    public void setCurrentVersion(String currentVersion) {
        this.currentVersion = currentVersion;
    }

    public void autoUpgrade() throws UpgradeRejectedException {
        Set<String> all = new LinkedHashSet<>(components);
        upgrades.forEach(upgrade -> all.add(upgrade.getComponent()));
        for (String component : all) {
            Version current = Version.valueOf(component, currentVersion);
            Version recorded = repositoryVersionService.readVersionOfComponent(component);
            if (recorded == null) {
                repositoryVersionService.storeVersionOfComponent(current);
                continue;
            }
            List<Upgrade> pending = upgrades.stream()
                    .filter(upgrade -> upgrade.getComponent().equals(component) && upgrade.upgradeVersion().compareTo(recorded) > 0)
                    .sorted(Comparator.comparing(Upgrade::upgradeVersion))
                    .collect(Collectors.toList());
            if (!pending.isEmpty() && !forceUpgrades && !upgradeStrategy.accept(pending)) {
                throw new UpgradeRejectedException("Upgrades of " + component + " from " + recorded.getVersion() + " were not accepted: " + pending);
            }
            Version reached = recorded.compareTo(current) > 0 ? recorded : current;
            for (Upgrade upgrade : pending) {
                logger.info("Upgrading {} with {}", component, upgrade);
                upgrade.doUpgrade();
                if (upgrade.upgradeVersion().compareTo(reached) > 0) {
                    reached = upgrade.upgradeVersion();
                }
                repositoryVersionService.storeVersionOfComponent(upgrade.upgradeVersion());
            }
            if (!reached.equals(recorded)) {
                repositoryVersionService.storeVersionOfComponent(reached);
            }
        }
    }
}
