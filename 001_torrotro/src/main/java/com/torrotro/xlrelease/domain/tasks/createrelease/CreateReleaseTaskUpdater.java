/*
 * Extends the default task update with create-release fields. After the base merge, it copies
 * title, template id, created release id, start flag and tags from the updated task onto the
 * original. It then replaces the template variables: those dropped by the update are removed from
 * the change set by id, and the new list gets fixed-up ids and is recorded as updated. The
 * original is modified in place, and the change set is returned.
 */
package com.torrotro.xlrelease.domain.tasks.createrelease;

import com.torrotro.xlrelease.domain.Changes;
import com.torrotro.xlrelease.domain.CreateReleaseTask;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.tasks.task.DefaultTaskUpdater;
import com.torrotro.xlrelease.service.CiIdService;
import com.torrotro.xlrelease.variable.VariablePersistenceHelper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CreateReleaseTaskUpdater extends DefaultTaskUpdater {

    private CiIdService ciIdService;

    @Autowired
    public CreateReleaseTaskUpdater(CiIdService ciIdService) {
        this.ciIdService = ciIdService;
    }

    @Override
    public Class<? extends Task> getTaskClass() {
        return CreateReleaseTask.class;
    }

    @Override
    public Changes update(Task original, Task updated) {
        Changes changes = super.update(original, updated);
        CreateReleaseTask updatedTask = (CreateReleaseTask) updated;
        CreateReleaseTask originalTask = (CreateReleaseTask) original;
        originalTask.setNewReleaseTitle(updatedTask.getNewReleaseTitle());
        originalTask.setTemplateId(updatedTask.getTemplateId());
        originalTask.setCreatedReleaseId(updatedTask.getCreatedReleaseId());
        originalTask.setStartRelease(updatedTask.getStartRelease());
        originalTask.setReleaseTags(updatedTask.getReleaseTags());

        // Uses contains, so whether a variable counts as dropped depends on how Variable defines
        // equality.
        originalTask.getTemplateVariables().stream().filter(v -> !updatedTask.getTemplateVariables().contains(v)).forEach(v -> changes.remove(v.getId()));
        originalTask.setTemplateVariables(updatedTask.getTemplateVariables());
        VariablePersistenceHelper.fixUpVariableIds(originalTask.getId(), originalTask.getTemplateVariables(), ciIdService);
        changes.updateAll(originalTask.getTemplateVariables());

        // The risk profile is copied only when the original task's type defines that property.
        if(originalTask.hasProperty("riskProfile")) {
            originalTask.setProperty("riskProfile", updated.getProperty("riskProfile"));
        }

        return changes;
    }
}
