// Replacement for the platform's upgrade strategy (the platform library is not available):
// decides whether pending upgrades may run.
package com.torrotro.deployit.upgrade;

import com.torrotro.deployit.server.api.upgrade.Upgrade;

import java.util.List;

public interface UpgradeStrategy {

    boolean accept(List<Upgrade> pendingUpgrades);
}
