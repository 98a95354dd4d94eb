/*
 * Configures the platform upgrader with the given strategy, force flag and version service.
 */
package com.torrotro.xlrelease.upgrade;

import com.torrotro.deployit.upgrade.UpgradeStrategy;
import com.torrotro.deployit.upgrade.Upgrader;
import com.torrotro.xlplatform.upgrade.RepositoryVersionService;

public class XLReleaseUpgrader extends Upgrader {

    public XLReleaseUpgrader(UpgradeStrategy upgradeStrategy, boolean forceUpgrades, RepositoryVersionService repositoryVersionService) {
        super(upgradeStrategy, forceUpgrades, repositoryVersionService);
        // Runs after the parent constructor, adding the deployit component name.
        addComponent("deployit");
    }
}
