// Replacement for the platform's repository factory (the platform library is not available): hands
// out the repository that references of read items are resolved against.
package com.torrotro.deployit.engine.spi.services;

import com.torrotro.deployit.plugin.api.services.Repository;

public interface RepositoryFactory {

    Repository create();
}
