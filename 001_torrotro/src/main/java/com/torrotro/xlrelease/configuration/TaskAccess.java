/*
 * Holds access rules per task type. The id is built from ROOT and the type name, so each type has
 * at most one item, and lookup by type means building the same id.
 */
package com.torrotro.xlrelease.configuration;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.xlrelease.domain.BaseConfiguration;

import java.util.ArrayList;
import java.util.List;

import static com.torrotro.deployit.plugin.api.udm.Metadata.ConfigurationItemRoot.CONFIGURATION;

/**
 * Who may use one task type: everybody, or the given roles. One item per task type, named by the type.
 */
@Metadata(root = CONFIGURATION, versioned = false)
public class TaskAccess extends BaseConfiguration {
    /**
     * The parent path of every TaskAccess item, so all of them sit side by side under the
     * Configuration root.
     */
    public static final String ROOT = CONFIGURATION.getRootNodeName() + "/taskAccess";

    @Property(required = false, label = "Allowed to all")
    private boolean allowedToAll;

    @Property(required = false, label = "Roles")
    private List<String> roles = new ArrayList<>();

    public TaskAccess() {
    }

    /**
     * Keeps the caller's list itself, not a copy, so later changes to that list show through
     * getRoles.
     */
    public TaskAccess(String taskType, boolean allowedToAll, List<String> roles) {
        this.id = ROOT + "/" + taskType;
        this.allowedToAll = allowedToAll;
        this.roles = roles;
    }

    public boolean isAllowedToAll() {
        return allowedToAll;
    }

    public List<String> getRoles() {
        return roles;
    }
}
