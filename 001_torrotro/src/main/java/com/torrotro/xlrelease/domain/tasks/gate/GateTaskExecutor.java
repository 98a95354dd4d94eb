/*
 * Executes a gate task in two steps. First it resolves the target of each dependency that has a
 * target ID but no resolved target, and saves those dependencies. Then it completes the task if it
 * is completable, or fails it if it has aborted dependencies; otherwise it leaves the task as it
 * is. A dependency with an empty target ID that is neither resolved nor archived raises
 * TargetIdResolutionFailedException, which execute turns into a task failure. Completion and
 * failure are sent through the release actor service asynchronously as the authenticated user.
 */
package com.torrotro.xlrelease.domain.tasks.gate;

import com.torrotro.deployit.booter.local.utils.Strings;
import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.domain.Dependency;
import com.torrotro.xlrelease.domain.FailureReasons;
import com.torrotro.xlrelease.domain.GateTask;
import com.torrotro.xlrelease.domain.status.TaskStatus;
import com.torrotro.xlrelease.domain.tasks.TaskExecutor;
import com.torrotro.xlrelease.repository.DependencyRepository;
import com.torrotro.xlrelease.repository.DependencyTargetResolver;
import com.torrotro.xlrelease.user.User;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GateTaskExecutor implements TaskExecutor<GateTask> {

    private DependencyRepository dependencyRepository;

    private ReleaseActorService releaseActorService;
    private DependencyTargetResolver dependencyTargetResolver;

    @Autowired
    public GateTaskExecutor(DependencyRepository dependencyRepository,
                            ReleaseActorService releaseActorService,
                            DependencyTargetResolver dependencyTargetResolver) {
        this.dependencyRepository = dependencyRepository;
        this.releaseActorService = releaseActorService;
        this.dependencyTargetResolver = dependencyTargetResolver;
    }

    @Override
    public Class<GateTask> getTaskClass() {
        return GateTask.class;
    }

    @Override
    public void execute(GateTask task) {
        try {
            tryResolveTargetIdOfDependencies(task);
            completeOrFailIfNeeded(task);
        } catch (TargetIdResolutionFailedException e) {
            // The exception message, which names the dependency, is embedded in the failure
            // reason, and the completion check is skipped.
            releaseActorService.failTaskAsync(
                    task.getId(),
                    FailureReasons.GATE_TASK_FAILED.format(e.getMessage()),
                    User.AUTHENTICATED_USER);
        }
    }

    private void tryResolveTargetIdOfDependencies(GateTask gateTask) throws TargetIdResolutionFailedException {
        List<Dependency> updatedDependencies = new ArrayList<>();

        // There are three cases: an empty ID is fatal unless the dependency is already resolved or
        // archived; a set but unresolved ID is resolved now; an already resolved dependency is
        // left alone.
        for (Dependency dependency : gateTask.getDependencies()) {
            String targetId = dependency.getTargetId();
            if (Strings.isEmpty(targetId)) {
                if (!dependency.hasResolvedTarget() && !dependency.isArchived()) {
                    // Thrown from inside the loop, so dependencies resolved earlier in this call
                    // are not saved, because saving happens only after the loop.
                    throw new TargetIdResolutionFailedException(String.format(
                            "Missing target on dependency %s. Was it defined as a variable with an empty value?",
                            dependency.getId()
                    ));
                }
            } else if (!dependency.hasResolvedTarget()){
                dependencyTargetResolver.resolveTarget(dependency);
                updatedDependencies.add(dependency);
            }
        }

        // Dependencies are saved only once every dependency has passed the checks.
        updatedDependencies.forEach(dependency -> dependencyRepository.update(gateTask.getRelease(), dependency));
    }

    private void completeOrFailIfNeeded(GateTask task) {
        // Completability is checked first, so a completable task is completed even if it also has
        // aborted dependencies.
        if (task.isCompletable()) {
            releaseActorService.markTaskAsDoneAsync(TaskStatus.COMPLETED, task.getId(), null, User.AUTHENTICATED_USER);
        } else if (task.hasAbortedDependencies()){
            String titles = task.getAbortedDependencyTitles();
            releaseActorService.failTaskAsync(
                    task.getId(),
                    FailureReasons.GATE_TASK_DEPENDS_ON_AN_ABORTED_RELEASE.format(titles),
                    User.AUTHENTICATED_USER);
        }
    }
}
