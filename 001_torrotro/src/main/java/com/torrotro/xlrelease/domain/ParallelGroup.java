/*
 * Runs the tasks of a group at the same time while gating each one on its links. runTasks makes
 * repeated passes, calling reach on every task that is planned or done in advance and whose link
 * sources are all done, until a pass reaches nothing. It then reports whether all tasks are done.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;

import java.util.LinkedHashSet;
import java.util.Set;

/** A group whose tasks run at the same time; a link makes its target wait until its source is done. */
@Metadata(description = "A group of tasks that run in parallel")
public class ParallelGroup extends TaskGroup {

    @Property(required = false, asContainment = true)
    private Set<Link> links = new LinkedHashSet<>();

    /** The links, each with this group as its parallel group. */
    public Set<Link> getLinks() {
        links.forEach(link -> link.setParallelGroup(this));
        return links;
    }

    public void setLinks(Set<Link> links) {
        this.links = links;
    }

    @Override
    boolean runTasks(Changes changes) {
        boolean reached;
        // Repeats passes because reaching one task can make another eligible in the same call: if
        // reaching A finishes it, a task linked from A qualifies on the next pass.
        do {
            reached = false;
            for (Task task : getTasks()) {
                if ((task.isPlanned() || task.isDoneInAdvance()) && sourcesDone(task)) {
                    task.reach(changes);
                    reached = true;
                }
            }
        } while (reached);
        return getTasks().stream().allMatch(Task::isDone);
    }

    private boolean sourcesDone(Task target) {
        // A task with no incoming links matches vacuously and is always eligible; calling getLinks
        // also refreshes each link's back-reference to this group.
        return getLinks().stream().filter(link -> target.equals(link.getTarget())).allMatch(link -> link.getSource().isDone());
    }
}
