/*
 * Records a gate's target either as a raw string (an id or a ${...} reference) or as a resolved
 * PlanItem, and answers whether that target has finished or was aborted. The archived flag
 * overrides both answers: it makes isDone true and isAborted false. GateTask combines these
 * answers across all of its dependencies.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.xlrelease.domain.status.PhaseStatus;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;

/**
 * What a gate waits for: a release, phase or task, given by its id or by a variable ("${name}")
 * that holds the id. Once resolved, the target refers to the plan item itself; when the target is
 * archived the dependency counts as done.
 */
@Metadata
public class Dependency extends BaseConfigurationItem {

    @Property(required = false)
    private String targetId;

    /**
     * Holds the resolved item; while it is null, only targetId describes the target.
     */
    @Property(required = false)
    private PlanItem target;

    @Property(required = false, hidden = true)
    private boolean archived;

    /** The id or variable given, or the id of the resolved target. */
    public String getTargetId() {
        // A set targetId always wins; the target's id is returned only when targetId is null and a
        // target exists, and when both are null the result is null.
        return targetId != null || target == null ? targetId : target.getId();
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public PlanItem getTarget() {
        return target;
    }

    public void setTarget(PlanItem target) {
        this.target = target;
    }

    public boolean hasResolvedTarget() {
        return target != null;
    }

    public boolean hasVariableTarget() {
        // Looks only for the opening "${", so "a${b" also counts; a null targetId gives false.
        return targetId != null && targetId.contains("${");
    }

    public boolean isArchived() {
        return archived;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    /** The target has ended well: completed (or skipped), or archived. */
    boolean isDone() {
        if (archived) {
            return true;
        }
        if (target instanceof Release) {
            // For a release only COMPLETED counts; every other status, aborted included, is not
            // done.
            return ((Release) target).getStatus() == ReleaseStatus.COMPLETED;
        }
        if (target instanceof Phase) {
            return ((Phase) target).isDone();
        }
        // An unresolved (null) target fails every instanceof check and ends here as false.
        return target instanceof Task && ((Task) target).isDone();
    }

    boolean isAborted() {
        // An unresolved target is never aborted, so it cannot make a gate fail through this check.
        if (archived || target == null) {
            return false;
        }
        if (target instanceof Release) {
            return ((Release) target).isAborted();
        }
        if (target instanceof Phase) {
            return ((Phase) target).getStatus() == PhaseStatus.ABORTED;
        }
        // Any target that is neither a release nor a phase is cast to Task; another PlanItem
        // subtype would throw ClassCastException.
        return ((Task) target).isAborted();
    }
}
