/*
 * Lists roles with their assigned principals and replaces those assignments. Both reads share
 * getRolePrincipalsList, which reads assignments from RoleService and converts them with a
 * DtoWriter built inline rather than injected. The names endpoint maps each assignment to its role
 * name. The principals endpoint, behind EDIT_SECURITY, turns each assignment into a view with its
 * principals converted to user views. The PUT converts the posted views back, lets TeamService
 * give each role an id if needed, then writes the whole list through SecurityResource.
 */
package com.torrotro.xlrelease.api.internal;

import com.codahale.metrics.annotation.Timed;
import com.torrotro.deployit.core.api.dto.RolePrincipals;
import com.torrotro.deployit.core.rest.api.DtoWriter;
import com.torrotro.deployit.core.rest.api.SecurityResource;
import com.torrotro.deployit.security.RoleService;
import com.torrotro.deployit.security.permission.PlatformPermissions;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.service.TeamService;
import com.torrotro.xlrelease.views.RolePrincipalsView;
import com.torrotro.xlrelease.views.RoleView;
import com.torrotro.xlrelease.views.UserView;
import com.torrotro.xlrelease.views.converters.UserViewConverter;

import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Path("/roles")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@Controller
public class RolePrincipalsResource {

    private SecurityResource securityResource;
    private PermissionChecker permissionChecker;
    private RoleService roleService;
    private DtoWriter dtoWriter = new DtoWriter();
    private UserViewConverter userViewConverter;
    private TeamService teamService;

    @Autowired
    public RolePrincipalsResource(SecurityResource securityResource, PermissionChecker permissionChecker, RoleService roleService, UserViewConverter userViewConverter, TeamService teamService) {
        this.securityResource = securityResource;
        this.permissionChecker = permissionChecker;
        this.roleService = roleService;
        this.userViewConverter = userViewConverter;
        this.teamService = teamService;
    }

    @GET
    @Timed
    @Path("names")
    public List<String> readRoleNames() {

        // Names keep the assignment order and are not de-duplicated, so two roles sharing one name
        // give that name twice.
        List<RolePrincipals> assignments = getRolePrincipalsList();
        return assignments.stream().map(assignment->assignment.getRole().getName()).collect(Collectors.toList());
    }

    @GET
    @Timed
    @Path("principals")
    public List<RolePrincipalsView> readRolePrincipals() {
        permissionChecker.check(PlatformPermissions.EDIT_SECURITY);

        List<RolePrincipals> assignments = getRolePrincipalsList();
        return assignments.stream().map(this::getRolePrincipalsView).collect(Collectors.toList());
    }

    private RolePrincipalsView getRolePrincipalsView(RolePrincipals rolePrincipal) {
        RoleView roleview = new RoleView(rolePrincipal.getRole());
        // Each role's principals go to the converter as one list, so a view pairs one role with
        // exactly the users that converter returns.
        List<UserView> principalViews = userViewConverter.toUserView(rolePrincipal.getPrincipals());
        return new RolePrincipalsView(roleview, principalViews);
    }

    @PUT
    @Timed
    @Path("principals")
    public void setRolePrincipals(List<RolePrincipalsView> rolePrincipalsViews) {
        permissionChecker.check(PlatformPermissions.EDIT_SECURITY);

        List<RolePrincipals> rolePrincipals = rolePrincipalsViews.stream()
                .map(RolePrincipalsView::toRolePrincipals)
                .collect(Collectors.toList());
        // Runs over every role before the write, so any id generateIdIfNecessary sets is already
        // on the roles that writeRolePrincipals receives.
        rolePrincipals.forEach(rp -> teamService.generateIdIfNecessary(rp.getRole()));

        securityResource.writeRolePrincipals(rolePrincipals);
    }

    private List<RolePrincipals> getRolePrincipalsList() {
        return dtoWriter.writeRoleAssignments(roleService.readRoleAssignments());
    }
}
