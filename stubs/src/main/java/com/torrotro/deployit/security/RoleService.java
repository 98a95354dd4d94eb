// Replacement for the platform's role service (the platform library is not available): roles with
// their principals and the permissions that they hold on a level ("global" or a secured item's id),
// stored in the repository database. Principals match without regard to case.
package com.torrotro.deployit.security;

import com.torrotro.deployit.core.api.dto.RolePermissions;
import com.torrotro.deployit.security.permission.Permission;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.core.Authentication;

public class RoleService {
    private final JdbcTemplate jdbc;

    public RoleService(DataSource dataSource) {
        this.jdbc = new JdbcTemplate(dataSource);
    }

    public List<Role> getRoles() {
        return readRoleAssignments();
    }

    public Role getRoleForRoleName(String roleName) {
        return getRoles().stream().filter(role -> role.getName().equals(roleName)).findFirst().orElse(null);
    }

    public List<Role> getRolesFor(Authentication authentication) {
        return rolesOf(readRoleAssignments(), Permissions.authenticationToPrincipals(authentication));
    }

    public List<Role> getRolesFor(String username) {
        return rolesOf(readRoleAssignments(), Collections.singletonList(username));
    }

    /**
     * The global roles, by name, each with its principals.
     */
    public List<Role> readRoleAssignments() {
        return readRoleAssignments(Permission.GLOBAL);
    }

    /**
     * The roles stored on a level: "global", or a secured item's id for roles (such as teams) that
     * exist on that item only.
     */
    public List<Role> readRoleAssignments(String onId) {
        Map<String, Role> roles = new LinkedHashMap<>();
        jdbc.query("SELECT R.ID, R.NAME, P.PRINCIPAL FROM SEC_ROLES R LEFT JOIN SEC_ROLE_PRINCIPALS P ON P.ROLE_ID = R.ID WHERE R.CI_ID = ? ORDER BY R.NAME, R.ID, P.PRINCIPAL",
                rs -> {
                    String name = rs.getString(2);
                    Role role = roles.computeIfAbsent(rs.getString(1), id -> new Role(id, name, new ArrayList<>()));
                    if (rs.getString(3) != null) {
                        role.getPrincipals().add(rs.getString(3));
                    }
                }, onId);
        return new ArrayList<>(roles.values());
    }

    public void writeRoleAssignments(List<Role> roles) {
        writeRoleAssignments(Permission.GLOBAL, roles);
    }

    /**
     * Replaces the roles of the level: roles that are not in the list are deleted with their
     * permissions.
     */
    public void writeRoleAssignments(String onId, List<Role> roles) {
        Set<String> ids = roles.stream().map(Role::getId).collect(Collectors.toSet());
        readRoleAssignments(onId).stream().filter(role -> !ids.contains(role.getId()))
                .forEach(role -> jdbc.update("DELETE FROM SEC_ROLES WHERE ID = ?", role.getId()));
        for (Role role : roles) {
            if (jdbc.update("UPDATE SEC_ROLES SET NAME = ? WHERE ID = ?", role.getName(), role.getId()) == 0) {
                jdbc.update("INSERT INTO SEC_ROLES (ID, NAME, CI_ID) VALUES (?, ?, ?)", role.getId(), role.getName(), onId);
            }
            jdbc.update("DELETE FROM SEC_ROLE_PRINCIPALS WHERE ROLE_ID = ?", role.getId());
            role.getPrincipals().forEach(principal -> jdbc.update("INSERT INTO SEC_ROLE_PRINCIPALS (ROLE_ID, PRINCIPAL) VALUES (?, ?)", role.getId(), principal));
        }
    }

    public List<RolePermissions> readRolePermissions(String onId) {
        Map<String, RolePermissions> byRole = new LinkedHashMap<>();
        jdbc.query("SELECT P.ROLE_ID, R.NAME, P.PERMISSION FROM SEC_ROLE_PERMISSIONS P JOIN SEC_ROLES R ON R.ID = P.ROLE_ID WHERE P.CI_ID = ? ORDER BY R.NAME",
                rs -> {
                    String name = rs.getString(2);
                    byRole.computeIfAbsent(rs.getString(1), id -> new RolePermissions(
                            new com.torrotro.deployit.engine.api.security.Role(id, name), new ArrayList<>()))
                            .getPermissions().add(rs.getString(3));
                }, onId);
        return new ArrayList<>(byRole.values());
    }

    /**
     * Replaces every permission held on the level.
     */
    public void writeRolePermissions(String onId, List<RolePermissions> rolePermissions) {
        jdbc.update("DELETE FROM SEC_ROLE_PERMISSIONS WHERE CI_ID = ?", onId);
        for (RolePermissions entry : rolePermissions) {
            entry.getPermissions().forEach(permission -> jdbc.update("INSERT INTO SEC_ROLE_PERMISSIONS (ROLE_ID, CI_ID, PERMISSION) VALUES (?, ?, ?)",
                    entry.getRole().getId(), onId, permission));
        }
    }

    /**
     * The roles stored on the level whose principals hold one of the given ones.
     */
    List<Role> rolesOn(String onId, Collection<String> principals) {
        return rolesOf(readRoleAssignments(onId), principals);
    }

    /**
     * The names of the permissions that the roles hold on the level.
     */
    Set<String> permissionsOf(String onId, Collection<Role> roles) {
        Set<String> roleIds = roles.stream().map(Role::getId).collect(Collectors.toSet());
        return jdbc.query("SELECT ROLE_ID, PERMISSION FROM SEC_ROLE_PERMISSIONS WHERE CI_ID = ?", (rs, i) -> roleIds.contains(rs.getString(1)) ? rs.getString(2) : null, onId)
                .stream().filter(p -> p != null).collect(Collectors.toSet());
    }

    private static List<Role> rolesOf(List<Role> roles, Collection<String> principals) {
        Set<String> lowerCase = principals.stream().map(String::toLowerCase).collect(Collectors.toSet());
        return roles.stream().filter(role -> role.getPrincipals().stream().anyMatch(p -> lowerCase.contains(p.toLowerCase())))
                .collect(Collectors.toList());
    }
}
