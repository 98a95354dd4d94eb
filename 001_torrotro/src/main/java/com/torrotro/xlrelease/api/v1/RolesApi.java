/*
 * Serves REST endpoints under /api/v1/roles that list, read, create, update, delete and rename
 * roles. Role state lives in two lists that securityResource reads and writes back whole:
 * principals assigned to each role, and each role's permissions in the "global" scope. Both lists
 * are joined to roleService's roles through maps keyed by role name. Every endpoint that writes
 * checks EDIT_SECURITY and validates names and permission strings before writing anything.
 * Principals are always written before permissions, because a new role only gets its id during the
 * principals write and must be reread to find it.
 */
package com.torrotro.xlrelease.api.v1;

import com.codahale.metrics.annotation.Timed;
import com.google.common.base.Strings;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.core.api.dto.RolePermissions;
import com.torrotro.deployit.core.api.dto.RolePrincipals;
import com.torrotro.deployit.core.rest.api.SecurityResource;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.repository.ItemAlreadyExistsException;
import com.torrotro.deployit.security.Role;
import com.torrotro.deployit.security.RoleService;
import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.deployit.security.permission.PlatformPermissions;
import com.torrotro.xlplatform.documentation.PublicApi;
import com.torrotro.xlplatform.documentation.PublicApiMember;
import com.torrotro.xlplatform.documentation.ShowOnlyPublicApiMembers;
import com.torrotro.xlrelease.api.ApiService;
import com.torrotro.xlrelease.api.v1.views.PrincipalView;
import com.torrotro.xlrelease.api.v1.views.RoleView;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.service.TeamService;
import com.torrotro.xlrelease.service.UserInfoResolver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.springframework.stereotype.Controller;

@Path("/api/v1/roles")
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
@Controller
@PublicApi
@ShowOnlyPublicApiMembers
public class RolesApi implements ApiService {

	// Guards each writing endpoint with the EDIT_SECURITY platform permission.
	private PermissionChecker permissions;
	private RoleService roleService;
	private SecurityResource securityResource;
	private UserInfoResolver userInfoResolver;
	private TeamService teamService;

	@Override
	public String serviceName() {
		return "rolesApi";
	}

	public RolesApi(final PermissionChecker permissions, final RoleService roleService,
			final SecurityResource securityResource, final UserInfoResolver userInfoResolver, TeamService teamService) {
		this.permissions = permissions;
		this.roleService = roleService;
		this.securityResource = securityResource;
		this.userInfoResolver = userInfoResolver;
		this.teamService = teamService;
	}

	@GET
	@PublicApiMember
	@Timed
	public List<RoleView> getRoles(@DefaultValue("0") @QueryParam("page") Integer page,
			@DefaultValue("100") @QueryParam("resultsPerPage") Integer resultsPerPage) {
		// Sorts the list returned by roleService in place by name, so that page boundaries follow
		// a stable alphabetical order.
		List<Role> roles = roleService.getRoles();
		roles.sort(Comparator.comparing(Role::getName));
		// Permissions and principals are each read once per request and then joined to every role
		// by name.
		Map<String, RolePermissions> rolePermissions = permissionsByRole(
				securityResource.readRolePermissions("global"));
		Map<String, RolePrincipals> rolePrincipals = principalsByRole(securityResource.readRolePrincipals());
		// Paging skips page × resultsPerPage roles. For example, page 2 with 100 per page skips
		// 200 roles and returns the sorted roles at indices 200–299. A page past the end yields an
		// empty list.
		return roles.stream()
				.skip(resultsPerPage * page)
				.limit(resultsPerPage)
				.map(r -> assembleRoleView(r, rolePermissions, rolePrincipals))
				.collect(Collectors.toList());
	}

	@GET
	@Path("/{roleName:.*[^/]*}")
	@PublicApiMember
	@Timed
	public RoleView getRole(@PathParam("roleName") String roleName) {
		Role role = roleService.getRoleForRoleName(roleName);
		// A null result from roleService means the name is unknown. delete relies on this throw as
		// its existence check.
		if (null == role) {
			throw new NotFoundException("Role '%s' not found", roleName);
		}
		Map<String, RolePermissions> rolePermissions = permissionsByRole(
				securityResource.readRolePermissions("global"));
		Map<String, RolePrincipals> rolePrincipals = principalsByRole(securityResource.readRolePrincipals());
		return assembleRoleView(role, rolePermissions, rolePrincipals);
	}

	@POST
	@Path("/{roleName:.*[^/]*}")
	@PublicApiMember
	@Timed
	public void create(@PathParam("roleName") String roleName, RoleView roleView) {
		// Rejects a body whose name differs from the path before anything is checked or written.
		Checks.checkTrue(roleName.equals(roleView.getName()),
				"Role name '%s' given in the path is not equal to the role '%s' defined in the provided object",
				roleName, roleView.getName());
		create(Collections.singletonList(roleView));
	}

	@POST
	@PublicApiMember
	@Timed
	public void create(List<RoleView> roleViews) {
		permissions.check(PlatformPermissions.EDIT_SECURITY);
		List<String> roleNames = roleViews.stream().map(RoleView::getName).collect(Collectors.toList());
		// If any requested name already exists, the whole batch is refused before any write.
		Optional<Role> role = roleService.getRoles().stream()
				.filter(r -> roleNames.contains(r.getName()))
				.findFirst();
		if (role.isPresent()) {
			throw new ItemAlreadyExistsException("Role '%s' already exist. Maybe you wanted to update it?",
					role.get().getName());
		}

		// Unknown permission strings are rejected here, before principals are written, so a bad
		// permission leaves stored state untouched.
		checkPermissions(roleViews);

		List<RolePrincipals> rolePrincipals = securityResource.readRolePrincipals();
		roleViews.forEach(roleView -> {
			String roleName = roleView.getName();
			List<String> principals = roleView.getPrincipals().stream()
                    .map(PrincipalView::getUsername)
					.collect(Collectors.toList());
			// The new role carries only a name and no id; an id is assigned by the following step
			// and the write.
			rolePrincipals.add(newRolePrincipal(roleName, principals));
		});
		// Runs over every entry in the list, existing roles included, not just the ones added by
		// this call.
		rolePrincipals.forEach(rp -> teamService.generateIdIfNecessary(rp.getRole()));
		securityResource.writeRolePrincipals(rolePrincipals);
		// We have to reload readRolePrincipals list because there is no direct way to
		// retrieve generated roleId for role being once added.
		Map<String, RolePrincipals> principalsByRole = principalsByRole(securityResource.readRolePrincipals());

		List<RolePermissions> rolePermissions = securityResource.readRolePermissions("global");
		roleViews.forEach(roleView -> {
			String roleName = roleView.getName();
			// Looks up the id that the principals write assigned to this new role, using the
			// reread map.
			String roleId = principalsByRole.get(roleName).getRole().getId();
			// Each new role is appended to the global permissions using that id, so both lists
			// refer to the same role.
			rolePermissions.add(newRolePermission(roleId, roleName, roleView.getPermissions()));
		});
		securityResource.writeRolePermissions("global", rolePermissions);
	}

	@PUT
	@Path("/{roleName:.*[^/]*}")
	@PublicApiMember
	@Timed
	public void update(@PathParam("roleName") String roleName, RoleView roleView) {
		// The path name overrides any name in the body, so a body cannot redirect the update to
		// another role.
		roleView.setName(roleName);
		update(Collections.singletonList(roleView));
	}

	@PUT
	@PublicApiMember
	@Timed
	public void update(List<RoleView> roleViews) {
		permissions.check(PlatformPermissions.EDIT_SECURITY);
		// Permission strings are validated before role existence, so an unknown permission is
		// reported even when a role name is also missing.
		checkPermissions(roleViews);

		List<String> roleNamesToUpdate = roleViews.stream().map(RoleView::getName).collect(Collectors.toList());
		List<Role> roles = roleService.getRoles();
		Map<String, Role> rolesByName = rolesByName(roles);
		// Only the first missing name is reported, and nothing is written in that case.
		Optional<String> firstNonExistent = roleNamesToUpdate.stream()
				.filter(r -> !rolesByName.containsKey(r))
				.findFirst();
		if (firstNonExistent.isPresent()) {
			throw new NotFoundException("Role '%s' does not exist. Maybe you wanted to create it?",
					firstNonExistent.get());
		}

		List<RolePrincipals> rolePrincipals = securityResource.readRolePrincipals();
		Map<String, RolePrincipals> principalsByRole = principalsByRole(rolePrincipals);
		roleViews.forEach(roleView -> {
			String roleName = roleView.getName();
			RolePrincipals rolePrincipal = principalsByRole.get(roleName);
			// Replaces the role's principal list wholesale: users left out of the view lose the
			// role.
			rolePrincipal.setPrincipals(roleView.getPrincipals().stream()
                    .map(PrincipalView::getUsername)
					.collect(Collectors.toList()));
		});
		rolePrincipals.forEach(rp -> teamService.generateIdIfNecessary(rp.getRole()));
		securityResource.writeRolePrincipals(rolePrincipals);


		List<RolePermissions> rolePermissions = securityResource.readRolePermissions("global");
		Map<String, RolePermissions> permissionsByRole = permissionsByRole(rolePermissions);
		roleViews.forEach(roleView -> {
			String roleName = roleView.getName();
			RolePermissions rolePermission = permissionsByRole.get(roleName);
			// A role that exists but has no global permissions entry gets a new one. It is built
			// from roleService's Role so that its id matches.
			if (null == rolePermission) {
				rolePermission = emptyRolePermissions(rolesByName.get(roleName));
				rolePermissions.add(rolePermission);
			}
			// Permissions are replaced, not merged, with the set given in the view.
			rolePermission.setPermissions(new ArrayList<>(roleView.getPermissions()));
		});
		securityResource.writeRolePermissions("global", rolePermissions);
	}

	@DELETE
	@Path("/{roleName:.*[^/]*}")
	@PublicApiMember
	@Timed
	public void delete(@PathParam("roleName") String roleName) {
		permissions.check(PlatformPermissions.EDIT_SECURITY);
		// Called only for its NotFoundException on an unknown name; the returned view is
		// discarded.
		getRole(roleName);
		List<RolePrincipals> rolePrincipals = securityResource.readRolePrincipals();
		// Only the role's principal entry is removed; the global permissions list is not rewritten
		// by this method.
		rolePrincipals.removeIf(rolePrincipal -> roleName.equals(rolePrincipal.getRole().getName()));
		securityResource.writeRolePrincipals(rolePrincipals);
	}

	@POST
	@Path("/{roleName:.*[^/]*}/rename")
	@Timed
	public void rename(@PathParam("roleName") String roleName, @QueryParam("newName") String newName) {
		permissions.check(PlatformPermissions.EDIT_SECURITY);
		Optional<Role> role = roleService.getRoles().stream()
				.filter(r -> r.getName().equals(roleName))
				.findFirst();
		if (!role.isPresent()) {
			throw new NotFoundException("Role '%s' does not exist. Maybe you wanted to create it first?", roleName);
		}
		// The new name is validated only after the source role is found, so an unknown source is
		// reported first.
		Checks.checkArgument(!Strings.isNullOrEmpty(newName), "New name of role '%s' is not given", roleName);
		Optional<Role> targetRole = roleService.getRoles().stream()
				.filter(r -> r.getName().equals(newName))
				.findFirst();
		if (targetRole.isPresent()) {
			throw new ItemAlreadyExistsException("Role '%s' already exist.", newName);
		}

		List<RolePrincipals> rolePrincipals = securityResource.readRolePrincipals();
		// The rename is applied to the Role inside the principals entry and persisted by writing
		// the whole principals list back.
		RolePrincipals rolePrincipal = principalsByRole(rolePrincipals).get(roleName);
		rolePrincipal.getRole().setName(newName);
		securityResource.writeRolePrincipals(rolePrincipals);
	}

	private RoleView assembleRoleView(Role role, Map<String, RolePermissions> rolePermissions, Map<String, RolePrincipals> rolePrincipals) {
		RoleView roleView = new RoleView();
		roleView.setName(role.getName());
		// Each stored username becomes a PrincipalView with a resolved full name.
		roleView.setPrincipals(rolePrincipals.get(role.getName()).getPrincipals().stream()
				.map(this::assemblePrincipal)
				.collect(Collectors.toList()));
		// A role with no global permissions entry shows an empty permission set. The default entry
		// is built on every call, even when a stored entry exists.
		List<String> permissions = rolePermissions.getOrDefault(role.getName(), emptyRolePermissions(role)).getPermissions();
		roleView.setPermissions(new HashSet<>(permissions)); // Reduce possible duplicates in permissions
		return roleView;
	}

	private RolePermissions emptyRolePermissions(Role role) {
		// Keeps the role's id and name, so an entry created from it lines up with the stored role.
		return newRolePermission(role.getId(), role.getName(), Collections.emptyList());
	}

	private RolePrincipals newRolePrincipal(String roleName, List<String> principals) {
		com.torrotro.deployit.engine.api.security.Role role = new com.torrotro.deployit.engine.api.security.Role();
		role.setName(roleName);
		return new RolePrincipals(role, principals);
	}

	private RolePermissions newRolePermission(String id, String roleName, Collection<String> permissions) {
		// The permissions are copied into a new ArrayList, so the stored entry does not share the
		// caller's collection.
		com.torrotro.deployit.engine.api.security.Role role = new com.torrotro.deployit.engine.api.security.Role(id, roleName);
		return new RolePermissions(role, new ArrayList<>(permissions));
	}

	private PrincipalView assemblePrincipal(String principal) {
		PrincipalView principalView = new PrincipalView();
		// The full name comes from userInfoResolver; the username is kept exactly as stored.
		principalView.setFullname(userInfoResolver.getFullNameOf(principal));
		principalView.setUsername(principal);
		return principalView;
	}

	// Keys entries by the name of their role. It uses the project's own toMap collector, not the
	// one from java.util.stream.Collectors.
	private Map<String, RolePrincipals> principalsByRole(List<RolePrincipals> rolePrincipals) {
		return rolePrincipals.stream()
				.collect(com.torrotro.xlrelease.utils.Collectors.toMap(rp -> rp.getRole().getName(), Function.identity()));
	}

	private Map<String, RolePermissions> permissionsByRole(List<RolePermissions> rolePermissions) {
		return rolePermissions.stream()
				.collect(com.torrotro.xlrelease.utils.Collectors.toMap(rp -> rp.getRole().getName(), Function.identity()));
	}

	// Lets update check existence and fetch the Role for a name without rescanning the role list.
	private Map<String, Role> rolesByName(List<Role> roles) {
		return roles.stream()
				.collect(com.torrotro.xlrelease.utils.Collectors.toMap(Role::getName, Function.identity()));
	}

	private void checkPermissions(List<RoleView> roleViewList) {
		// The TreeSet merges repeats across all views and sorts them. For example, unknown "b",
		// "a", "b" produce the message "Unknown permissions found: 'a, b'".
		Set<String> unknownPermissions = new TreeSet<>();
		roleViewList.forEach(roleView -> unknownPermissions.addAll(roleView.getPermissions().stream()
				.filter(p -> Permission.find(p) == null)
				.collect(Collectors.toList())));

		Checks.checkArgument(unknownPermissions.isEmpty(),
            "Unknown permissions found: '%s'", unknownPermissions.stream().collect(Collectors.joining(", ")));
	}

}
