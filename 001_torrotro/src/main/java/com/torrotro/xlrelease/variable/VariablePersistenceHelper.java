/*
 * Creates variables for the keys an item refers to but its release lacks, then gives those
 * variables ids that sit directly under their container. The scan runs first and the id pass
 * second, so every variable returned from the scan has an id under the release. The id pass can
 * also run alone on any list of variables.
 */
package com.torrotro.xlrelease.variable;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.service.CiIdService;

import java.util.List;
import java.util.Objects;

/** Variables made for the references that items hold, and the ids of variables. */
public final class VariablePersistenceHelper {

    /**
     * Static methods only; no instance is ever made.
     */
    private VariablePersistenceHelper() {
    }

    /**
     * Adds to the release a text variable for each key that the item refers to and the release
     * does not define, each with an id below the release; returns the added variables.
     */
    public static List<Variable> scanAndBuildNewVariables(Release release, ConfigurationItem item, CiIdService ciIdService) {
        // The release adds the new variables itself; the returned list holds only those new ones,
        // so the id pass below touches nothing that was already defined.
        List<Variable> added = release.scanAndAddNewVariables(item);
        fixUpVariableIds(release.getId(), added, ciIdService);
        return added;
    }

    /**
     * Gives a new id below the container to each variable whose id is not directly below it; with
     * no container, the ids are cleared.
     */
    public static void fixUpVariableIds(String containerId, List<Variable> variables, CiIdService ciIdService) {
        for (Variable variable : variables) {
            if (containerId == null) {
                variable.setId(null);
            } else if (variable.getId() == null || !Objects.equals(Ids.getParentId(variable.getId()), containerId)) {
                variable.setId(ciIdService.getUniqueId("Variable", containerId));
            }
        }
    }
}
