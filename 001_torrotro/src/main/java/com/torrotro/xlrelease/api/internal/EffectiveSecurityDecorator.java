/*
 * Works out, for the logged-in user, which permissions they hold on a release or template and
 * which of its teams they belong to. InternalMetadataDecoratorService calls it when a caller asks
 * for the "security" metadata. The result is stored in the release's metadata as an
 * EffectiveSecurity. The permission checks and the team lookup both depend on the current
 * authentication, so the result is specific to the user making the request.
 */
package com.torrotro.xlrelease.api.internal;

import com.torrotro.deployit.security.Permissions;
import com.torrotro.deployit.security.Role;
import com.torrotro.deployit.security.RoleService;
import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.security.XLReleasePermissions;
import com.torrotro.xlrelease.service.TeamService;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/** The current user's EffectiveSecurity on a release or template. */
@Component
public class EffectiveSecurityDecorator implements InternalMetadataDecoratorService.Decorator {
    private final PermissionChecker permissions;
    private final TeamService teamService;
    private final RoleService roleService;

    @Autowired
    public EffectiveSecurityDecorator(@Lazy PermissionChecker permissions, TeamService teamService, RoleService roleService) {
        this.permissions = permissions;
        this.teamService = teamService;
        this.roleService = roleService;
    }

    /**
     * This is the key under which the result is stored and the name callers must pass to the
     * service. For example, a request with the name "security" selects this decorator.
     */
    public static String EFFECTIVE_SECURITY() {
        return "security";
    }

    @Override
    public String name() {
        return EFFECTIVE_SECURITY();
    }

    /** Leaves out releases when no user is logged in, as for the server's own work. */
    @Override
    public void decorate(Release release) {
        // Without a logged-in user no "security" entry is written at all. Readers of the metadata
        // must therefore allow the key to be absent.
        if (!permissions.isAuthenticated()) {
            return;
        }
        // Templates and releases are checked against different permission lists. The choice
        // depends only on release.isTemplate().
        List<String> names = release.isTemplate() ? XLReleasePermissions.getTemplatePermissions() : XLReleasePermissions.getReleasePermissions();
        // Each candidate name is looked up with Permission.find and checked against this
        // particular release. The TreeSet sorts the granted names and removes duplicates. If the
        // user holds none of them, the set is empty but still stored.
        Set<String> granted = names.stream().filter(name -> permissions.hasPermission(Permission.find(name), release)).collect(Collectors.toCollection(TreeSet::new));
        String user = Permissions.getAuthenticatedUserName();
        // The roles come from the current authentication, so a team can match the user through a
        // role even when the user's name is not listed in it.
        List<Role> roles = roleService.getRolesFor(Permissions.getAuthentication());
        // A team counts if it names the user directly or shares at least one role with the user.
        // For example, a team with member "bob" matches when "bob" is logged in, whatever his
        // roles. Only the effective teams that TeamService returns for this release are
        // considered.
        Set<String> teams = teamService.getEffectiveTeams(release).stream().filter(team -> team.hasMember(user) || team.hasAnyRole(roles))
                .map(team -> team.getTeamName()).collect(Collectors.toCollection(TreeSet::new));
        // This put overwrites any earlier "security" entry in the metadata map.
        release.get$metadata().put(EFFECTIVE_SECURITY(), new EffectiveSecurity(granted, teams));
    }
}
