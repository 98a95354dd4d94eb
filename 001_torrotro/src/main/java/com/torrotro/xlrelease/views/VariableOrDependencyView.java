/*
 * Represents a dependency target either as a concrete node or as a variable name; the constructor
 * fills exactly one of the two fields.
 */
package com.torrotro.xlrelease.views;

import com.torrotro.xlrelease.domain.Dependency;

public class VariableOrDependencyView {
    private String variable;
    private DependencyNode value;

    public VariableOrDependencyView() {
    }

    public VariableOrDependencyView(Dependency dependency) {
        // Archived dependencies build the node from the dependency itself, whatever the state of
        // the target.
        if (dependency.isArchived()) {
            this.value = new DependencyNode(dependency);
        } else if(!dependency.hasVariableTarget()
                && (dependency.hasResolvedTarget() || dependency.getTargetId() == null)
        ) {
            // Reached only for a non-variable target that is either resolved or has no id. A
            // resolved target becomes a node from that target. A null target id gives an empty
            // node, so value is never null on this path.
            if (dependency.hasResolvedTarget()) {
                this.value = new DependencyNode(dependency.getTarget());
            } else {
                this.value = new DependencyNode();
            }
        } else {
            // Every remaining case lands here, such as a variable target or an unresolved non-null
            // id, and stores the raw target id as variable while leaving value null.
            this.variable = dependency.getTargetId();
        }
    }

    public String getVariable() {
        return variable;
    }

    public void setVariable(String variable) {
        this.variable = variable;
    }

    public DependencyNode getValue() {
        return value;
    }

    public void setValue(DependencyNode value) {
        this.value = value;
    }
}
