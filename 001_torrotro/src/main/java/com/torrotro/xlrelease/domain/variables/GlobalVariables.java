/*
 * A configuration item that holds a mutable list of variables, with lookups by key built on
 * demand.
 */
package com.torrotro.xlrelease.domain.variables;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.torrotro.deployit.plugin.api.udm.Metadata.ConfigurationItemRoot.CONFIGURATION;

/** The variables that every release sees as "${global.name}". */
@Metadata(root = CONFIGURATION, versioned = false)
public class GlobalVariables extends BaseConfigurationItem {

    @Property(required = false, asContainment = true)
    private List<Variable> variables = new ArrayList<>();

    public List<Variable> getVariables() {
        return variables;
    }

    public void setVariables(List<Variable> variables) {
        this.variables = variables;
    }

    /**
     * Appends without checking for a duplicate key and returns its argument, so the caller can
     * keep working with the added variable.
     */
    public Variable addVariable(Variable variable) {
        variables.add(variable);
        return variable;
    }

    /**
     * Builds a new map on every call, in list order. For a duplicate key the later variable wins
     * but keeps the first one's position, because LinkedHashMap keeps insertion order when a key
     * is put again; for example, keys a, b, a give a mapped to the third variable, then b.
     */
    public Map<String, Variable> getVariablesByKeys() {
        Map<String, Variable> byKey = new LinkedHashMap<>();
        variables.forEach(variable -> byKey.put(variable.getKey(), variable));
        return byKey;
    }
}
