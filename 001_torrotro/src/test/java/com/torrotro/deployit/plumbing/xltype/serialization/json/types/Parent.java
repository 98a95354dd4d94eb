package com.torrotro.deployit.plumbing.xltype.serialization.json.types;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

@Metadata
public class Parent extends BaseConfigurationItem {
    @Property private String title;
    @Property(password = true) private String secret;
    @Property private Date due;
    @Property private int count;
    @Property private boolean flag;
    @Property private Map<String, String> labels;
    @Property private Set<String> tags;
    @Property(asContainment = true) private List<Child> children;
    @Property private Child favourite;
    @Property private List<Child> others;
}
