/*
 * Creates, updates and deletes checklist conditions on gate tasks. Each operation loads the parent
 * gate, rejects gates that are no longer updatable, changes the condition, persists it and
 * publishes a matching event. New condition ids are generated under the gate's id, and update and
 * delete recover that gate id from the condition id through getParentId. Create and update also
 * rescan the gate's release for variables and hand the new ones to the repository together with
 * the condition.
 */
package com.torrotro.xlrelease.service;

import com.codahale.metrics.annotation.Timed;
import com.torrotro.xlrelease.domain.GateCondition;
import com.torrotro.xlrelease.domain.GateTask;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.events.GateConditionCreatedEvent;
import com.torrotro.xlrelease.domain.events.GateConditionDeletedEvent;
import com.torrotro.xlrelease.domain.events.GateConditionUpdatedEvent;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.repository.GateConditionRepository;
import com.torrotro.xlrelease.repository.TaskRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import static com.google.common.base.Preconditions.checkArgument;
import static com.torrotro.xlrelease.repository.CiCloneHelper.cloneCi;
import static com.torrotro.xlrelease.repository.Ids.getParentId;
import static com.torrotro.xlrelease.variable.VariablePersistenceHelper.scanAndBuildNewVariables;

@Service
public class GateConditionService {

    /**
     * Title used when a condition is created without text.
     */
    private static final String DEFAULT_TITLE = "New Condition";
    private CiIdService ciIdService;
    private GateConditionRepository gateConditionRepository;
    private XLReleaseEventBus eventBus;
    private TaskRepository taskRepository;

    @Autowired
    public GateConditionService(CiIdService ciIdService,
                                XLReleaseEventBus eventBus,
                                TaskRepository taskRepository,
                                GateConditionRepository gateConditionRepository) {
        this.ciIdService = ciIdService;
        this.eventBus = eventBus;
        this.gateConditionRepository = gateConditionRepository;
        this.taskRepository = taskRepository;
    }

    @Timed
    public GateCondition create(String parentId) {
        // Delegates to the two-argument create with the default title.
        return create(parentId, DEFAULT_TITLE);
    }

    @Timed
    public GateCondition create(String gateId, String text) {
        GateTask gate = taskRepository.findById(gateId);
        // Throws IllegalArgumentException for a finished gate, before any id is reserved or
        // anything is stored.
        checkArgument(gate.isUpdatable(), "You can't add a condition to a finished gate");
        GateCondition condition = new GateCondition();
        // The id is generated with the gate id as parent, which is what lets getParentId find the
        // gate again in update and delete.
        condition.setId(ciIdService.getUniqueId(condition.getType(), gateId));
        condition.setTitle(text);
        // The condition is added to the gate before the variable scan, so the scan runs over the
        // gate with the new condition included.
        gate.addCondition(condition);
        List<Variable> variables = updateVariables(gate);

        gateConditionRepository.create(condition, variables);
        eventBus.publish(new GateConditionCreatedEvent(gate, condition));
        return condition;
    }

    @Timed
    public GateCondition findById(String conditionId) {
        return gateConditionRepository.findById(conditionId);
    }

    @Timed
    public GateCondition update(String conditionId, GateCondition updatedCondition) {

        // Relies on condition ids being nested under their gate id.
        String gateId = getParentId(conditionId);
        GateTask gate = taskRepository.findById(gateId);
        checkArgument(gate.isUpdatable(), "You can't update a condition of a finished gate.");

        GateCondition condition = gate.getCondition(conditionId);
        // The clone is taken before mutation so the event can carry both the old and the new
        // condition.
        GateCondition originalCondition = cloneCi(condition);
        // Only the checked flag and the title are copied from the request; any other field in
        // updatedCondition is ignored.
        condition.setChecked(updatedCondition.isChecked());
        condition.setTitle(updatedCondition.getTitle());

        List<Variable> variables = updateVariables(gate);

        gateConditionRepository.update(condition, variables);

        eventBus.publish(new GateConditionUpdatedEvent(gate, originalCondition, condition));

        return condition;
    }

    private List<Variable> updateVariables(GateTask gate) {
        Release release = gate.getRelease();
        // Scans the whole release holding the gate and returns the variables it builds, which the
        // repository stores alongside the condition.
        return scanAndBuildNewVariables(release, gate, ciIdService);
    }

    @Timed
    public void delete(String conditionId) {
        String gateId = getParentId(conditionId);
        GateTask gate = taskRepository.findById(gateId);
        checkArgument(gate.isUpdatable(), "You can't delete a condition from a finished gate");

        // The condition is loaded from the repository rather than from the gate, and no variable
        // rescan is done on delete.
        GateCondition gateCondition = findById(conditionId);
        gateConditionRepository.delete(gateCondition);
        eventBus.publish(new GateConditionDeletedEvent(gate, gateCondition));
    }
}
