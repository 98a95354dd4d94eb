/*
 * Callback contract that receives a configuration item of type T on creation.
 */
package com.torrotro.xlrelease.repository;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

public interface PersistenceInterceptor<T extends ConfigurationItem> {

    void onCreate(T ciCreated);
}
