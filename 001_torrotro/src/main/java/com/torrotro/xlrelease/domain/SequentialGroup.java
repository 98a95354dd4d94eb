/*
 * A task group that runs its tasks in list order by handing them to TaskGroup.runInSequence.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;

/** A group whose tasks run one after the other. */
@Metadata(description = "A group of tasks that run one after the other")
public class SequentialGroup extends TaskGroup {

    @Override
    boolean runTasks(Changes changes) {
        // This is true only when every task is done; a later task is not reached while an earlier
        // one is still open.
        return runInSequence(getTasks(), changes);
    }
}
