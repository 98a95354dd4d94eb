/*
 * Builds dependency summaries for plan items, each carrying its owning release's title, dates and
 * flag. The release id is derived from the plan item id, and the release is loaded through
 * ReleaseService. Phase and task titles come from their services and have the release's string
 * variables substituted. For a task id the parent phase is also filled in, while an id that is
 * neither a phase id nor a task id yields a node with release data only.
 */
package com.torrotro.xlrelease.views.converters;

import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.service.PhaseService;
import com.torrotro.xlrelease.service.ReleaseService;
import com.torrotro.xlrelease.service.TaskService;
import com.torrotro.xlrelease.variable.VariableHelper;
import com.torrotro.xlrelease.views.DependencyNode;
import com.torrotro.xlrelease.views.Flag;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DependencyViewConverter {
    private ReleaseService releaseService;
    private PhaseService phaseService;
    private TaskService taskService;

    @Autowired
    public DependencyViewConverter(ReleaseService releaseService, PhaseService phaseService, TaskService taskService) {
        this.releaseService = releaseService;
        this.phaseService = phaseService;
        this.taskService = taskService;
    }

    public List<DependencyNode> toDependencyNodes(List<String> planItemIds) {
        // Output order matches input order, one node per id. Duplicate ids are not merged and each
        // triggers its own release lookup.
        return planItemIds.stream().map(this::toDependencyNode).collect(Collectors.toList());
    }

    /**
     * toDependencyNode assumes the release exists: a null from findById would fail at getTitle.
     */
    protected DependencyNode toDependencyNode(String planItemId) {
        DependencyNode dependency = new DependencyNode();

        String releaseId = Ids.releaseIdFrom(planItemId);
        Release release = releaseService.findById(releaseId);

        dependency.setReleaseId(releaseId);
        dependency.setReleaseTitle(release.getTitle());
        dependency.setStartDate(release.getStartDate());
        dependency.setDueDate(release.getDueDate());
        dependency.setScheduledStartDate(release.getScheduledStartDate());
        dependency.setEndDate(release.getEndDate());
        dependency.setFlag(Flag.toFlag(release));

        // Phase ids are tested before task ids. Each branch substitutes the release's variables
        // into titles, so a phase titled with a variable reference is shown with its resolved
        // value.
        if (Ids.isPhaseId(planItemId)) {
            dependency.setPhaseId(planItemId);
            dependency.setPhaseTitle(VariableHelper.replaceAll(phaseService.getTitle(planItemId), release.getAllStringVariableValues()));
        } else if (Ids.isTaskId(planItemId)) {
            dependency.setTaskId(planItemId);
            dependency.setTaskTitle(VariableHelper.replaceAll(taskService.getTitle(planItemId), release.getAllStringVariableValues()));

            // The task's own phase is derived from the task id, so a task node also names its
            // phase. The phase title gets the same variable substitution.
            String phaseId = Ids.phaseIdFrom(planItemId);
            dependency.setPhaseId(phaseId);
            dependency.setPhaseTitle(VariableHelper.replaceAll(phaseService.getTitle(phaseId), release.getAllStringVariableValues()));
        }
        return dependency;
    }
}
