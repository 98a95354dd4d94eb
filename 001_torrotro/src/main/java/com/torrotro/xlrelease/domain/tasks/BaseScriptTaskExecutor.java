/*
 * Base class for executors that run script tasks. It indexes the given script services by engine
 * name, so scriptServiceFor can pick the service that matches a task's engine. It also builds the
 * callbacks handed to a script run. On success, the callback reloads the task and completes it
 * only if that task is still running the same script execution; otherwise it only logs. On
 * failure, the callback asks the release actor service to fail the task with the execution log.
 * Both callbacks read the execution id from the task object they captured, at the moment they run.
 */
package com.torrotro.xlrelease.domain.tasks;

import com.google.common.annotations.VisibleForTesting;
import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.domain.BaseScriptTask;
import com.torrotro.xlrelease.domain.status.TaskStatus;
import com.torrotro.xlrelease.repository.TaskRepository;
import com.torrotro.xlrelease.script.ScriptCallback;
import com.torrotro.xlrelease.script.ScriptService;
import com.torrotro.xlrelease.user.User;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseScriptTaskExecutor<T extends BaseScriptTask> implements TaskExecutor<T> {

    private static final Logger logger = LoggerFactory.getLogger(BaseScriptTaskExecutor.class);

    protected TaskRepository taskRepository;
    private ReleaseActorService releaseActorService;
    private Map<String, ScriptService> scriptServices = new HashMap<>();

    protected BaseScriptTaskExecutor(TaskRepository taskRepository, ReleaseActorService releaseActorService, Collection<? extends ScriptService> scriptServices) {
        this.taskRepository = taskRepository;
        this.releaseActorService = releaseActorService;
        // Services are keyed by engine(). If two services report the same engine, the later one in
        // the collection replaces the earlier.
        scriptServices.forEach(scriptService -> { this.scriptServices.put(scriptService.engine(), scriptService); } );
    }

    protected ScriptService scriptServiceFor(BaseScriptTask task) {
        // HashMap.get returns null when no service was registered for the task's engine, so
        // callers get null rather than an exception.
        return scriptServices.get(task.getEngine());
    }

    @VisibleForTesting
    public ScriptCallback onSuccess(final T task) {
        return new ScriptCallback() {
            @Override
            public void run() {
                scriptTaskCompleted(task.getId(), getExecutionLog(), task.getExecutionId());
            }
        };
    }

    @VisibleForTesting
    public ScriptCallback onFailure(final T task) {
        return new ScriptCallback() {
            @Override
            public void run() {
                releaseActorService.failScriptTask(task.getId(), getExecutionLog(), task.getExecutionId());
            }
        };
    }

    protected void scriptTaskCompleted(String taskId, String executionLog, String scriptExecutionId) {
        // Reloads the stored task instead of trusting the callback's copy, so the check below sees
        // the current state.
        BaseScriptTask task = taskRepository.findById(taskId);
        // Only a task still executing this exact script execution id is marked COMPLETED. A run
        // that finishes after the task was aborted is just logged and dropped.
        if (task.isStillExecutingScript(scriptExecutionId))  {
            releaseActorService.markTaskAsDone(TaskStatus.COMPLETED, taskId, executionLog, User.LOG_OUTPUT);
        } else {
            logger.debug("Will not complete task: '{}', it has been aborted.", task.getId());
        }
    }

}
