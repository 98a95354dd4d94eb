package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

/** Data that a plugin keeps with a release, named by the last part of its id; its types come from plugins. */
@Metadata(virtual = true)
public class ReleaseExtension extends BaseConfigurationItem {
}
