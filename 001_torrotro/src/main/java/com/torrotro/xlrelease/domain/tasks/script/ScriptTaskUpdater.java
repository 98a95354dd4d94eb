/*
 * Applies edits to script tasks: it runs the default field copy first, then also copies the script
 * text onto the original task.
 */
package com.torrotro.xlrelease.domain.tasks.script;

import com.torrotro.xlrelease.domain.Changes;
import com.torrotro.xlrelease.domain.ScriptTask;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.tasks.task.DefaultTaskUpdater;

import org.springframework.stereotype.Component;

@Component
public class ScriptTaskUpdater extends DefaultTaskUpdater {

    @Override
    public Class<? extends Task> getTaskClass() {
        return ScriptTask.class;
    }

    @Override
    public Changes update(Task original, Task updated) {
        Changes changes = super.update(original, updated);
        // Both casts assume the caller passes ScriptTasks; any other Task type throws
        // ClassCastException here, after the parent call has already changed original.
        ScriptTask updatedScriptTask = (ScriptTask) updated;
        ScriptTask originalScriptTask = (ScriptTask) original;

        // The script is copied after the parent call built the returned Changes object.
        originalScriptTask.setScript(updatedScriptTask.getScript());

        return changes;
    }
}
