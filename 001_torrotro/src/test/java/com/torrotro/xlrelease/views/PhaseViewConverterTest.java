/*
 * Builds a phase of gate, failed task, gate, task, gate and converts it to a full view with both
 * task converters. Gates before the first other task are the start gates, gates after the last one
 * are the end gates, and the middle gate is neither.
 */
package com.torrotro.xlrelease.views;

import com.torrotro.xlrelease.builder.TaskBuilder;
import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.status.FlagStatus;
import com.torrotro.xlrelease.domain.status.TaskStatus;
import com.torrotro.xlrelease.domain.tasks.gate.GateTaskViewConverter;
import com.torrotro.xlrelease.domain.tasks.task.DefaultTaskViewConverter;
import com.torrotro.xlrelease.views.converters.PhaseViewConverter;
import com.torrotro.xlrelease.views.converters.TasksViewConverter;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PhaseViewConverterTest {

    @Test
    public void gatesBeforeAndAfterTheOtherTasksAreTheStartAndEndGatesAndTasksAreCounted() {
        Task passed = TaskBuilder.newGateTask().build();
        passed.setStatus(TaskStatus.COMPLETED);
        Task failed = TaskBuilder.newTask().build();
        failed.setStatus(TaskStatus.FAILED);
        failed.setFlagStatus(FlagStatus.AT_RISK);
        Phase phase = new Phase();
        phase.getTasks().addAll(Arrays.asList(passed, failed,
                TaskBuilder.newGateTask().build(), TaskBuilder.newTask().build(), TaskBuilder.newGateTask().build()));
        TasksViewConverter tasks = new TasksViewConverter();
        // Both converters are registered, so plain tasks and gates each have one.
        tasks.setTaskViewConverters(Arrays.asList(new DefaultTaskViewConverter(), new GateTaskViewConverter()));

        PhaseFullView view = new PhaseViewConverter(tasks).toFullView(phase, Collections.emptyList());
        assertEquals(5, view.getTasks().size());
        assertEquals("xlrelease.GateTask", view.getStartGates().get(0).getType());
        assertEquals(1, view.getStartGates().size());
        assertEquals(1, view.getEndGates().size());
        // The start gates are open because their only gate is completed; the last gate keeps the
        // builder's status, so the end gates are closed.
        assertTrue(view.isStartGatesOpen());
        assertFalse(view.isEndGatesOpen());
        // Both counts come from the one failed task, which is also flagged at risk.
        assertEquals(1, view.getTaskFailureCount());
        assertEquals(1, view.getTaskFlaggedCount());
        assertTrue(view.getTasks().get(1).isLocked());
    }
}
