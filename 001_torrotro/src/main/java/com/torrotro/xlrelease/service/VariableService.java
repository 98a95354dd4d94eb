package com.torrotro.xlrelease.service;

import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.variables.GlobalVariables;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.repository.ConfigurationRepository;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.ReleaseRepository;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import static com.torrotro.xlrelease.variable.VariableHelper.GLOBAL_VARIABLES_ID;
import static com.torrotro.xlrelease.variable.VariableHelper.isGlobalVariableId;
import static com.torrotro.xlrelease.variable.VariablePersistenceHelper.fixUpVariableIds;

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
        if (configurationRepository.exists(GLOBAL_VARIABLES_ID)) {
            return configurationRepository.read(GLOBAL_VARIABLES_ID);
        }
        return Type.valueOf(GlobalVariables.class).getDescriptor().newInstance(GLOBAL_VARIABLES_ID);
    }

    public Variable findById(String variableId) {
        if (isGlobalVariableId(variableId)) {
            return find(findGlobalVariablesOrEmpty().getVariables(), variableId);
        }
        return find(releaseRepository.findById(Ids.releaseIdFrom(variableId)).getVariables(), variableId);
    }

    /** As findById, also in the releases that were archived. */
    public Variable findByIdIncludingArchived(String variableId) {
        if (!isGlobalVariableId(variableId)) {
            String releaseId = Ids.releaseIdFrom(variableId);
            if (!releaseRepository.exists(releaseId) && archivingService.exists(releaseId)) {
                return find(archivingService.getRelease(releaseId).getVariables(), variableId);
            }
        }
        return findById(variableId);
    }

    public Variable addGlobalVariable(Variable variable) {
        GlobalVariables globalVariables = findGlobalVariablesOrEmpty();
        globalVariables.getVariables().add(variable);
        fixUpVariableIds(GLOBAL_VARIABLES_ID, globalVariables.getVariables(), ciIdService);
        configurationRepository.createOrUpdate(globalVariables);
        return variable;
    }

    public Variable updateGlobalVariable(Variable variable) {
        GlobalVariables globalVariables = findGlobalVariablesOrEmpty();
        List<Variable> variables = globalVariables.getVariables();
        variables.set(variables.indexOf(find(variables, variable.getId())), variable);
        configurationRepository.update(globalVariables);
        return variable;
    }

    public void deleteGlobalVariable(String variableId) {
        GlobalVariables globalVariables = findGlobalVariablesOrEmpty();
        globalVariables.getVariables().remove(find(globalVariables.getVariables(), variableId));
        configurationRepository.update(globalVariables);
    }

    /** Stores the release with these variables, in this order; new ones get their ids. */
    public Release updateReleaseVariables(Release release, List<Variable> variables) {
        release.setVariables(new ArrayList<>(variables));
        fixUpVariableIds(release.getId(), release.getVariables(), ciIdService);
        return releaseRepository.update(release);
    }

    private static Variable find(List<Variable> variables, String variableId) {
        return variables.stream().filter(variable -> variableId.equals(variable.getId())).findFirst()
                .orElseThrow(() -> new NotFoundException("Variable [%s] not found", variableId));
    }
}
