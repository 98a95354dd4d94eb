package com.torrotro.xlrelease.security;

import com.torrotro.deployit.core.api.dto.RolePermissions;
import com.torrotro.deployit.security.PermissionEnforcer;
import com.torrotro.deployit.security.Role;
import com.torrotro.deployit.security.RoleService;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;

import static com.torrotro.xlrelease.security.XLReleasePermissions.CREATE_TEMPLATE;
import static com.torrotro.xlrelease.security.XLReleasePermissions.EDIT_RELEASE;
import static com.torrotro.xlrelease.security.XLReleasePermissions.EDIT_SECURITY;
import static com.torrotro.xlrelease.security.XLReleasePermissions.VIEW_RELEASE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules by which roles grant permissions: globally through the principals of a global role,
 * on an item through the roles stored on it (naming a user or a global role).
 */
public class PermissionRulesTest {
    private RoleService roles;
    private PermissionEnforcer enforcer;

    @Before
    public void database() {
        DriverManagerDataSource dataSource = new DriverManagerDataSource("jdbc:h2:mem:rules;DB_CLOSE_DELAY=-1", "sa", "");
        new ResourceDatabasePopulator(new ClassPathResource("com/torrotro/deployit/security/security-schema.sql")).execute(dataSource);
        roles = new RoleService(dataSource);
        enforcer = new PermissionEnforcer(roles);
        roles.writeRoleAssignments(Arrays.asList(new Role("R1", "editors", list("bob", "designers")), new Role("R2", "admins", list("carol"))));
        roles.writeRolePermissions("global", Arrays.asList(permissions("R1", "editors", EDIT_SECURITY.getPermissionName()), permissions("R2", "admins", "admin")));
    }

    @After
    public void clear() {
        roles.writeRoleAssignments(Collections.emptyList());
        SecurityContextHolder.clearContext();
    }

    @Test
    public void globalPermissionsComeFromTheRolesOfTheUserOrItsGroups() {
        login("Bob");
        assertTrue(enforcer.hasLoggedInUserPermission(EDIT_SECURITY));
        assertFalse(enforcer.hasLoggedInUserPermission(CREATE_TEMPLATE));
        assertFalse(enforcer.isCurrentUserAdmin());
        login("dave", "designers");
        assertTrue(enforcer.hasLoggedInUserPermission(EDIT_SECURITY));
        login("dave");
        assertFalse(enforcer.hasLoggedInUserPermission(EDIT_SECURITY));
        login("carol");
        assertTrue(enforcer.hasLoggedInUserPermission(CREATE_TEMPLATE));
        assertTrue(enforcer.hasLoggedInUserPermission(VIEW_RELEASE, "Applications/Release1"));
        login("admin");
        assertTrue(enforcer.isCurrentUserAdmin());
    }

    @Test
    public void itemPermissionsComeFromTheRolesOnThatItemOnly() {
        roles.writeRoleAssignments(Arrays.asList(new Role("R1", "editors", list("bob")), new Role("R2", "admins", list("carol"))));
        roles.writeRoleAssignments("Applications/Release1", Collections.singletonList(new Role("T1", "Release Admin", list("editors"))));
        roles.writeRolePermissions("Applications/Release1", Collections.singletonList(permissions("T1", "Release Admin", VIEW_RELEASE.getPermissionName())));
        login("bob");
        assertTrue(enforcer.hasLoggedInUserPermission(VIEW_RELEASE, "Applications/Release1"));
        assertFalse(enforcer.hasLoggedInUserPermission(EDIT_RELEASE, "Applications/Release1"));
        assertFalse(enforcer.hasLoggedInUserPermission(VIEW_RELEASE, "Applications/Release2"));
        assertFalse(EDIT_SECURITY.isApplicableTo("Applications/Release1"));
        assertTrue(VIEW_RELEASE.isApplicableTo("Applications/Folder1/Release1"));
        assertEquals(1, roles.readRolePermissions("Applications/Release1").size());
    }

    private static void login(String user, String... groups) {
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(user, "", AuthorityUtils.createAuthorityList(groups)));
    }

    private static List<String> list(String... values) {
        return Arrays.asList(values);
    }

    private static RolePermissions permissions(String roleId, String roleName, String permission) {
        return new RolePermissions(new com.torrotro.deployit.engine.api.security.Role(roleId, roleName), list(permission));
    }
}
