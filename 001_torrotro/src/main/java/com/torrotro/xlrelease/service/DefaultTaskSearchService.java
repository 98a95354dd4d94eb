/*
 * Builds the task overview. getTasksByRelease loads every release in STATUSES at depth 1 and reads
 * the user's roles and allowed task types once. For each release it keeps the non-group tasks that
 * pass matches and the view check. Kept tasks become TaskFullView entries grouped in ReleaseTasks,
 * in the repository's release order, until the task limit is reached. The result records whether
 * the list was cut.
 */
package com.torrotro.xlrelease.service;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.security.Permissions;
import com.torrotro.deployit.security.Role;
import com.torrotro.deployit.security.RoleService;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.Team;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;
import com.torrotro.xlrelease.repository.Page;
import com.torrotro.xlrelease.repository.ReleaseRepository;
import com.torrotro.xlrelease.repository.ReleaseSearchByParams;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.security.XLReleasePermissions;
import com.torrotro.xlrelease.views.ReleaseTasks;
import com.torrotro.xlrelease.views.TaskFullView;
import com.torrotro.xlrelease.views.TaskSearchView;
import com.torrotro.xlrelease.views.TasksFilters;
import com.torrotro.xlrelease.views.converters.TasksViewConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Finds the tasks (not groups) of the planned and running releases that the user may view, through
 * the release or as the task's owner or team member: the active ones or all that have not ended,
 * assigned as the filters ask (to the user, to one of the user's teams, to anybody, to nobody; no
 * assignment filter when none is asked), whose title or release title holds the free text, and
 * whose dates meet the from-to period.
 */
@Service
public class DefaultTaskSearchService implements TaskSearchService {

    /**
     * Planned and running states only; completed, aborted and template items are never searched.
     */
    private static final ReleaseStatus[] STATUSES = {ReleaseStatus.PLANNED, ReleaseStatus.IN_PROGRESS, ReleaseStatus.PAUSED,
            ReleaseStatus.FAILING, ReleaseStatus.FAILED};

    private final ReleaseRepository releaseRepository;
    private final PermissionChecker permissions;
    private final TeamService teamService;
    private final RoleService roleService;
    private final TaskAccessService taskAccessService;
    private final TasksViewConverter tasksViewConverter;

    @Autowired
    public DefaultTaskSearchService(ReleaseRepository releaseRepository, PermissionChecker permissions, TeamService teamService,
                                    RoleService roleService, TaskAccessService taskAccessService, TasksViewConverter tasksViewConverter) {
        this.releaseRepository = releaseRepository;
        this.permissions = permissions;
        this.teamService = teamService;
        this.roleService = roleService;
        this.taskAccessService = taskAccessService;
        this.tasksViewConverter = tasksViewConverter;
    }

    @Override
    public TaskSearchView getTasksByRelease(TasksFilters filters, Integer limit) {
        // A null limit falls back to DEFAULT_TASK_LIMIT.
        int maxTasks = limit != null ? limit : DEFAULT_TASK_LIMIT;
        String username = Permissions.getAuthenticatedUserName();
        List<Role> roles = roleService.getRolesFor(username);
        // Read once per search rather than per task, since the same user applies to every
        // conversion.
        List<Type> allowedTaskTypes = taskAccessService.getAllowedTaskTypesForAuthenticatedUser();
        List<Release> releases = releaseRepository.search(
                new ReleaseSearchByParams(new Page(0, Integer.MAX_VALUE, 1), null, STATUSES, null, null, false));

        List<ReleaseTasks> result = new ArrayList<>();
        int count = 0;
        boolean limitReached = false;
        for (Release release : releases) {
            // Effective teams and the release view permission are computed once per release and
            // shared by all its tasks. Without release view, each task needs its own view
            // permission for this user and these roles.
            List<Team> teams = teamService.getEffectiveTeams(release);
            boolean viewable = permissions.hasPermission(XLReleasePermissions.VIEW_RELEASE, release);
            List<Task> tasks = release.getAllTasks().stream()
                    .filter(task -> !task.isTaskGroup() && matches(task, release, filters, username, roles, teams)
                            && (viewable || permissions.hasViewTaskPermissions(task, username, roles)))
                    .collect(Collectors.toList());
            // Example: limit 10, with 7 tasks kept so far and 5 here, cuts the list to 3; count
            // becomes 10 and the loop stops after adding them. If a release fills the limit
            // exactly, nothing is flagged, and the next release with any match is cut to zero,
            // sets the flag and adds no entry.
            if (count + tasks.size() > maxTasks) {
                tasks = tasks.subList(0, maxTasks - count);
                limitReached = true;
            }
            count += tasks.size();
            // Releases with no remaining task are left out of the result.
            if (!tasks.isEmpty()) {
                List<TaskFullView> views = tasks.stream().map(task -> tasksViewConverter.toFullView(task, allowedTaskTypes)).collect(Collectors.toList());
                result.add(new ReleaseTasks(release, views));
            }
            if (limitReached) {
                break;
            }
        }
        return new TaskSearchView(result, limitReached);
    }

    private boolean matches(Task task, Release release, TasksFilters filters, String username, List<Role> roles, List<Team> teams) {
        // The active filter keeps only active tasks; without it, any task that is still updatable
        // qualifies.
        if (filters.isActive() ? !task.isActive() : !task.isUpdatable()) {
            return false;
        }
        // With no assignment flag set every task passes this step; with several set, meeting any
        // one of them is enough.
        boolean anyAssignment = filters.isAssignedToMe() || filters.isAssignedToMyTeams() || filters.isAssignedToAnybody() || filters.isNotAssigned();
        boolean assigned = task.hasOwner() || task.hasTeam();
        // A team task counts as the user's when an effective team with exactly that name lists the
        // user as a member or holds one of the user's roles.
        if (anyAssignment && !((filters.isAssignedToMe() && task.hasOwner(username))
                || (filters.isAssignedToMyTeams() && task.hasTeam() && teams.stream().anyMatch(team ->
                        task.getTeam().equals(team.getTeamName()) && (team.hasMember(username) || team.hasAnyRole(roles))))
                || (filters.isAssignedToAnybody() && assigned)
                || (filters.isNotAssigned() && !assigned))) {
            return false;
        }
        // Lower-casing both the text and the titles makes the match case-insensitive; an empty
        // text matches every task.
        String text = filters.getFilter() == null ? "" : filters.getFilter().toLowerCase();
        if (!contains(task.getTitle(), text) && !contains(release.getTitle(), text)) {
            return false;
        }
        // An overlap test: a task is dropped only when it ends before from or starts after to, and
        // a missing date on either side never excludes it. Example: with from set, a task that
        // ended a day earlier is dropped.
        return (filters.getFrom() == null || task.getEndOrDueDate() == null || !task.getEndOrDueDate().before(filters.getFrom()))
                && (filters.getTo() == null || task.getStartOrScheduledDate() == null || !task.getStartOrScheduledDate().after(filters.getTo()));
    }

    private static boolean contains(String title, String text) {
        // A null title never matches a non-empty text.
        return text.isEmpty() || (title != null && title.toLowerCase().contains(text));
    }
}
