/*
 * Runs a custom script task through its script service and, while the task still has a script left
 * to run after a successful run, schedules itself again on the scheduler to poll. Each scheduled
 * run reloads the task from the repository and passes along the execution ID seen when it was
 * scheduled. A run is skipped if the task is no longer in progress or that ID is stale. When no
 * script remains, completion is reported with the execution log and the execution ID. Failure
 * handling uses the inherited onFailure.
 */
package com.torrotro.xlrelease.domain.tasks.customscript;

import com.google.common.annotations.VisibleForTesting;
import com.torrotro.deployit.plumbing.scheduler.Scheduler;
import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.config.XlrConfig;
import com.torrotro.xlrelease.domain.CustomScriptTask;
import com.torrotro.xlrelease.domain.tasks.BaseScriptTaskExecutor;
import com.torrotro.xlrelease.repository.TaskRepository;
import com.torrotro.xlrelease.script.ScriptCallback;
import com.torrotro.xlrelease.script.ScriptService;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CustomScriptTaskExecutor extends BaseScriptTaskExecutor<CustomScriptTask> {

    public static final Logger logger = LoggerFactory.getLogger(CustomScriptTaskExecutor.class);
    private Scheduler scheduler;
    private XlrConfig xlrConfig;

    @Autowired
    public CustomScriptTaskExecutor(TaskRepository taskRepository, ReleaseActorService releaseActorService, Collection<? extends ScriptService> scriptServices, Scheduler scheduler, XlrConfig xlrConfig) {
        super(taskRepository, releaseActorService, scriptServices);
        this.scheduler = scheduler;
        this.xlrConfig = xlrConfig;
    }

    @Override
    public Class<CustomScriptTask> getTaskClass() {
        return CustomScriptTask.class;
    }

    @Override
    public void execute(CustomScriptTask task) {
        execute(task, null);
    }

    @VisibleForTesting
    void execute(CustomScriptTask task, String lastExecutionId) {
        if (!task.isInProgress()) {
            logger.info("Not executing script of task {} as it is {}", task, task.getStatus());
            return;
        }
        // A null ID always passes. A polling call passes only if the task says it is still
        // executing the script for the captured ID. This keeps a poll scheduled by an aborted run
        // from driving a run that was retried right away.
        if (!(lastExecutionId == null || task.isStillExecutingScript(lastExecutionId))) {
            logger.info("Not executing script of task {} as the execution ID has changed from the last polling " +
                    "from {} to {}. Probably the task was aborted and immediately retried.", task, lastExecutionId, task.getExecutionId());
            return;
        }
        scriptServiceFor(task).executeCustomScriptTask(task, onSuccess(task), onFailure(task));
    }

    @Override
    public ScriptCallback onSuccess(final CustomScriptTask task) {
        return new ScriptCallback() {
            @Override
            public void run() {
                if (!task.hasNextScriptToExecute()) {
                    // The last script has finished, so the task is completed with the current
                    // execution ID.
                    scriptTaskCompleted(task.getId(), getExecutionLog(), task.getExecutionId());
                } else {
                    // The ID is captured now, before the delay, so the later run compares against
                    // this run's ID rather than whatever ID the task has when the poll fires.
                    String lastExecutionId = task.getExecutionId();
                    // The delay is the task's own interval in seconds times 1000 (interval 5 gives
                    // 5000 ms). If the task has no interval, the configured global duration is
                    // used, converted to milliseconds.
                    scheduler.scheduleOnce(() -> {
                        // Get the task from the repo
                        CustomScriptTask currentTask = taskRepository.findById(task.getId());
                        // The reloaded task carries the status and execution ID as they stand when
                        // the poll fires, which the checks in execute depend on; the captured task
                        // would show state from callback time.
                        execute(currentTask, lastExecutionId);
                        // Take property from the CST interval, if they are not there use the global one
                    }, task.getInterval() != null ? task.getInterval() * 1000 : xlrConfig.durations_customScriptTaskScheduleInterval().toMillis(), TimeUnit.MILLISECONDS);
                }
            }
        };
    }
}
