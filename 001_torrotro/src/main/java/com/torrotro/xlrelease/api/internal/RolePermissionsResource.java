/*
 * Reads and writes the permissions each role holds on the global target, both behind an
 * EDIT_SECURITY check. The GET joins two SecurityResource reads, the stored global role
 * permissions and the list of all role principals, so every known role appears in the answer next
 * to the catalog of global permissions. The PUT converts the posted views and writes them back
 * under the same global target.
 */
package com.torrotro.xlrelease.api.internal;

import com.codahale.metrics.annotation.Timed;
import com.torrotro.deployit.core.api.dto.RolePermissions;
import com.torrotro.deployit.core.api.dto.RolePrincipals;
import com.torrotro.deployit.core.rest.api.SecurityResource;
import com.torrotro.deployit.engine.api.security.Role;
import com.torrotro.deployit.security.permission.PlatformPermissions;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.security.XLReleasePermissions;
import com.torrotro.xlrelease.views.RolePermissionsView;
import com.torrotro.xlrelease.views.RolesPermissionsView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Path("/roles/permissions")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@Controller
public class RolePermissionsResource {

    private SecurityResource securityResource;
    private PermissionChecker permissionChecker;

    @Autowired
    public RolePermissionsResource(SecurityResource securityResource, PermissionChecker permissionChecker) {
        this.securityResource = securityResource;
        this.permissionChecker = permissionChecker;
    }

    @GET
    @Timed
    @Path("global")
    public RolesPermissionsView getGlobalRolePermissions() {
        permissionChecker.check(PlatformPermissions.EDIT_SECURITY);

        List<RolePermissions> permissions = securityResource.readRolePermissions("global");
        // Grouped by role id because the join below looks roles up by id; a role with several
        // RolePermissions entries keeps all of them.
        Map<String, List<RolePermissions>> permissionLookup = permissions.stream()
                .collect(Collectors.groupingBy(x -> x.getRole().getId()));

        List<RolePermissions> roles = new ArrayList<>();
        // Output follows the order of readRolePrincipals. A role with no stored entry gets an
        // empty permission list, and entries for roles missing from that list are dropped. For
        // example, roles A and B with permissions stored only for A yield A's entries followed by
        // B with an empty list.
        for(RolePrincipals rolePrincipals : securityResource.readRolePrincipals()) {
            Role role = rolePrincipals.getRole();
            if(permissionLookup.containsKey(role.getId()))
                roles.addAll(permissionLookup.get(role.getId()));
            else
                roles.add(new RolePermissions(role, new ArrayList<>()));
        }

        return new RolesPermissionsView(roles, XLReleasePermissions.getGlobalPermissions());
    }

    @PUT
    @Timed
    @Path("global")
    public void setGlobalRolePermissions(List<RolePermissionsView> rolePermissionsViews) {
        permissionChecker.check(PlatformPermissions.EDIT_SECURITY);
        List<RolePermissions> permissions = rolePermissionsViews.stream()
                .map(RolePermissionsView::toRolePermissions)
                .collect(Collectors.toList());
        // The converted list is written as posted, with no merge against the permissions currently
        // stored.
        securityResource.writeRolePermissions("global", permissions);
    }

}
