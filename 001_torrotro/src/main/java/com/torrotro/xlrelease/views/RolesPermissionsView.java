/*
 * Pairs per-role permission entries with a flat list of permission names. Both lists are kept by
 * reference, and the final fields only stop them from being reassigned.
 */
package com.torrotro.xlrelease.views;

import com.torrotro.deployit.core.api.dto.RolePermissions;

import java.util.List;

public class RolesPermissionsView {
    private final List<RolePermissions> rolePermissions;
    private final List<String> permissions;

    public RolesPermissionsView(List<RolePermissions> rolePermissions, List<String> permissions) {
        this.rolePermissions = rolePermissions;
        this.permissions = permissions;
    }

    public List<RolePermissions> getRolePermissions() {
        return rolePermissions;
    }

    public List<String> getPermissions() {
        return permissions;
    }
}
