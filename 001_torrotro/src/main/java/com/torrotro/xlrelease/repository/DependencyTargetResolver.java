/*
 * Looks the target id up through CiStorage and sets the result on the dependency. It fails with
 * TargetIdResolutionFailedException when the id is still a variable or names nothing that is a
 * PlanItem.
 */
package com.torrotro.xlrelease.repository;

import com.torrotro.xlrelease.domain.Dependency;
import com.torrotro.xlrelease.domain.PlanItem;
import com.torrotro.xlrelease.domain.tasks.gate.TargetIdResolutionFailedException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/** Finds the release, phase or task that a dependency's target id names. */
@Component
public class DependencyTargetResolver {
    private final CiStorage ciStorage;

    @Autowired
    public DependencyTargetResolver(CiStorage ciStorage) {
        this.ciStorage = ciStorage;
    }

    public void resolveTarget(Dependency dependency) {
        String targetId = dependency.getTargetId();
        // Checked first, because a variable name is not an id that storage could find.
        if (dependency.hasVariableTarget()) {
            throw new TargetIdResolutionFailedException(String.format("The variable %s of dependency %s has no value", targetId, dependency.getId()));
        }
        Object target = ciStorage.read(targetId);
        // Also true when nothing is stored under the id, since read returns null and instanceof is
        // false for null.
        if (!(target instanceof PlanItem)) {
            throw new TargetIdResolutionFailedException(String.format("The target %s of dependency %s is not a release, phase or task", targetId, dependency.getId()));
        }
        dependency.setTarget((PlanItem) target);
    }
}
