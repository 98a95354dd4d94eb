// Replacement for the platform's permission enforcer (the platform library is not available):
// whether the logged-in user holds a permission, globally or on a secured item. The admin user and
// holders of the global admin permission hold every permission. On an item, the user's global roles
// count, and so do the roles stored on that item whose principals name the user, one of the user's
// authorities or one of the user's global roles.
package com.torrotro.deployit.security;

import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.deployit.security.permission.PlatformPermissions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.springframework.security.core.Authentication;

public class PermissionEnforcer {
    private final RoleService roleService;

    public PermissionEnforcer(RoleService roleService) {
        this.roleService = roleService;
    }

    public boolean isCurrentUserAdmin() {
        return hasLoggedInUserPermission(PlatformPermissions.ADMIN);
    }

    public boolean hasLoggedInUserPermission(Permission permission) {
        return hasLoggedInUserPermission(permission, Permission.GLOBAL);
    }

    public boolean hasLoggedInUserPermission(Permission permission, String securityUid) {
        Authentication authentication = Permissions.getAuthentication();
        if (authentication == null) {
            return false;
        }
        if (UserService.ADMIN_USERNAME.equalsIgnoreCase(authentication.getName())) {
            return true;
        }
        List<Role> roles = roleService.getRolesFor(authentication);
        Set<String> global = roleService.permissionsOf(Permission.GLOBAL, roles);
        if (global.contains(PlatformPermissions.ADMIN.getPermissionName())) {
            return true;
        }
        if (Permission.GLOBAL.equals(securityUid)) {
            return global.contains(permission.getPermissionName());
        }
        Collection<String> principals = new ArrayList<>(Permissions.authenticationToPrincipals(authentication));
        roles.forEach(role -> principals.add(role.getName()));
        List<Role> onItem = new ArrayList<>(roles);
        onItem.addAll(roleService.rolesOn(securityUid, principals));
        return roleService.permissionsOf(securityUid, onItem).contains(permission.getPermissionName());
    }
}
