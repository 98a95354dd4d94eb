// Replacement for the platform's repository initialization (the platform library is not
// available): work done once, when the repository of its component is new.
package com.torrotro.deployit.server.api.upgrade;

public interface RepositoryInitialization {

    void doInitialize();

    String getComponent();
}
