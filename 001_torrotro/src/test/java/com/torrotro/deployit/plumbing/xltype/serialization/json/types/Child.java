package com.torrotro.deployit.plumbing.xltype.serialization.json.types;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

@Metadata
public class Child extends BaseConfigurationItem {
    @Property(defaultValue = "LOW") private Level level;

    public enum Level { LOW, HIGH }
}
