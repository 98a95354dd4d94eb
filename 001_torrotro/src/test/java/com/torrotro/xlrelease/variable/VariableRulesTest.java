/*
 * Checks the static helpers for ${key} references. It then builds a release with one phase and one
 * task, to see new references turned into variables with ids from a counting CiIdService and a key
 * renamed in the references.
 */
package com.torrotro.xlrelease.variable;

import com.torrotro.xlrelease.builder.PhaseBuilder;
import com.torrotro.xlrelease.builder.ReleaseBuilder;
import com.torrotro.xlrelease.builder.TaskBuilder;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.variables.StringVariable;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.service.CiIdService;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import static java.util.Collections.singletonMap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class VariableRulesTest {
    private static final String ID = "Applications/Release1";

    @Test
    public void referencesAreFoundAndReplaced() {
        Map<String, String> values = singletonMap("env", "prod");
        assertEquals("Deploy prod to ${host}", VariableHelper.replaceAll("Deploy ${env} to ${host}", values));
        Set<String> unresolved = new HashSet<>();
        // The list form collects unresolved keys without the braces and, with false, leaves them
        // as they are instead of failing.
        assertEquals(Arrays.asList("prod", "${x}"), VariableHelper.replaceAll(Arrays.asList("${env}", "${x}"), values, unresolved, false));
        assertEquals(Collections.singleton("x"), unresolved);
        try {
            // With true, an unresolved key throws IllegalArgumentException.
            VariableHelper.replaceAll("${x}", values, new HashSet<>(), true);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        assertTrue(VariableHelper.containsOnlyVariable("${env}"));
        assertFalse(VariableHelper.containsOnlyVariable("a ${env}"));
        assertEquals("${env}", VariableHelper.formatVariableIfNeeded("env"));
        // A key already in ${} form is not wrapped again.
        assertEquals("${env}", VariableHelper.formatVariableIfNeeded("${env}"));
        assertTrue(VariableHelper.isGlobalVariableId("Configuration/variables/global/Variable1"));
        assertFalse(VariableHelper.isGlobalVariableId(ID + "/Variable1"));
        try {
            // Two variables with the same key are refused.
            VariableHelper.checkVariables(Arrays.asList(new StringVariable("a"), new StringVariable("a")));
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void newReferencesBecomeVariablesWithIdsAndARenameFollowsTheReferences() {
        Task task = TaskBuilder.newTask().build();
        task.setId(ID + "/Phase1/Task1");
        task.setTitle("Deploy ${env}");
        Release release = ReleaseBuilder.newRelease().withId(ID).withTitle("${version}").build();
        release.addPhase(PhaseBuilder.newPhase().withId(ID + "/Phase1").build(), 0);
        release.getPhase(0).addTask(task, 0);
        Task added = TaskBuilder.newTask().build();
        added.setTitle("Check ${host}");
        // Ids are parentId/typeName followed by a counter starting at 10, so the first id handed
        // out ends in Variable10.
        CiIdService ids = new CiIdService(null) {
            private int next = 10;

            @Override
            public String getUniqueId(String typeName, String parentId) {
                return parentId + "/" + typeName + next++;
            }
        };

        // Scanning the new task finds host and gives it the release id as parent:
        // Applications/Release1/Variable10.
        Variable host = VariablePersistenceHelper.scanAndBuildNewVariables(release, added, ids).get(0);
        assertEquals("host", host.getKey());
        assertEquals(ID + "/Variable10", host.getId());
        VariablePersistenceHelper.scanAndBuildNewVariables(release, release, ids);
        // host comes first from the earlier scan; of the rest, version from the release title
        // comes before env from the task title.
        assertEquals(Arrays.asList("host", "version", "env"), Arrays.asList(release.getVariablesByKeys().keySet().toArray()));
        VariablePersistenceHelper.fixUpVariableIds(null, release.getVariables(), ids);
        // With a null parent id the ids come out null, even host's, which had one.
        assertNull(release.getVariables().get(0).getId());

        release.replaceVariableReferences(singletonMap("env", "${stage}"));
        assertEquals("Deploy ${stage}", task.getTitle());
        // Only env references change; the title's ${version} stays.
        assertEquals("${version}", release.getTitle());
    }
}
