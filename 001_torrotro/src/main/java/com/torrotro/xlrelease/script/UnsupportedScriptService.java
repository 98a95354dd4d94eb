/*
 * Acts as the script service for the "unsupported_engine" engine and fails every request it
 * receives. Each execute call registers the task's execution id with ScriptLifeCycle. It then, on
 * the scheduler, logs a warning, writes the message to the failure callback's execution log, runs
 * that callback and unregisters the id. Success callbacks are never run, and preconditions report
 * through the exception callback.
 */
package com.torrotro.xlrelease.script;

import com.torrotro.deployit.plumbing.scheduler.Scheduler;
import com.torrotro.xlrelease.domain.CustomScriptTask;
import com.torrotro.xlrelease.domain.ResolvableScriptTask;
import com.torrotro.xlrelease.domain.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UnsupportedScriptService implements ScriptService {

    private static final Logger logger = LoggerFactory.getLogger(UnsupportedScriptService.class);

    public final static String UNSUPPORTED_ENGINE = "unsupported_engine";
    private Scheduler scheduler;
    private ScriptLifeCycle scriptLifeCycle;

    @Autowired
    public UnsupportedScriptService(Scheduler scheduler, ScriptLifeCycle scriptLifeCycle) {
        this.scheduler = scheduler;
        this.scriptLifeCycle = scriptLifeCycle;
    }

    @Override
    public void executeScriptTask(ResolvableScriptTask task, ScriptCallback onSuccess, ScriptCallback onFailure) {
        failScriptTask(task, onFailure);
    }

    @Override
    public void executeCustomScriptTask(CustomScriptTask task, ScriptCallback onSuccess, ScriptCallback onFailure) {
        failScriptTask(task, onFailure);
    }

    @Override
    public void executePrecondition(Task task, ScriptCallback preconditionValidCallback, ScriptCallback preconditionInvalidCallback, ScriptCallback preconditionExceptionCallback) {
        failScriptTask(task, preconditionExceptionCallback);
    }

    @Override
    public String engine() {
        return UNSUPPORTED_ENGINE;
    }

    private void failScriptTask(Task task, ScriptCallback scriptCallback) {
        // Registering before scheduling keeps the execution tracked from this call until the
        // scheduled failure has been reported.
        scriptLifeCycle.register(task.getExecutionId());
        // Simulates a "nicely failed script" by reporting the failure asynchronously.
        scheduler.execute(() -> {
            onException(task.getId(), scriptCallback);
            // Runs after onException, which catches any Exception thrown by the callback, so a
            // failing callback does not leave the id registered.
            scriptLifeCycle.unregister(task.getExecutionId());
        });
    }

    private void onException(String taskId, ScriptCallback onFailure) {
        // For a task id "Task1" the message reads "Unable to execute 'Task1', unsupported script
        // engine".
        String errorMsg = String.format("Unable to execute '%s', unsupported script engine", taskId);
        logger.warn(errorMsg);
        try {
            onFailure.setExecutionLog(errorMsg);
            onFailure.run();
        } catch (Exception e) {
            logger.warn("Unable to update XL Release task: '{}'", taskId, e);
        }
    }
}
