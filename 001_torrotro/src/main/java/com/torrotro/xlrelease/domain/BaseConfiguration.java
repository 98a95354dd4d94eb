package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import static com.torrotro.deployit.plugin.api.udm.Metadata.ConfigurationItemRoot.CONFIGURATION;

/** An item stored under the Configuration root: settings and shared configurations. */
@Metadata(root = CONFIGURATION, virtual = true)
public class BaseConfiguration extends BaseConfigurationItem {
}
