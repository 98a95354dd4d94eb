package com.torrotro.xlrelease.domain.variables;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

/** The settings of a ValueProvider, held by a variable; its types come from plugins. */
@Metadata(virtual = true)
public class ValueProviderConfiguration extends BaseConfigurationItem {
}
