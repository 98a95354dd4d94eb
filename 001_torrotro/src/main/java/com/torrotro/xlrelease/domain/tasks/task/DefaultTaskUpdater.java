/*
 * Copies the editable fields of an updated task onto the original task in place and returns a
 * Changes object built from the original. Subclasses call this first and then copy their own
 * fields.
 */
package com.torrotro.xlrelease.domain.tasks.task;

import com.torrotro.xlrelease.domain.Changes;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.tasks.TaskUpdater;

import java.util.Objects;

import org.springframework.stereotype.Component;

@Component
public class DefaultTaskUpdater implements TaskUpdater {

    @Override
    public Class<? extends Task> getTaskClass() {
        return Task.class;
    }

    @Override
    public Changes update(Task original, Task updated) {
        Changes changes = new Changes();
        // Changes receives original before any of its fields are overwritten below.
        changes.update(original);
        original.setPrecondition(updated.getPrecondition());
        original.setTitle(updated.getTitle());
        original.setDescription(updated.getDescription());
        // This must be worked out before updateDates, which is given the new due date, while the
        // check needs the original's old one; for example, old null and new set gives true, and
        // both null gives false.
        boolean newDueDate = !Objects.equals(original.getDueDate(), updated.getDueDate());
        original.updateDates(updated.getScheduledStartDate(), updated.getDueDate(), updated.getPlannedDuration());
        // A new due date makes the earlier overdue and due-soon notices stale, so both flags are
        // reset and the notices can be sent again.
        if (newDueDate) {
            original.setOverdueNotified(false);
            original.setDueSoonNotified(false);
        }
        original.setTags(updated.getTags());
        original.setFlagStatus(updated.getFlagStatus());
        original.setFlagComment(updated.getFlagComment());
        original.setTeam(updated.getTeam());
        original.setWaitForScheduledStartDate(updated.isWaitForScheduledStartDate());
        original.setDelayDuringBlackout(updated.isDelayDuringBlackout());
        // The variable map is synced in place: keys that are missing from the updated map are
        // removed, then putAll adds new keys and overwrites values, so original {a, b} and updated
        // {b, c} leave {b, c} with the updated values.
        original.getVariableMapping().keySet().removeIf(k -> !updated.getVariableMapping().containsKey(k));
        original.getVariableMapping().putAll(updated.getVariableMapping());
        // The setter runs only when the owner really differs; Objects.equals also handles null
        // owners.
        if(!Objects.equals(original.getOwner(), updated.getOwner())){
            original.setOwner(updated.getOwner());
        }
        return changes;
    }
}
