// Replacement for the platform's security service (the platform library is not available): the
// global roles with their principals, and the permissions of roles on a level ("global" or a
// secured item's id), read and written through the role service.
package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.core.api.dto.RolePermissions;
import com.torrotro.deployit.core.api.dto.RolePrincipals;
import com.torrotro.deployit.security.Role;
import com.torrotro.deployit.security.RoleService;

import java.util.List;
import java.util.stream.Collectors;

public class SecurityResource {
    private final RoleService roleService;
    private final DtoWriter dtoWriter = new DtoWriter();

    public SecurityResource(RoleService roleService) {
        this.roleService = roleService;
    }

    public List<RolePrincipals> readRolePrincipals() {
        return dtoWriter.writeRoleAssignments(roleService.readRoleAssignments());
    }

    /**
     * Replaces the global roles; those left out are deleted.
     */
    public void writeRolePrincipals(List<RolePrincipals> rolePrincipals) {
        roleService.writeRoleAssignments(rolePrincipals.stream()
                .map(rp -> new Role(rp.getRole().getId(), rp.getRole().getName(), rp.getPrincipals()))
                .collect(Collectors.toList()));
    }

    public List<RolePermissions> readRolePermissions(String id) {
        return roleService.readRolePermissions(id);
    }

    public void writeRolePermissions(String id, List<RolePermissions> rolePermissions) {
        roleService.writeRolePermissions(id, rolePermissions);
    }
}
