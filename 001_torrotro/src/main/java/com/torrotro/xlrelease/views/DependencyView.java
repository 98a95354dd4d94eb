/*
 * Pairs a dependency's id with its target, which holds either a variable name or a node.
 * hasFixedTarget decides which of the two counts, and toTargetIdOrVariable turns the view back
 * into the single string used for the target.
 */
package com.torrotro.xlrelease.views;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.torrotro.deployit.plumbing.id.DomainIdDeserializer;
import com.torrotro.deployit.plumbing.id.DomainIdSerializer;
import com.torrotro.xlrelease.domain.Dependency;

/** A dependency of a gate: its target is a release, phase or task, or a variable holding its id. */
public class DependencyView {
    @JsonSerialize(using = DomainIdSerializer.class)
    @JsonDeserialize(using = DomainIdDeserializer.class)
    private String id;
    private VariableOrDependencyView target;

    public DependencyView() {
    }

    public DependencyView(Dependency dependency) {
        this.id = dependency.getId();
        this.target = new VariableOrDependencyView(dependency);
    }

    /**
     * Fixed only when no variable is set and a node is present; a variable, even with a node
     * alongside, makes the target not fixed.
     */
    public boolean hasFixedTarget() {
        return target != null && target.getVariable() == null && target.getValue() != null;
    }

    /** The id of the task, else the phase, else the release of the target node. */
    public String toTargetId() {
        // Needs target and its node to be present; call hasFixedTarget first, as
        // toTargetIdOrVariable does.
        DependencyNode node = target.getValue();
        return node.getTaskId() != null ? node.getTaskId() : node.getPhaseId() != null ? node.getPhaseId() : node.getReleaseId();
    }

    public String toTargetIdOrVariable() {
        // With no target at all the result is null; otherwise, when not fixed, it is the variable
        // name, which may itself be null.
        return hasFixedTarget() ? toTargetId() : target == null ? null : target.getVariable();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public VariableOrDependencyView getTarget() {
        return target;
    }

    public void setTarget(VariableOrDependencyView target) {
        this.target = target;
    }
}
