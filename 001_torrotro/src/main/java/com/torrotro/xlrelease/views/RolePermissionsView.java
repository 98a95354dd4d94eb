/*
 * A bean filled by Jackson or a caller, whose toRolePermissions turns it into the engine's
 * RolePermissions.
 */
package com.torrotro.xlrelease.views;

import com.torrotro.deployit.core.api.dto.RolePermissions;

import java.util.List;

/**
 * A role with the names of the global permissions that it holds, as the roles' permissions are
 * read (RolesPermissionsView) and written back.
 */
public class RolePermissionsView {
    private RoleView role;
    private List<String> permissions;

    /**
     * Role must be set before this call, or role.toRole() throws NullPointerException; the
     * permissions list is passed on as it is.
     */
    public RolePermissions toRolePermissions() {
        return new RolePermissions(role.toRole(), permissions);
    }

    public RoleView getRole() {
        return role;
    }

    public void setRole(RoleView role) {
        this.role = role;
    }

    public List<String> getPermissions() {
        return permissions;
    }

    public void setPermissions(List<String> permissions) {
        this.permissions = permissions;
    }
}
