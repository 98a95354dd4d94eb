/*
 * Tells who may use one task type: everyone, or only the listed roles. The task type is held as a
 * name and resolved to a Type on demand. isGrantedForRoles is the access check that combines the
 * two rules.
 */
package com.torrotro.xlrelease.api.v1.views;

import com.torrotro.deployit.plugin.api.reflect.Type;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/** Who may use a task type: everyone, or the given roles. */
public class TaskAccessView {
    private String displayGroup;
    private String taskType;
    private String displayName;
    private boolean allowedToAll;
    /**
     * This starts empty, so a view built without roles grants access only through allowedToAll.
     */
    private List<String> roles = new ArrayList<>();

    public TaskAccessView() {
    }

    public TaskAccessView(String displayGroup, String taskType, String displayName, boolean allowedToAll, List<String> roles) {
        this.displayGroup = displayGroup;
        this.taskType = taskType;
        this.displayName = displayName;
        this.allowedToAll = allowedToAll;
        this.roles = roles;
    }

    public Type toType() {
        // Resolves the stored name through the type system each time it is called.
        return Type.valueOf(taskType);
    }

    public boolean isGrantedForRoles(Set<String> roleNames) {
        // When allowedToAll is true, the roles are not checked. Otherwise access is granted if at
        // least one role appears in both collections. For example, roles [ops, dev] with roleNames
        // {dev} gives true; with {qa} or an empty set it gives false.
        return allowedToAll || !Collections.disjoint(roles, roleNames);
    }

    public String getDisplayGroup() {
        return displayGroup;
    }

    public void setDisplayGroup(String displayGroup) {
        this.displayGroup = displayGroup;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean isAllowedToAll() {
        return allowedToAll;
    }

    public void setAllowedToAll(boolean allowedToAll) {
        this.allowedToAll = allowedToAll;
    }

    public List<String> getRoles() {
        return roles;
    }

    public void setRoles(List<String> roles) {
        this.roles = roles;
    }
}
