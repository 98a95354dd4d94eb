// Replacement for the platform's upgrade step (the platform library is not available): work done
// once on a repository of its component whose recorded version is older than the step's.
package com.torrotro.deployit.server.api.upgrade;

public abstract class Upgrade {

    public abstract void doUpgrade();

    public abstract Version upgradeVersion();

    public String getComponent() {
        return upgradeVersion().getComponent();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " (" + upgradeVersion() + ")";
    }
}
