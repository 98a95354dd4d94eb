/*
 * Each operation loads the owner of the variables, changes its variable list in memory and stores
 * the whole owner back. The owner is the global variables item or a release. The variable id
 * decides which one: ids below GLOBAL_VARIABLES_ID belong to the global item, and any other id to
 * the release that Ids.releaseIdFrom derives from it. New variables get their ids from
 * fixUpVariableIds with the CiIdService. Lookups go through find, which throws NotFoundException
 * when no variable has the id.
 */
package com.torrotro.xlrelease.service;

import com.google.common.base.Strings;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.api.v1.forms.VariableOrValue;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.variables.GlobalVariables;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.repository.CiCloneHelper;
import com.torrotro.xlrelease.repository.ConfigurationRepository;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.ReleaseRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import static com.torrotro.xlrelease.variable.VariableHelper.GLOBAL_VARIABLES_ID;
import static com.torrotro.xlrelease.variable.VariableHelper.isGlobalVariableId;
import static com.torrotro.xlrelease.variable.VariablePersistenceHelper.fixUpVariableIds;
import static com.torrotro.xlrelease.variable.VariablePersistenceHelper.scanAndBuildNewVariables;

/**
 * Variables by id, of a release or template or the global ones, which are kept together as one
 * stored item (GLOBAL_VARIABLES_ID).
 */
@Service
public class VariableService {
    private final ReleaseRepository releaseRepository;
    private final ConfigurationRepository configurationRepository;
    private final ArchivingService archivingService;
    private final CiIdService ciIdService;

    @Autowired
    public VariableService(ReleaseRepository releaseRepository, ConfigurationRepository configurationRepository, ArchivingService archivingService, CiIdService ciIdService) {
        this.releaseRepository = releaseRepository;
        this.configurationRepository = configurationRepository;
        this.archivingService = archivingService;
        this.ciIdService = ciIdService;
    }

    /** The stored global variables, or none when they were never stored. */
    public GlobalVariables findGlobalVariablesOrEmpty() {
        GlobalVariables stored = configurationRepository.find(GLOBAL_VARIABLES_ID);
        // When nothing is stored, a new, unsaved item with the global id is built from the type
        // descriptor, so callers can add to it and store it.
        return stored != null ? stored : Type.valueOf(GlobalVariables.class).getDescriptor().newInstance(GLOBAL_VARIABLES_ID);
    }

    public Variable findById(String variableId) {
        if (isGlobalVariableId(variableId)) {
            // Global ids never reach the release repository; an unknown global id throws
            // NotFoundException from find.
            return find(findGlobalVariablesOrEmpty().getVariables(), variableId);
        }
        return find(releaseRepository.findById(Ids.releaseIdFrom(variableId)).getVariables(), variableId);
    }

    /** As findById, also in the releases that were archived. */
    public Variable findByIdIncludingArchived(String variableId) {
        if (!isGlobalVariableId(variableId)) {
            String releaseId = Ids.releaseIdFrom(variableId);
            // The archive is read only when the release is no longer live but is archived; every
            // other case, including not found, goes to findById.
            if (!releaseRepository.exists(releaseId) && archivingService.exists(releaseId)) {
                return find(archivingService.getRelease(releaseId).getVariables(), variableId);
            }
        }
        return findById(variableId);
    }

    public Variable addGlobalVariable(Variable variable) {
        GlobalVariables globalVariables = findGlobalVariablesOrEmpty();
        globalVariables.getVariables().add(variable);
        // Ids are fixed after the add, so the new variable gets an id below GLOBAL_VARIABLES_ID
        // before it is stored.
        fixUpVariableIds(GLOBAL_VARIABLES_ID, globalVariables.getVariables(), ciIdService);
        // createOrUpdate also covers the first global variable, when the item was never stored
        // before.
        configurationRepository.createOrUpdate(globalVariables);
        return variable;
    }

    public Variable updateGlobalVariable(Variable variable) {
        GlobalVariables globalVariables = findGlobalVariablesOrEmpty();
        List<Variable> variables = globalVariables.getVariables();
        // find throws before indexOf when the id is missing; the new variable takes the old one's
        // position in the list.
        variables.set(variables.indexOf(find(variables, variable.getId())), variable);
        configurationRepository.update(globalVariables);
        return variable;
    }

    public void deleteGlobalVariable(String variableId) {
        GlobalVariables globalVariables = findGlobalVariablesOrEmpty();
        globalVariables.getVariables().remove(find(globalVariables.getVariables(), variableId));
        configurationRepository.update(globalVariables);
    }

    /** Adds the variable to the release or template, with an id below it. */
    public Variable createVariable(String containerId, Variable variable) {
        Release release = releaseRepository.findById(containerId);
        // If this check throws, nothing has been added or stored yet.
        release.checkVariableCanBeAdded(variable);
        release.getVariables().add(variable);
        fixUpVariableIds(containerId, release.getVariables(), ciIdService);
        releaseRepository.update(release);
        return variable;
    }

    /** Stores the variable in place of the release's variable of the same id. */
    public Variable updateVariable(String variableId, Variable variable) {
        Release release = releaseRepository.findById(Ids.releaseIdFrom(variableId));
        List<Variable> variables = release.getVariables();
        // The id from the argument replaces any id on the variable, so it stays in the same slot
        // and under the same release.
        variable.setId(variableId);
        variables.set(variables.indexOf(find(variables, variableId)), variable);
        releaseRepository.update(release);
        return variable;
    }

    /** As updateVariable, for a variable given another key: the references to the old key follow it. */
    public Variable renameVariable(String variableId, Variable variable) {
        Release release = releaseRepository.findById(Ids.releaseIdFrom(variableId));
        List<Variable> variables = release.getVariables();
        // The old variable is fetched before the new one replaces it, because its key is needed to
        // redirect the references.
        Variable old = find(variables, variableId);
        release.checkVariableCanBeAdded(variable);
        variable.setId(variableId);
        variables.set(variables.indexOf(old), variable);
        // Maps the old key to a reference to the new key, for example key "env" renamed to "stage"
        // maps "env" to "${stage}".
        release.replaceVariableReferences(Collections.singletonMap(old.getKey(), "${" + variable.getKey() + "}"));
        releaseRepository.update(release);
        return variable;
    }

    /**
     * Puts the other variable ("${key}", added when the release has none of that key) or the
     * value where the release refers to the variable.
     */
    public void replaceVariable(Variable variable, VariableOrValue replacement) {
        Release release = releaseRepository.findById(Ids.releaseIdFrom(variable.getId()));
        String text = replacement.getVariable();
        if (Strings.isNullOrEmpty(text)) {
            // A clone takes the new value, so the variable itself stays unchanged while its type
            // turns the value into text.
            Variable value = CiCloneHelper.cloneCi(variable);
            value.setUntypedValue(replacement.getValue());
            text = value.getValueAsString();
        }
        release.replaceVariableReferences(Collections.singletonMap(variable.getKey(), text));
        // Scanning afterwards adds variables for references the replacement brought in, such as a
        // "${other}" the release did not have yet.
        scanAndBuildNewVariables(release, release, ciIdService);
        releaseRepository.update(release);
    }

    public void deleteVariable(String variableId) {
        Release release = releaseRepository.findById(Ids.releaseIdFrom(variableId));
        // A missing id throws from find before anything is stored.
        release.getVariables().remove(find(release.getVariables(), variableId));
        releaseRepository.update(release);
    }

    /** Stores the release with these variables, in this order; new ones get their ids. */
    public Release updateReleaseVariables(Release release, List<Variable> variables) {
        // Copies the given list, so later changes to the caller's list don't reach the release.
        release.setVariables(new ArrayList<>(variables));
        fixUpVariableIds(release.getId(), release.getVariables(), ciIdService);
        return releaseRepository.update(release);
    }

    private static Variable find(List<Variable> variables, String variableId) {
        // Returns the first variable whose id equals the given one; no match throws
        // NotFoundException naming the id.
        return variables.stream().filter(variable -> variableId.equals(variable.getId())).findFirst()
                .orElseThrow(() -> new NotFoundException("Variable [%s] not found", variableId));
    }
}
