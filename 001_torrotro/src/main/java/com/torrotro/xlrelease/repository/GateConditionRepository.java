/*
 * Keeps gate conditions inside their release. Each write loads the gate from the stored release
 * using the parent part of the condition id, changes the gate's condition list there, and saves
 * that freshly read release. Its token therefore matches the stored one unless someone saves in
 * between.
 */
package com.torrotro.xlrelease.repository;

import com.torrotro.xlrelease.domain.GateCondition;
import com.torrotro.xlrelease.domain.GateTask;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.variables.Variable;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Conditions of gates: each write reads the stored release, puts the condition (and the new
 * variables that it uses) into its gate there, and saves the release.
 */
@Repository
public class GateConditionRepository {
    private final ReleaseRepository releaseRepository;

    @Autowired
    public GateConditionRepository(ReleaseRepository releaseRepository) {
        this.releaseRepository = releaseRepository;
    }

    public GateCondition findById(String conditionId) {
        return releaseRepository.findItem(conditionId, GateCondition.class);
    }

    public void create(GateCondition condition, List<Variable> variables) {
        update(condition, variables);
    }

    public void update(GateCondition condition, List<Variable> variables) {
        // The condition id must sit directly below its gate: ".../Task5/GateCondition1" gives the
        // gate ".../Task5". Any other id fails in findItem with NotFoundException.
        GateTask gate = releaseRepository.findItem(Ids.getParentId(condition.getId()), GateTask.class);
        Release release = gate.getRelease();
        List<GateCondition> conditions = gate.getConditions();
        int index = indexOf(conditions, condition.getId());
        // A condition with a new id is appended; one with a stored id replaces the stored
        // condition at the same position.
        if (index < 0) {
            conditions.add(condition);
        } else {
            conditions.set(index, condition);
        }
        for (Variable variable : variables) {
            // Variables are matched by id, so a variable the release already has is left as
            // stored, not replaced.
            if (indexOf(release.getVariables(), variable.getId()) < 0) {
                release.getVariables().add(variable);
            }
        }
        releaseRepository.update(release);
    }

    public void delete(GateCondition condition) {
        GateTask gate = releaseRepository.findItem(Ids.getParentId(condition.getId()), GateTask.class);
        gate.getConditions().removeIf(c -> condition.getId().equals(c.getId()));
        releaseRepository.update(gate.getRelease());
    }

    /**
     * Returns the position of the first item with the id, or -1. Items with a null id never match.
     */
    static int indexOf(List<? extends com.torrotro.deployit.plugin.api.udm.ConfigurationItem> items, String id) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId() != null && items.get(i).getId().equals(id)) {
                return i;
            }
        }
        return -1;
    }
}
