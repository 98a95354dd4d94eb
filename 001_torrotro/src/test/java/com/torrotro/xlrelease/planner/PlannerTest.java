/*
 * Builds a two-phase release in memory, turns it into a planner tree and plans it from 09:00, then
 * checks the computed dates. Tasks run one after another except inside a parallel group. A task
 * that already started, or has its own scheduled start, keeps that date, and a set phase due date
 * is kept too.
 */
package com.torrotro.xlrelease.planner;

import com.torrotro.xlrelease.builder.PhaseBuilder;
import com.torrotro.xlrelease.builder.ReleaseBuilder;
import com.torrotro.xlrelease.builder.TaskBuilder;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.TaskContainer;

import java.util.Arrays;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class PlannerTest {
    private static final DateTime START = new DateTime(2020, 1, 1, 9, 0);

    private static Task task(String title, int hours) {
        Task task = TaskBuilder.newTask().build();
        task.setTitle(title);
        // Planned duration is in seconds: 2 hours gives 7200.
        task.setPlannedDuration(hours * 3600);
        return task;
    }

    /**
     * Appends the tasks and returns the same container, so phases and groups can be nested in one
     * expression.
     */
    private static <T extends TaskContainer> T with(T container, Task... tasks) {
        container.getTasks().addAll(Arrays.asList(tasks));
        return container;
    }

    @Test
    public void tasksFollowEachOtherExceptInAParallelGroupAndKeepTheirOwnDates() {
        Task started = task("started", 1);
        // Phase 1 ends at 14:00, yet this task is expected at 11:00, its actual start.
        started.setProperty("startDate", START.plusHours(2).toDate());
        Task late = task("late", 1);
        late.setScheduledStartDate(START.plusDays(1).toDate());
        Release release = ReleaseBuilder.newRelease().build();
        release.getPhases().addAll(Arrays.asList(
                with(PhaseBuilder.newPhase().build(), task("a", 2), with(TaskBuilder.newParallelGroup().build(), task("b", 3), task("c", 1))),
                with(PhaseBuilder.newPhase().build(), started, late)));
        release.getPhase(1).setDueDate(START.plusDays(3).toDate());

        PlannerReleaseTree tree = PlannerReleaseTree.apply(PlannerReleaseItem.transform(release));
        Planner.makePlan(tree, START);

        PlannerReleaseItem first = tree.root().getPhases().get(0);
        // Both entries start at 11:00, when a (2 h from 09:00) ends. Members of the parallel group
        // start together instead of in turn.
        assertEquals(START.plusHours(2).toDate(), first.getAllTasks().get(1).getScheduledStartDate());
        assertEquals(START.plusHours(2).toDate(), first.getAllTasks().get(3).getScheduledStartDate());
        // The phase ends at 14:00 = 09:00 + 2 h + 3 h, because the group lasts as long as its
        // longest member, b.
        assertEquals(START.plusHours(5).toDate(), first.getDueDate());
        PlannerReleaseItem second = tree.root().getPhases().get(1);
        assertEquals(START.plusHours(2).toDate(), second.getAllTasks().get(0).getScheduledStartDate());
        // late runs from its own scheduled 09:00 the next day to 10:00.
        assertEquals(START.plusDays(1).plusHours(1).toDate(), second.getAllTasks().get(1).getDueDate());
        assertEquals(START.plusDays(3).toDate(), second.getDueDate());
        // The release lasts exactly the three days to phase 2's set due date.
        assertEquals(new Duration(START, START.plusDays(3)), tree.root().getDuration());
        // Planning fills scheduled dates only, so a task that never ran still has no start date.
        assertEquals(null, second.getAllTasks().get(1).getStartDate());
        assertEquals(new Date(started.getStartDate().getTime()), second.getAllTasks().get(0).getStartDate());
    }
}
