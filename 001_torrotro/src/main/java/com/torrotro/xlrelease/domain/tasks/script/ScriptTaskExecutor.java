/*
 * Runs script tasks by handing each one to the script service that the shared base picks for it,
 * together with success and failure callbacks also built by that base. The constructor only
 * forwards its collaborators to the base class.
 */
package com.torrotro.xlrelease.domain.tasks.script;

import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.domain.ScriptTask;
import com.torrotro.xlrelease.domain.tasks.BaseScriptTaskExecutor;
import com.torrotro.xlrelease.repository.TaskRepository;
import com.torrotro.xlrelease.script.ScriptService;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ScriptTaskExecutor extends BaseScriptTaskExecutor<ScriptTask> {

    @Autowired
    public ScriptTaskExecutor(TaskRepository taskRepository,
                              ReleaseActorService releaseActorService,
                              Collection<? extends ScriptService> scriptServices) {
        super(taskRepository, releaseActorService, scriptServices);
    }

    @Override
    public Class<? extends ScriptTask> getTaskClass() {
        return ScriptTask.class;
    }

    @Override
    public void execute(ScriptTask task) {
        // Both callbacks are built from this task before the service call, so each one is tied to
        // the task it reports on.
        scriptServiceFor(task).executeScriptTask(task, onSuccess(task), onFailure(task));
    }

}
