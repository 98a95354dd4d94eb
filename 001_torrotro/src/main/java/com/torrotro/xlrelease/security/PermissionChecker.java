/*
 * Decides whether the currently authenticated user may act on releases, templates, tasks, folders
 * and variables. Denials surface as PermissionDeniedException, IllegalArgumentException or
 * AuthenticationFailureException; other methods return booleans or filtered id lists instead. Most
 * checks choose a template or release permission, then go through hasPermission, which tries the
 * global grant first and only then the grant on the CI. An archived release is judged by the
 * permissions stored on that release; any other CI is judged by the enforcer against the security
 * uid from securedCis. Task rules add task ownership and team membership as alternatives to
 * edit-task permission. Bulk operations first require all task ids to share one release, then
 * check each id or drop those that fail.
 */
package com.torrotro.xlrelease.security;

import com.google.common.base.Joiner;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.security.PermissionDeniedException;
import com.torrotro.deployit.security.PermissionEnforcer;
import com.torrotro.deployit.security.Permissions;
import com.torrotro.deployit.security.Role;
import com.torrotro.deployit.security.RoleService;
import com.torrotro.deployit.security.authentication.AuthenticationFailureException;
import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.deployit.security.permission.PlatformPermissions;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.Team;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.ReleaseRepository;
import com.torrotro.xlrelease.repository.SecuredCis;
import com.torrotro.xlrelease.repository.TaskRepository;
import com.torrotro.xlrelease.service.ArchivingService;
import com.torrotro.xlrelease.service.CalendarService;
import com.torrotro.xlrelease.service.TeamService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

import static com.torrotro.deployit.security.PermissionDeniedException.forNodeAndPrivilege;
import static com.torrotro.deployit.security.PermissionDeniedException.forPermission;
import static com.torrotro.deployit.security.PermissionDeniedException.withMessage;
import static com.torrotro.xlrelease.security.XLReleasePermissions.CREATE_RELEASE;
import static com.torrotro.xlrelease.security.XLReleasePermissions.CREATE_RELEASE_FROM_TEMPLATE;
import static com.torrotro.xlrelease.security.XLReleasePermissions.EDIT_BLACKOUT;
import static com.torrotro.xlrelease.security.XLReleasePermissions.EDIT_RELEASE;
import static com.torrotro.xlrelease.security.XLReleasePermissions.EDIT_RELEASE_SECURITY;
import static com.torrotro.xlrelease.security.XLReleasePermissions.EDIT_RELEASE_TASK;
import static com.torrotro.xlrelease.security.XLReleasePermissions.EDIT_SECURITY;
import static com.torrotro.xlrelease.security.XLReleasePermissions.EDIT_TEMPLATE;
import static com.torrotro.xlrelease.security.XLReleasePermissions.EDIT_TEMPLATE_SECURITY;
import static com.torrotro.xlrelease.security.XLReleasePermissions.VIEW_FOLDER;
import static com.torrotro.xlrelease.security.XLReleasePermissions.VIEW_RELEASE;
import static com.torrotro.xlrelease.security.XLReleasePermissions.VIEW_TEMPLATE;

@Component
public class PermissionChecker {
    /**
     * Container id passed to isPermissionApplicableTo when testing a global grant, so a permission
     * that does not apply at global level is never handed to the enforcer.
     */
    public static final String GLOBAL_SECURITY_ALIAS = "global";

    private PermissionEnforcer permissionEnforcer;
    private ReleaseRepository releaseRepository;
    private TaskRepository taskRepository;
    private RoleService roleService;
    private TeamService teamService;
    private CalendarService calendarService;
    private SecuredCis securedCis;
    private ArchivingService archivingService;

    @Autowired
    public PermissionChecker(PermissionEnforcer permissionEnforcer,
                             ReleaseRepository releaseRepository,
                             TaskRepository taskRepository,
                             RoleService roleService,
                             TeamService teamService,
                             CalendarService calendarService,
                             SecuredCis securedCis,
                             ArchivingService archivingService) {
        this.permissionEnforcer = permissionEnforcer;
        this.releaseRepository = releaseRepository;
        this.taskRepository = taskRepository;
        this.roleService = roleService;
        this.teamService = teamService;
        this.calendarService = calendarService;
        this.securedCis = securedCis;
        this.archivingService = archivingService;
    }

    /**
     * Consults only the global grant; the denial carries a null CI id because no CI was involved.
     */
    public void check(Permission permission) {
        if (!hasGlobalPermission(permission)) {
            throw forPermission(permission, null);
        }
    }

    /**
     * Passes when the permission is granted globally or on the CI itself; the denial names ciId.
     */
    public void check(Permission permission, String ciId) {
        if (!hasPermission(permission, ciId)) {
            throw forPermission(permission, ciId);
        }
    }

    /**
     * Taking the loaded Release lets hasCiPermission read its archived flag directly instead of
     * querying the live repository and the archive.
     */
    public void check(Permission permission, Release release) {
        if (!hasPermission(permission, release)) {
            throw forPermission(permission, release.getId());
        }
    }

    /**
     * Passes on the first permission that is granted and stops there. If none is granted, one
     * exception lists them all, for example "Permission A or B on X is not granted to you".
     */
    private void checkAny(String ciId, Permission... permissions) {
        for (Permission permission : permissions) {
            if (hasPermission(permission, ciId)) {
                return;
            }
        }
        throw exceptionForPermissions(ciId, permissions);
    }

    private PermissionDeniedException exceptionForPermissions(String releaseId, Permission[] permissions) {
        PermissionDeniedException exception = new PermissionDeniedException();
        exception.add("Permission %s on %s is not granted to you", Joiner.on(" or ").join(permissions), releaseId);
        return exception;
    }

    /**
     * Whether releaseId is a template is a repository query, so this costs one lookup more than
     * the Release overload.
     */
    public void checkView(String releaseId) {
        check(getViewPermission(releaseId), releaseId);
    }

    public void checkView(Release release) {
        check(getViewPermission(release), release);
    }

    /**
     * Releases and phases need the edit release or edit template permission. Any other plan item
     * id needs edit-task rights on the release it belongs to, which Ids.releaseIdFrom derives from
     * the id.
     */
    public void checkEditPlanItem(String planItemId) {
        if (Ids.isReleaseId(planItemId) || Ids.isPhaseId(planItemId)) {
            checkEdit(Ids.releaseIdFrom(planItemId));
        } else {
            checkEditTask(Ids.releaseIdFrom(planItemId));
        }
    }

    public void checkEdit(String releaseId) {
        //if it is template, the user would check for edit template permission, otherwise for edit release permission
        Permission permissionToCheck = releaseRepository.isTemplate(releaseId) ? EDIT_TEMPLATE : EDIT_RELEASE;
        check(permissionToCheck, releaseId);
    }

    public void checkEditTask(String releaseId) {
        //if it is template, the user would check for edit template permission, otherwise for edit release task permission
        Permission permissionToCheck = releaseRepository.isTemplate(releaseId) ? EDIT_TEMPLATE : EDIT_RELEASE_TASK;
        check(permissionToCheck, releaseId);
    }

    /**
     * Full edit rights on the release or template are enough. Otherwise the loop passes the
     * already loaded release to hasPermissionToUpdateTask so it is not fetched again for each
     * task, and returns on the first updatable task whose referenced variables contain this one,
     * matched by Variable.equals.
     */
    public void checkEditVariable(Release release, Variable variable) {
        if (hasPermission(release.isTemplate() ? EDIT_TEMPLATE : EDIT_RELEASE, release)) {
            return;
        }

        // Otherwise the variable is editable if it is referenced by a task the user is allowed to update.

        for (Task task : release.getAllTasks()) {
            // A task that references the variable but that the user cannot update does not make
            // the variable editable.
            if (hasPermissionToUpdateTask(task, release)) {
                if (task.getReferencedVariables().contains(variable)) return;
            }
        }

        throw withMessage(String.format("Permission edit variable is not granted to you on variable [%s]", variable.getId()));
    }

    /**
     * Deleting tasks needs edit release or edit template, not edit task. An empty list yields no
     * release id, so nothing is checked.
     */
    public void checkDeleteTasks(List<String> ids) {
        String releaseId = checkTasksFromSingleRelease(ids);
        if (releaseId != null) {
            checkEdit(releaseId);
        }
    }

    /**
     * On a template, reassigning is covered by EDIT_TEMPLATE; a release needs
     * REASSIGN_RELEASE_TASK.
     */
    public void checkReassignTaskPermission(Release release) {
        Permission permissionToCheck = release.isTemplate() ? EDIT_TEMPLATE : XLReleasePermissions.REASSIGN_RELEASE_TASK;
        check(permissionToCheck, release);
    }

    /**
     * Returns the release id shared by all ids, or null for an empty list. For example, if the
     * first id maps to release A and a later one to release B, an IllegalArgumentException is
     * thrown at that later id.
     */
    private String checkTasksFromSingleRelease(List<String> ids) {
        if (!ids.isEmpty()) {
            Iterator<String> iterator = ids.iterator();
            String releaseId = Ids.releaseIdFrom(iterator.next());
            while (iterator.hasNext()) {
                if (!Ids.releaseIdFrom(iterator.next()).equals(releaseId)) {
                    throw new IllegalArgumentException(
                            "You can not work with a set of tasks from different releases or templates");
                }
            }
            return releaseId;
        }
        return null;
    }

    /**
     * The release-level reassign check runs once and must pass, because a bulk reassignment also
     * sets the tasks' team; the team-member rule of a single task does not apply here. Each task is
     * then checked against the target user.
     */
    public void checkReassignTasks(List<String> ids, String newUser) {
        String releaseId = checkTasksFromSingleRelease(ids);
        if (releaseId != null) {
            Release release = releaseRepository.findById(releaseId);
            // Runs before any task is loaded, so a denial here stops the bulk operation before the
            // per-task loop.
            checkReassignTaskPermission(release);
            // Each id costs its own task lookup in checkReassignTaskToUser.
            ids.forEach(id -> checkReassignTaskToUser(id, newUser));
        }
    }

    /**
     * Loads the task from the live repository and applies the rules of the Task overload.
     */
    public void checkReassignTaskToUser(String taskId, String newUser) {
        Task task = taskRepository.findById(taskId);
        checkReassignTaskToUser(task, newUser);
    }

    /**
     * Tries the release-level reassign permission first. Only on denial does it fall back to the
     * team rule: the task must have a team that exists in its release, the current user must
     * belong to it, and newUser must be null or also belong to it. When the fallback fails, the
     * original denial is rethrown.
     */
    public void checkReassignTaskToUser(Task task, String newUser) {
        try {
            //check currently logged on user has permission
            checkReassignTaskPermission(task.getRelease());
        } catch (PermissionDeniedException exception) {
            //apply special permission rules
            //but it might also be that the task has no pre-assigned team
            //then the complete validation has to be rejected

            Authentication currentAuthentication = Permissions.getAuthentication();

            if (task.hasTeam()) {
                // The team is looked up by name within the task's own release; if no such team
                // exists, the fallback fails.
                Optional<Team> teamOptional = teamService.findTeamByName(task.getRelease().getId(), task.getTeam());

                if (teamOptional.isPresent()) {
                    Team team = teamOptional.get();

                    //the currently logged on user has to be member of the team
                    //so he is also allowed to reassign the task to a member of his team
                    if (isUserInTeam(currentAuthentication, team)) {
                        //if the user to reassign task to is a member of the team or if no user is specified
                        if (newUser == null || isUserInTeam(newUser, team)) {
                            //no exception raised as long as the task is assigned to a team and the target user is member of this team
                            return;
                        }
                    }
                }
            }

            //throw exception if all other checks fail
            throw exception;
        }
    }

    /**
     * On a template, blackout editing is covered by EDIT_TEMPLATE; a release needs EDIT_BLACKOUT.
     */
    public void checkEditBlackoutPermission(Release release) {
        check(release.isTemplate() ? EDIT_TEMPLATE : EDIT_BLACKOUT, release);
    }

    private boolean isUserInTeam(Authentication authentication, Team team) {
        return isUserInTeam(authentication.getName(), team);
    }

    /**
     * A user counts as a member when listed by name or holding any of the roles roleService
     * returns for that user name. Only the named team is checked here, unlike isMemberOrRoleOf,
     * which also checks the Release Admin team.
     */
    private boolean isUserInTeam(String user, Team team) {
        return team.hasMember(user) || team.hasAnyRole(roleService.getRolesFor(user));
    }

    /**
     * For a template both permissions collapse to EDIT_TEMPLATE, so checkAny tests the same
     * permission twice. For a release either edit-task or reassign is enough.
     */
    public void checkEditOrReassignTask(String releaseId) {
        boolean isTemplate = releaseRepository.isTemplate(releaseId);
        Permission edit = isTemplate ? EDIT_TEMPLATE : EDIT_RELEASE_TASK;
        Permission reassign = isTemplate ? EDIT_TEMPLATE : XLReleasePermissions.REASSIGN_RELEASE_TASK;
        checkAny(releaseId, edit, reassign);
    }

    /**
     * Admins skip the check. Anyone else must own the release or the task; no granted permission
     * is consulted. The whole release is loaded to find the task.
     */
    public void checkRetryTask(String taskId) {
        if (isCurrentUserAdmin())
            return;

        String username = Permissions.getAuthenticatedUserName();
        Release release = releaseRepository.findById(Ids.releaseIdFrom(taskId));
        Task task = release.getTask(taskId);
        if (!release.hasOwner(username) && !task.hasOwner(username)) {
            throw withMessage(String.format("You cannot retry this task [%s]. You need to be either release owner or task owner", taskId));
        }
    }

    /**
     * A mixed-release list throws, because the single-release check runs outside the silent
     * filter. Otherwise returns only the ids whose retry check passes, in input order.
     */
    public List<String> filterRetryTasks(List<String> taskIds) {
        return filterTasksSilently(taskIds, this::checkRetryTask);
    }

    /**
     * Same ownership rule as retry, reached through filterAbortTasks.
     */
    private void checkAbortTask(String taskId) {
        if (isCurrentUserAdmin())
            return;

        String username = Permissions.getAuthenticatedUserName();
        Release release = releaseRepository.findById(Ids.releaseIdFrom(taskId));
        Task task = release.getTask(taskId);
        if (!release.hasOwner(username) && !task.hasOwner(username)) {
            throw withMessage(String.format("You cannot abort this task [%s]. You need to be either release owner or task owner", taskId));
        }
    }

    public List<String> filterAbortTasks(List<String> taskIds) {
        return filterTasksSilently(taskIds, this::checkAbortTask);
    }

    /**
     * Both permissions are release permissions and must both pass; this check does not branch on
     * whether the id is a template.
     */
    public void checkReopenTaskInRelease(String releaseId) {
        check(VIEW_RELEASE, releaseId);
        check(EDIT_RELEASE_TASK, releaseId);
    }

    /**
     * All task ids must come from one release, and the release-level check then runs once for all
     * of them.
     */
    public void checkReopenTasksInRelease(List<String> taskIds) {
        String releaseId = checkTasksFromSingleRelease(taskIds);
        checkReopenTaskInRelease(releaseId);
    }

    /**
     * Uses the task-update rule. If the task is missing from the live repository but present in
     * the archive, a specific denial explains that archived tasks cannot take comments; any other
     * NotFoundException is rethrown unchanged.
     */
    public void checkIsAllowedToCommentOnTask(String taskId) {
        try {
            checkHasPermissionsToUpdateTask(taskRepository.findById(taskId));
        } catch (NotFoundException e) {
            if (archivingService.exists(taskId)) {
                throw withMessage(String.format("You cannot comment on archived task [%s]", taskId));
            }
            throw e;
        }
    }

    /**
     * Same shape as the comment check, with a message specific to attachments on archived tasks.
     */
    public void checkIsAllowedToUploadAttachmentsOnTask(String taskId) {
        try {
            checkHasPermissionsToUpdateTask(taskRepository.findById(taskId));
        } catch (NotFoundException e) {
            if (archivingService.exists(taskId)) {
                throw withMessage(String.format("You cannot upload attachments on archived task [%s]", taskId));
            }
            throw e;
        }
    }

    /**
     * Missing or archived tasks drop out silently, because filterSilently swallows any exception
     * the check throws.
     */
    public List<String> filterAllowedToCommentOnTasks(List<String> taskIds) {
        return filterTasksSilently(taskIds, this::checkIsAllowedToCommentOnTask);
    }


    /**
     * An IllegalArgumentException for a defunct or done-in-advance task comes first. A task
     * postponed by a blackout needs only blackout override rights, and update rights are not
     * checked. Otherwise, a task set to delay during blackouts needs override rights while a
     * blackout is active now, and update rights in every case.
     */
    public void checkIsAllowedToStartTask(String taskId) {
        Task task = taskRepository.findById(taskId);

        checkTaskIsUpdatable(task);

        if (task.isPostponedDueToBlackout()) {
            checkCanOverrideBlackout(task);
        } else {
            if (task.isDelayDuringBlackout() && calendarService.isInBlackout(new Date())) {
                checkCanOverrideBlackout(task);
            }
            checkHasPermissionsToUpdateTask(task);
        }
    }

    /**
     * Uses only the CI-level grant on the task's release, because hasCiPermission does not consult
     * global permissions.
     */
    private void checkCanOverrideBlackout(Task task) {
        if (!hasCiPermission(EDIT_BLACKOUT, task.getRelease())) {
            throw forNodeAndPrivilege(task.getId(), "'Edit task blackout'");
        }
    }

    /**
     * Both the updatable check and the update rights must pass; the updatable check runs first, so
     * its IllegalArgumentException wins.
     */
    public void checkIsAllowedToWorkOnTask(String taskId) {
        Task task = taskRepository.findById(taskId);

        checkTaskIsUpdatable(task);

        checkHasPermissionsToUpdateTask(task);
    }

    public List<String> filterAllowedToWorkOnTasks(List<String> taskIds) {
        return filterTasksSilently(taskIds, this::checkIsAllowedToWorkOnTask);
    }

    /**
     * Unlike the task filters, release ids are not required to share anything, and each id is
     * checked independently.
     */
    public List<String> filterStartableReleases(List<String> releaseIds) {
        return filterSilently(releaseIds, id -> check(XLReleasePermissions.START_RELEASE, id));
    }

    public List<String> filterAbortableReleases(List<String> releaseIds) {
        return filterSilently(releaseIds, id -> check(XLReleasePermissions.ABORT_RELEASE, id));
    }

    /**
     * Throws IllegalArgumentException rather than a permission denial; the silent filters treat it
     * like any other failure and drop the id.
     */
    private void checkTaskIsUpdatable(Task task) {
        if (!task.isUpdatable()) {
            throw new IllegalArgumentException("You can not work with a defunct or done in advance task");
        }
    }

    /**
     * Keeps the releases on which the permission is granted globally or on the release, in their
     * original order.
     */
    public List<Release> filter(List<Release> items, final Permission permission) {
        Predicate<Release> isGranted = candidate -> hasPermission(permission, candidate);
        return items.stream()
                .filter(isGranted)
                .collect(Collectors.toList());
    }

    /**
     * Items that are not Release instances are dropped. Each release is judged by its own view
     * permission, template or release, taken from the loaded object.
     */
    public List<ConfigurationItem> filterViewables(List<ConfigurationItem> configurationItems) {
        Predicate<ConfigurationItem> isGranted = configurationItem -> {
            return
                    configurationItem instanceof Release &&
                            hasPermission(getViewPermission((Release) configurationItem), (Release) configurationItem);
        };
        return configurationItems.stream()
                .filter(isGranted)
                .collect(Collectors.toList());
    }

    /**
     * Admins pass directly. Others need VIEW_TEMPLATE on the template itself, because
     * hasCiPermission ignores global grants, and also either global CREATE_RELEASE or
     * CREATE_RELEASE_FROM_TEMPLATE on the template. For example, template view plus global create
     * passes, while global view alone fails the first half.
     */
    public void checkIsAllowedToCreateReleaseFromTemplate(String templateId) {
        if (isCurrentUserAdmin()) {
            return;
        }

        boolean isAllowed = hasCiPermission(VIEW_TEMPLATE, templateId) && (hasGlobalPermission(CREATE_RELEASE) || hasCiPermission(CREATE_RELEASE_FROM_TEMPLATE, templateId));

        if (!isAllowed) {
            throw forNodeAndPrivilege(templateId, "'View template' and 'Create release' (global or on the template)");
        }
    }

    /**
     * A global EDIT_SECURITY grant returns before the repository is asked whether the id is a
     * template.
     */
    public void checkEditSecurity(String releaseId) {
        if (hasGlobalPermission(EDIT_SECURITY)) {
            return;
        }
        //if it is template, the user would check for edit security template permission, otherwise for edit security release permission
        Permission permissionToCheck = releaseRepository.isTemplate(releaseId) ? EDIT_TEMPLATE_SECURITY : EDIT_RELEASE_SECURITY;
        check(permissionToCheck, releaseId);
    }

    /**
     * Applicability is tested first, so an inapplicable permission is denied without any lookup.
     * An archived release is judged by its stored permissions. Any other release is judged against
     * the security uid of the CI that securedCis.getEffectiveSecuredCi returns.
     */
    private boolean hasCiPermission(Permission permission, Release release) {
        if (!isPermissionApplicableTo(permission, release.getId())) {
            return false;
        }

        if (release.isArchived()) {
            return hasArchivedReleasePermission(permission, () -> release);
        }

        return permissionEnforcer.hasLoggedInUserPermission(permission, securedCis.getEffectiveSecuredCi(release.getId()).getSecurityUid());
    }

    private boolean hasCiPermission(Permission permission, String containerId) {
        if (!isPermissionApplicableTo(permission, containerId)) {
            return false;
        }

        // The archive path is taken only for a release id that is absent from the live repository
        // but present in the archive. The supplier delays loading the archived release until it is
        // needed.
        if (Ids.isReleaseId(containerId) && !releaseRepository.exists(containerId) && archivingService.exists(containerId)) {
            return hasArchivedReleasePermission(permission, () -> archivingService.getRelease(containerId));
        }

        return permissionEnforcer.hasLoggedInUserPermission(permission, securedCis.getEffectiveSecuredCi(containerId).getSecurityUid());
    }

    /**
     * Global admin passes without the release ever being loaded. Otherwise the release reports the
     * permission names granted to the user's principals and roles, and the permission passes when
     * its name is among them.
     */
    private boolean hasArchivedReleasePermission(Permission permission, Supplier<Release> release) {
        if (hasGlobalPermission(PlatformPermissions.ADMIN)) {
            return true;
        }

        Authentication auth = Permissions.getAuthentication();
        List<Role> userRoles = roleService.getRolesFor(auth);
        Collection<String> userPrincipals = Permissions.authenticationToPrincipals(auth);
        return release.get().getPermissions(userPrincipals, userRoles).contains(permission.getPermissionName());
    }

    /**
     * Throws AuthenticationFailureException when there is no authentication, so every
     * hasPermission call requires an authenticated user. It then requires the permission to apply
     * at global level before asking the enforcer.
     */
    public boolean hasGlobalPermission(Permission permission) {
        checkAuthenticated();
        return isPermissionApplicableTo(permission, GLOBAL_SECURITY_ALIAS) && permissionEnforcer.hasLoggedInUserPermission(permission);
    }

    /**
     * The CI check runs only when the global grant is absent.
     */
    public boolean hasPermission(Permission permission, String ciId) {
        return hasGlobalPermission(permission) || hasCiPermission(permission, ciId);
    }

    public boolean hasPermission(Permission permission, Release release) {
        return hasGlobalPermission(permission) || hasCiPermission(permission, release);
    }

    /**
     * Passes a null release, so hasPermissionToUpdateTask loads the release only if the admin and
     * owner checks both fail.
     */
    public void checkHasPermissionsToUpdateTask(Task task) {
        if (!hasPermissionToUpdateTask(task, null)) {
            throw forNodeAndPrivilege(task.getId(), "'Task owner', 'Member of task team' or 'edit task'");
        }
    }

    /**
     * Cheap checks come first: admin, then task owner. Then CI-level EDIT_RELEASE_TASK on the
     * release; global grants are not consulted here. Last comes membership, by name or role, of
     * the task's team or the Release Admin team. A task with no team and none of the other grants
     * yields false.
     */
    private boolean hasPermissionToUpdateTask(Task task, Release release) {
        if (isCurrentUserAdmin() || owns(task)) {
            return true;
        }
        // Task is editable in case the user has permission to edit all the tasks in the release.
        if (release == null) {
            release = releaseRepository.findById(Ids.releaseIdFrom(task.getId()));
        }
        if (hasCiPermission(XLReleasePermissions.EDIT_RELEASE_TASK, release)) {
            return true;
        }
        // or the user is the member of the team that is assigned the task.
        return task.hasTeam() && isMemberOrRoleOf(Ids.releaseIdFrom(task.getId()), task.getTeam());
    }

    public void checkViewTask(Task task) {
        String username = Permissions.getAuthenticatedUserName();
        // No roles are prefetched, so they are fetched only if the name-based team check fails.
        if (!hasViewTaskPermissions(task, username, null)) {
            throw new PermissionDeniedException(String.format("You are not allowed to view task [%s]", task.getId()));
        }
    }

    public void checkViewFolder(String containerId) {
        // The root folder needs no view check.
        if (!containerId.equals(Ids.ROOT_FOLDER_ID)) {
            check(VIEW_FOLDER, containerId);
        }
    }

    /**
     * Any one of these is enough: view permission on the release (global or on the CI), task
     * ownership, or team membership. Bulk callers can pass userRoles to avoid repeated role
     * lookups; null means roles are fetched on demand.
     */
    public boolean hasViewTaskPermissions(Task task, String username, @Nullable List<Role> userRoles) {
        String releaseId = Ids.releaseIdFrom(task.getId());
        return hasPermission(getViewPermission(releaseId), releaseId) ||
                task.hasOwner(username) ||
                isMemberOrRoleOf(releaseId, task.getTeam(), userRoles);
    }

    private boolean isMemberOrRoleOf(String releaseId, String teamName) {
        return isMemberOrRoleOf(releaseId, teamName, null);
    }

    /**
     * An empty or null team name returns false before any lookup. Membership by name is tested
     * first across both teams, and roles are fetched only when that fails.
     */
    private boolean isMemberOrRoleOf(String releaseId, String teamName, List<Role> prefetchedUserRoles) {
        if (StringUtils.isEmpty(teamName)) {
            return false;
        }

        // Members of the 'Release Admin' team qualify as well
        List<Team> teamsToCheck = teamService.findTeamsByNames(releaseId, Arrays.asList(teamName, "Release Admin")).collect(Collectors.toList());

        // Check user membership (because user can be a member of the team, but also can have missing role)
        String currentUser = Permissions.getAuthenticatedUserName();
        boolean isMember = teamsToCheck.stream().anyMatch(team -> team.hasMember(currentUser));
        if (isMember) {
            return true;
        } else {
            // Check roles
            List<Role> roles = prefetchedUserRoles == null ? roleService.getRolesFor(Permissions.getAuthentication()) : prefetchedUserRoles;
            return teamsToCheck.stream().anyMatch(team -> team.hasAnyRole(roles));
        }
    }

    /**
     * Reads the template flag from the loaded release; the String overload asks the repository
     * instead.
     */
    private Permission getViewPermission(Release release) {
        return release.isTemplate() ? VIEW_TEMPLATE : VIEW_RELEASE;
    }

    private boolean owns(Task task) {
        return task.hasOwner(Permissions.getAuthenticatedUserName());
    }

    private Permission getViewPermission(String releaseId) {
        return releaseRepository.isTemplate(releaseId) ? VIEW_TEMPLATE : VIEW_RELEASE;
    }

    /**
     * Reached through hasGlobalPermission, so every hasPermission call fails fast without
     * authentication, for example when an automated task runs with no user set on its release.
     */
    private void checkAuthenticated() {
        if (!isAuthenticated()) {
            throw new AuthenticationFailureException(
                    "Authentication is missing. Did you specify 'Run automated tasks as user' property of the release?");
        }
    }

    public boolean isAuthenticated() {
        return Permissions.getAuthentication() != null;
    }

    public boolean isCurrentUserAdmin() {
        return permissionEnforcer.isCurrentUserAdmin();
    }

    /**
     * A null permission counts as not applicable, so callers receive false instead of a
     * NullPointerException.
     */
    private boolean isPermissionApplicableTo(Permission permission, String containerId) {
        return permission != null && permission.isApplicableTo(containerId);
    }

    /**
     * The single-release check runs outside the filter, so a mixed-release list throws instead of
     * being filtered. An empty list yields a new empty list.
     */
    private List<String> filterTasksSilently(List<String> taskIds, Consumer<String> checker) {
        String releaseId = checkTasksFromSingleRelease(taskIds);
        if (releaseId != null) {
            return filterSilently(taskIds, checker);
        }
        return new ArrayList<>();
    }

    /**
     * Keeps an id only if its checker returns normally; any exception drops it. Order is
     * preserved. For example, ids a, b, c with the check failing for b give a, c.
     */
    private List<String> filterSilently(List<String> ids, Consumer<String> checker) {
        return ids.stream()
                .filter(id -> {
                    try {
                        checker.accept(id);
                        return true;
                    } catch (Exception e) {
                        return false;
                    }
                })
                .collect(Collectors.toList());
    }

    public void checkCopyTask(String releaseId) {
        // View is checked first, so a user without view rights gets the view denial. On a
        // template, checkEdit and checkEditTask both resolve to EDIT_TEMPLATE.
        checkView(releaseId);    //copy entails view
        checkEdit(releaseId);    //copy entails edit
        checkEditTask(releaseId);//copy entails edit task
    }

    /**
     * A phase copy needs view and edit but not the separate edit-task permission.
     */
    public void checkCopyPhase(String releaseId) {
      checkView(releaseId);
      checkEdit(releaseId);
    }
}
