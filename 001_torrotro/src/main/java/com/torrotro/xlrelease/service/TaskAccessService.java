/*
 * Decides which task types the current user may use. It builds one view per known task type,
 * covering built-in defaults plus Python script types, and each view is allowed to everyone by
 * default. Stored TaskAccess configurations are then laid over these views, matched by task type
 * name. A user's allowed types are those whose view grants one of the user's role names, or every
 * type for an admin. These allowed types feed the task definition list and the checks that reject
 * tasks of disallowed types. Updates write each view back as a TaskAccess configuration.
 */
package com.torrotro.xlrelease.service;

import com.codahale.metrics.annotation.Timed;
import com.google.common.collect.Maps;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.security.PermissionDeniedException;
import com.torrotro.deployit.security.PermissionEnforcer;
import com.torrotro.deployit.security.Permissions;
import com.torrotro.deployit.security.Role;
import com.torrotro.deployit.security.RoleService;
import com.torrotro.xlrelease.api.v1.views.TaskAccessView;
import com.torrotro.xlrelease.configuration.TaskAccess;
import com.torrotro.xlrelease.customscripts.ScriptTypes;
import com.torrotro.xlrelease.domain.PythonScript;
import com.torrotro.xlrelease.domain.PythonScriptDefinition;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.TaskDefinition;
import com.torrotro.xlrelease.domain.TaskTypes;
import com.torrotro.xlrelease.repository.ConfigurationRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TaskAccessService {

    private ScriptTypes scriptTypes;
    private ConfigurationRepository configurationRepository;
    private RoleService roleService;
    private PermissionEnforcer permissionEnforcer;

    @Autowired
    public TaskAccessService(ScriptTypes scriptTypes, ConfigurationRepository configurationRepository,
                             RoleService roleService, PermissionEnforcer permissionEnforcer) {
        this.scriptTypes = scriptTypes;
        this.configurationRepository = configurationRepository;
        this.roleService = roleService;
        this.permissionEnforcer = permissionEnforcer;
    }

    @Timed
    public List<TaskAccessView> getTaskAccesses() {
        List<TaskAccessView> taskAccessViews = getAllTaskAccessViews();
        List<TaskAccess> taskAccesses = readTaskAccesses();

        return mergeWithTaskAccesses(taskAccessViews, taskAccesses);
    }

    private List<TaskAccessView> getAllTaskAccessViews() {
        // Default task types come first, then Python script types, and every list built from this
        // keeps that order.
        return Stream.concat(TaskTypes.getDefaultTaskTypes().stream(), scriptTypes.getPythonScriptTypes().stream())
                .map(this::taskToAccessView).collect(Collectors.toList());
    }

    private TaskAccessView taskToAccessView(Type defaultType) {
        // Each view starts open to all with no roles, so a type with no stored TaskAccess stays
        // usable by everyone.
        return new TaskAccessView(TaskDefinition.getDisplayGroup(defaultType), defaultType.toString(),
                TaskDefinition.getDisplayName(defaultType), true, new ArrayList<>());
    }

    private List<TaskAccess> readTaskAccesses() {
        return configurationRepository.findAllByType(Type.valueOf(TaskAccess.class));
    }

    private List<TaskAccessView> mergeWithTaskAccesses(List<TaskAccessView> taskAccessViews, List<TaskAccess> taskAccesses) {
        // Guava's uniqueIndex throws IllegalArgumentException if two views share a task type. The
        // map holds the same view objects, so edits made through it change the returned list.
        Map<String, TaskAccessView> accessesByTaskType = Maps.uniqueIndex(taskAccessViews, TaskAccessView::getTaskType);

        for (TaskAccess taskAccess : taskAccesses) {
            String taskType = taskAccess.getName();
            // Stored accesses whose name matches no current task type are skipped rather than
            // causing a failure.
            if (accessesByTaskType.containsKey(taskType)) {
                TaskAccessView taskAccessView = accessesByTaskType.get(taskType);
                taskAccessView.setAllowedToAll(taskAccess.isAllowedToAll());
                // Stored roles are appended to the view's initially empty role list.
                taskAccessView.getRoles().addAll(taskAccess.getRoles());
            }
        }

        return taskAccessViews;
    }

    @Timed
    public List<Type> getAllowedTaskTypesForAuthenticatedUser() {
        List<Role> roles = roleService.getRolesFor(Permissions.getAuthentication());
        boolean isAdmin = permissionEnforcer.isCurrentUserAdmin();

        Set<String> roleNamesForAuthenticatedUser = new HashSet<>(transform(roles, Role::getName));

        // Admins get every task type; for all other users, isGrantedForRoles decides using the
        // user's role names.
        return getTaskAccesses().stream()
                .filter(taskAccess -> isAdmin || taskAccess.isGrantedForRoles(roleNamesForAuthenticatedUser))
                .map(TaskAccessView::toType)
                .collect(Collectors.toList());
    }

    private <T, R> List<R> transform(List<T> collection, Function<T, R> transform) {
        return collection.stream().map(transform).collect(Collectors.toList());
    }

    @Timed
    public List<TaskDefinition> getTaskDefinitions() {
        List<Type> allowedTaskTypesForAuthenticatedUser = getAllowedTaskTypesForAuthenticatedUser();

        return transform(getAllTaskAccessViews(), taskAccessView -> {
            Type type = taskAccessView.toType();
            // A type missing from the allowed list is still listed, but marked as not allowed.
            boolean isAllowed = allowedTaskTypesForAuthenticatedUser.stream().anyMatch(allowedType -> allowedType.equals(type));

            // Types assignable to PythonScript get the script-specific definition class, and all
            // others get the plain one.
            if (type.getDescriptor().isAssignableTo(PythonScript.class)) {
                return new PythonScriptDefinition(type, isAllowed);
            } else {
                return new TaskDefinition(type, isAllowed);
            }
        });
    }

    @Timed
    public void checkIfAuthenticatedUserCanUseTask(Task task) {
        checkIfAuthenticatedUserCanUseTasks(Collections.singletonList(task));
    }

    @Timed
    public void checkIfAuthenticatedUserCanUseTasks(List<Task> tasks) {
        // With no authenticated user name, the check is skipped and every task passes.
        if (null == Permissions.getAuthenticatedUserName()) {
            return;
        }

        // Takes the requested types minus the allowed types. For example, requesting A, B and B
        // with only A allowed leaves {B}, which throws.
        Set<Type> rejectedTaskTypes = new HashSet<>(transform(tasks, Task::getTaskType));
        rejectedTaskTypes.removeAll(getAllowedTaskTypesForAuthenticatedUser());

        if (!rejectedTaskTypes.isEmpty()) {
            throw PermissionDeniedException.withMessage(String.format(
                    "Task use is not granted to you for types : '%s'", rejectedTaskTypes.toString()));
        }
    }

    @Timed
    public void updateTaskAccesses(List<TaskAccessView> taskAccessesView) {
        for (TaskAccessView taskAccessView : taskAccessesView) {
            TaskAccess taskAccess = new TaskAccess(taskAccessView.getTaskType(),
                    taskAccessView.isAllowedToAll(), taskAccessView.getRoles());
            // Each entry is saved on its own, and types not in the list keep their stored access.
            configurationRepository.createOrUpdate(taskAccess);
        }
    }
}
