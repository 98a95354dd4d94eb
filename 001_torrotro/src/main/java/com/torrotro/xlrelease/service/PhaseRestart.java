/*
 * Works on a release loaded once. It checks that the release runs with no automated task busy and
 * finds the current phase as the last one not planned. It then clones the chosen range, ends the
 * current phase, inserts the copies, and stores the release once, paused. Events for the copies go
 * out only after that update, and resuming goes through the lazily injected ExecutionService.
 */
package com.torrotro.xlrelease.service;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.events.PhaseCopiedEvent;
import com.torrotro.xlrelease.domain.status.PhaseStatus;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;
import com.torrotro.xlrelease.domain.status.TaskStatus;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.repository.CiCloneHelper;
import com.torrotro.xlrelease.repository.CiHelper;
import com.torrotro.xlrelease.repository.PhaseVersion;
import com.torrotro.xlrelease.repository.ReleaseRepository;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkState;

/**
 * Restarts a running release from a phase and a task in it: the phases from that phase up to the
 * current one (those of the given version: only originals, only the latest copies, or all) are
 * copied, planned again, after the current phase; the phases copied are marked so, and the current
 * phase is skipped with its running tasks aborted. In the first copy the tasks before the given one
 * are done in advance. The release then waits, paused, unless it is to resume at once.
 */
@Component
public class PhaseRestart {
    private final ReleaseRepository releaseRepository;
    private final CiIdService ciIdService;
    private final ExecutionService executionService;
    private final XLReleaseEventBus eventBus;

    @Autowired
    public PhaseRestart(ReleaseRepository releaseRepository, CiIdService ciIdService, @Lazy ExecutionService executionService, XLReleaseEventBus eventBus) {
        this.releaseRepository = releaseRepository;
        this.ciIdService = ciIdService;
        this.executionService = executionService;
        this.eventBus = eventBus;
    }

    public Release restartPhases(String releaseId, String phaseId, String taskId, PhaseVersion phaseVersion, boolean resumeRelease) {
        Release release = releaseRepository.findById(releaseId);
        checkState(release.isInProgress() || release.isPaused(), "Only running releases can be restarted. Release '%s' is %s.", release.getTitle(), release.getStatus());
        checkState(release.hasNoAutomatedTaskRunning(), "Phases of release '%s' can't be restarted while an automated task is in progress.", release.getTitle());
        List<Phase> phases = release.getPhases();
        Phase fromPhase = release.getPhase(phaseId);
        // The start phase must exist and have started, and the task must be among all of its
        // tasks.
        checkArgument(fromPhase != null && !fromPhase.isPlanned(), "Phase %s of release '%s' has not started yet", phaseId, release.getTitle());
        checkArgument(fromPhase.getAllTasks().stream().anyMatch(task -> task.getId().equals(taskId)), "Task %s is not in phase '%s'", taskId, fromPhase.getTitle());

        // Walks back from the last phase past the planned ones. The loop stops at the latest
        // started phase, never before fromPhase, because that phase has started.
        int current = phases.size() - 1;
        while (phases.get(current).isPlanned()) {
            current--;
        }
        List<Phase> copies = new ArrayList<>();
        // Covers fromPhase up to the current phase, inclusive. Example: with P1 and P2 done, P3
        // running and P4 planned, restarting from P2 copies P2 and P3. The copies go in after P3,
        // giving P1, P2, P3, P2', P3', P4.
        for (Phase phase : phases.subList(phases.indexOf(fromPhase), current + 1)) {
            // Phases of another version are left out. If fromPhase itself is left out, no copy
            // gets tasks done in advance.
            if (phaseVersion == PhaseVersion.ALL || PhaseVersion.isPhaseVersion(phase, phaseVersion)) {
                copies.add(copyOf(phase, releaseId, phase == fromPhase ? taskId : null));
            }
        }
        Phase currentPhase = phases.get(current);
        // Only an active current phase is closed: its active and failed tasks are aborted and the
        // phase is skipped, both with the current time as end date.
        if (currentPhase.isActive()) {
            currentPhase.getAllTasks().stream().filter(task -> task.isActive() || task.isFailed()).forEach(task -> {
                task.setStatus(TaskStatus.ABORTED);
                task.setEndDate(new Date());
            });
            currentPhase.setStatus(PhaseStatus.SKIPPED);
            currentPhase.setEndDate(new Date());
        }
        phases.addAll(current + 1, copies);
        // The release is paused in every case; resuming is a separate call made after the update.
        release.setStatus(ReleaseStatus.PAUSED);
        releaseRepository.update(release);
        // Published after the update, so the copies are already stored when the events go out.
        copies.forEach(copy -> eventBus.publish(new PhaseCopiedEvent(copy)));
        return resumeRelease ? executionService.resume(releaseId) : release;
    }

    private Phase copyOf(Phase phase, String releaseId, String fromTaskId) {
        // The clone is reset to planned, its tokens are erased and its ids are rewritten under a
        // new unique phase id in the release. The original is marked as copied, and the copy keeps
        // the original's id as its origin.
        Phase copy = CiCloneHelper.cloneCi(phase);
        copy.resetToPlanned();
        CiHelper.eraseTokens(copy);
        String phaseId = phase.getId();
        CiHelper.rewriteWithNewId(copy, ciIdService.getUniqueId(Type.valueOf(Phase.class), releaseId));
        copy.setOriginId(phaseId);
        phase.setPhaseCopied(true);
        if (fromTaskId != null) {
            List<Task> originals = phase.getAllTasks();
            List<Task> copied = copy.getAllTasks();
            // Tasks are paired by index, which relies on the clone keeping the order of
            // getAllTasks. Each task before fromTaskId is marked in advance. One whose status
            // withoutInAdvance() turns into COMPLETED becomes COMPLETED_IN_ADVANCE, and any other
            // becomes SKIPPED_IN_ADVANCE. Example: T1 completed, T2 skipped and T3 the start task
            // give T1 completed in advance, T2 skipped in advance, and T3 onwards planned.
            for (int i = 0; i < originals.size() && !originals.get(i).getId().equals(fromTaskId); i++) {
                boolean completed = originals.get(i).getStatus().withoutInAdvance() == TaskStatus.COMPLETED;
                copied.get(i).setStatus(completed ? TaskStatus.COMPLETED_IN_ADVANCE : TaskStatus.SKIPPED_IN_ADVANCE);
            }
        }
        return copy;
    }
}
