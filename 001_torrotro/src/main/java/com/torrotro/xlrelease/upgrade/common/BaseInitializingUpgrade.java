/*
 * Lets an upgrade double as repository initialization: initializing just runs the upgrade, and the
 * component comes from its version.
 */
package com.torrotro.xlrelease.upgrade.common;

import com.torrotro.deployit.server.api.upgrade.RepositoryInitialization;
import com.torrotro.deployit.server.api.upgrade.Upgrade;

public abstract class BaseInitializingUpgrade extends Upgrade implements RepositoryInitialization {

    @Override
    public final void doInitialize() {
        doUpgrade();
    }

    @Override
    public final String getComponent() {
        return upgradeVersion().getComponent();
    }
}
