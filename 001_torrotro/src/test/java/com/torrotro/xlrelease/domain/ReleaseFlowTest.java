/*
 * Walks the in-memory release from ReleaseJsonTest.newRelease through its lifecycle by calling
 * domain methods directly, with no server. Each test builds a fresh release, starts it and drives
 * tasks with markTaskAsDone, failTask or retryTask. It then checks the statuses of tasks, phases
 * and the release, and the Changes those calls return. The last test checks date rules through
 * assertFails.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.xlrelease.builder.ReleaseBuilder;
import com.torrotro.xlrelease.builder.TaskBuilder;
import com.torrotro.xlrelease.domain.events.ReleaseExecutedEvent;
import com.torrotro.xlrelease.domain.status.FlagStatus;
import com.torrotro.xlrelease.domain.status.PhaseStatus;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;
import com.torrotro.xlrelease.domain.status.TaskStatus;
import com.torrotro.xlrelease.service.ExecuteTaskAction;

import java.util.Date;

import org.junit.Test;

import static com.torrotro.xlrelease.domain.ReleaseJsonTest.ID;
import static com.torrotro.xlrelease.domain.ReleaseJsonTest.newRelease;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class ReleaseFlowTest {

    /**
     * Ids of the tasks built by newRelease. Task1 is the parallel group holding the deploy and
     * script tasks, and Task4 is the gate in the second phase.
     */
    private static final String DEPLOY = ID + "/Phase1/Task1/Task2";
    private static final String SCRIPT = ID + "/Phase1/Task1/Task3";
    private static final String GATE = ID + "/Phase2/Task4";

    @Test
    public void eachEndedTaskStartsTheNextUntilTheReleaseCompletes() {
        Release release = newRelease();
        release.start();
        assertEquals(ReleaseStatus.IN_PROGRESS, release.getStatus());
        assertEquals(TaskStatus.IN_PROGRESS, release.getTask(DEPLOY).getStatus());
        // The deploy title renders ${env} with the variable's value "prod" once the task starts.
        assertEquals("Deploy prod", release.getTask(DEPLOY).getTitle());
        // The script task waits for the deploy task that links to it.
        assertEquals(TaskStatus.PLANNED, release.getTask(SCRIPT).getStatus());

        // markTaskAsDone returns the Changes it caused. Completing the deploy task releases the
        // linked script task, whose script renders with env "prod".
        Changes changes = release.markTaskAsDone(DEPLOY, TaskStatus.COMPLETED);
        assertEquals(TaskStatus.IN_PROGRESS, release.getTask(SCRIPT).getStatus());
        assertEquals("print 'prod'", ((ScriptTask) release.getTask(SCRIPT)).getScript());
        // The script is not run here; starting it queues an ExecuteTaskAction and assigns an
        // execution id.
        assertEquals(release.getTask(SCRIPT), ((ExecuteTaskAction) changes.getPostStartActions().get(0)).task());
        assertNotNull(release.getTask(SCRIPT).getExecutionId());

        // The script was the last task of the group, so phase one completes and the gate in phase
        // two starts.
        release.markTaskAsDone(SCRIPT, TaskStatus.COMPLETED);
        assertEquals(PhaseStatus.COMPLETED, release.getPhase(0).getStatus());
        assertEquals(release.getPhase(1), release.getCurrentPhase());
        assertEquals(TaskStatus.IN_PROGRESS, release.getTask(GATE).getStatus());

        // Completing the last task completes the release, sets its end date and emits a
        // ReleaseExecutedEvent as the first operation.
        changes = release.markTaskAsDone(GATE, TaskStatus.COMPLETED);
        assertEquals(ReleaseStatus.COMPLETED, release.getStatus());
        assertEquals(release, ((ReleaseExecutedEvent) changes.getOperations().get(0)).release());
        assertNotNull(release.getEndDate());
    }

    @Test
    public void aFailedTaskFailsTheReleaseUntilRetriedAndAbortsAReleaseThatAbortsOnFailure() {
        Release release = newRelease();
        release.start();
        // The failure reason becomes a comment on the task, and the failure spreads to the phase
        // and the release.
        Changes changes = release.failTask(DEPLOY, "broken");
        assertEquals("broken", changes.getCommentsByTask().get(release.getTask(DEPLOY)).get(0));
        assertEquals(TaskStatus.FAILED, release.getPhase(0).getTask(0).getStatus());
        assertEquals(PhaseStatus.FAILED, release.getPhase(0).getStatus());
        assertEquals(ReleaseStatus.FAILED, release.getStatus());

        // Retrying restarts the task and the release but keeps count of the earlier failure.
        release.retryTask(DEPLOY);
        assertEquals(TaskStatus.IN_PROGRESS, release.getTask(DEPLOY).getStatus());
        assertEquals(ReleaseStatus.IN_PROGRESS, release.getStatus());
        assertEquals(1, release.getTask(DEPLOY).getFailuresCount());

        // With abort on failure set, the next failure aborts the release and the task instead of
        // failing them.
        release.setAbortOnFailure(true);
        changes = release.failTask(DEPLOY, "broken again");
        assertTrue(release.isAborted());
        assertTrue(changes.getOperations().get(0) instanceof ReleaseExecutedEvent);
        assertEquals(TaskStatus.ABORTED, release.getTask(DEPLOY).getStatus());
    }

    @Test
    public void aTaskDoneInAdvanceIsPassedAndALaterTaskWaitsForItsDate() {
        Release release = newRelease();
        Task gate = release.getTask(GATE);
        // Scheduled 3,600,000 ms, one hour, ahead, so the gate cannot start when its turn comes.
        gate.setScheduledStartDate(new Date(System.currentTimeMillis() + 3600000));
        // Skipped in advance before the start; when the flow reaches it, the task is passed as
        // SKIPPED.
        release.getTask(SCRIPT).markAsDone(SCRIPT, TaskStatus.SKIPPED_IN_ADVANCE);
        release.start();

        release.markTaskAsDone(DEPLOY, TaskStatus.COMPLETED);
        assertEquals(TaskStatus.SKIPPED, release.getTask(SCRIPT).getStatus());
        // The gate waits as PENDING for its date; startPendingTask starts it early.
        assertEquals(TaskStatus.PENDING, gate.getStatus());

        release.startPendingTask(GATE);
        assertEquals(TaskStatus.IN_PROGRESS, gate.getStatus());
    }

    @Test
    public void aTaskWaitsForInputWhileAVariableItNeedsIsEmpty() {
        Release release = newRelease();
        // Clearing env makes the deploy task, whose title uses ${env}, wait for input when it
        // starts.
        release.getVariablesByKeys().get("env").setUntypedValue(null);
        release.start();
        Task deploy = release.getTask(DEPLOY);
        assertEquals(TaskStatus.WAITING_FOR_INPUT, deploy.getStatus());
        assertEquals(release.getVariablesByKeys().get("env"), deploy.getInputVariables().get(0));

        // Filling in the variable and calling startWithInput starts the task and renders the title
        // with "test".
        deploy.getInputVariables().get(0).setUntypedValue("test");
        deploy.startWithInput();
        assertEquals(TaskStatus.IN_PROGRESS, deploy.getStatus());
        assertEquals("Deploy test", deploy.getTitle());
    }

    @Test
    public void theReleaseFlagIsItsMostSevereFlag() {
        Release release = newRelease();
        release.getTask(SCRIPT).setFlagStatus(FlagStatus.ATTENTION_NEEDED);
        // The real flag is recomputed from the release's own flag and its tasks' flags. A task
        // needing attention raises it, and a release marked at risk then outranks that.
        release.updateRealFlagStatus();
        assertEquals(FlagStatus.ATTENTION_NEEDED, release.getRealFlagStatus());
        release.setFlagStatus(FlagStatus.AT_RISK);
        release.updateRealFlagStatus();
        assertEquals(FlagStatus.AT_RISK, release.getRealFlagStatus());
    }

    @Test
    public void datesAreChecked() {
        Release release = ReleaseBuilder.newRelease().build();
        // A start at 2000 ms after a due date at 1000 ms is refused by both the release and the
        // template check.
        release.setScheduledStartDate(new Date(2000));
        release.setDueDate(new Date(1000));
        assertFails(release::checkDatesValidityForRelease, "Scheduled start date must be before due date");
        assertFails(release::checkDatesValidityForTemplate, "Scheduled start date must be before due date");
        // A release needs a scheduled start date, while a template without dates passes.
        assertFails(ReleaseBuilder.newRelease().build()::checkDatesValidityForRelease, "Scheduled start date is required");
        ReleaseBuilder.newRelease().build().checkDatesValidityForTemplate();
        // Tasks apply the same order rule when their dates are updated.
        assertFails(() -> TaskBuilder.newTask().build().updateDates(new Date(2000), new Date(1000), null), "Scheduled start date must be before due date");
    }

    /**
     * Passes only when the check throws IllegalArgumentException with exactly the given message.
     * No exception fails the test, and other exceptions propagate.
     */
    private static void assertFails(Runnable check, String message) {
        try {
            check.run();
        } catch (IllegalArgumentException e) {
            assertEquals(message, e.getMessage());
            return;
        }
        throw new AssertionError("No IllegalArgumentException");
    }
}
