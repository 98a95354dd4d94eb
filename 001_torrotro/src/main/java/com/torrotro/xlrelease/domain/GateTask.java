/*
 * Holds a gate's conditions and dependencies and works out from them whether the gate may complete
 * and whether it must fail because a dependency was aborted. When run, it passes itself to
 * changes.executeTask after the inherited run.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/** Waits until its conditions are checked and the releases, phases or tasks it depends on are done. */
@Metadata(description = "A gate that waits for conditions and dependencies")
public class GateTask extends Task {

    @Property(required = false, asContainment = true)
    private List<GateCondition> conditions = new ArrayList<>();

    @Property(required = false, asContainment = true)
    private List<Dependency> dependencies = new ArrayList<>();

    /** A gate is not automated, yet its executor checks it as soon as it starts. */
    @Override
    void run(Changes changes) {
        // The inherited run comes first; the executor call is made after it on the same Changes.
        super.run(changes);
        changes.executeTask(this);
    }

    public void addCondition(GateCondition condition) {
        conditions.add(condition);
    }

    public GateCondition getCondition(String conditionId) {
        // Ids are compared with Objects.equals, so a null id matches a condition whose id is null;
        // an unknown id throws NotFoundException naming both ids.
        return conditions.stream().filter(condition -> Objects.equals(condition.getId(), conditionId)).findFirst()
                .orElseThrow(() -> new NotFoundException("Condition [%s] not found on gate [%s]", conditionId, getId()));
    }

    /** Every condition is checked and every dependency is done. */
    public boolean isCompletable() {
        // Empty lists match vacuously, so a gate with no conditions and no dependencies is
        // completable at once.
        return conditions.stream().allMatch(GateCondition::isChecked) && getDependencies().stream().allMatch(Dependency::isDone);
    }

    public boolean hasAbortedDependencies() {
        return getDependencies().stream().anyMatch(Dependency::isAborted);
    }

    public String getAbortedDependencyTitles() {
        // Joins the titles of aborted targets with ", ", e.g. "Release A, Phase 2", and gives ""
        // when none are aborted; isAborted is false for unresolved targets, so getTarget is never
        // null here.
        return getDependencies().stream().filter(Dependency::isAborted).map(dependency -> dependency.getTarget().getTitle()).collect(Collectors.joining(", "));
    }

    public List<GateCondition> getConditions() {
        return conditions;
    }

    public void setConditions(List<GateCondition> conditions) {
        this.conditions = conditions;
    }

    public List<Dependency> getDependencies() {
        return dependencies;
    }

    public void setDependencies(List<Dependency> dependencies) {
        this.dependencies = dependencies;
    }
}
