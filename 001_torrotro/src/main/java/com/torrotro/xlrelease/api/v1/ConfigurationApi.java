/*
 * Public REST API and ApiService under /api/v1/config for global variables and shared
 * configuration items. Reads need no permission; variable writes need EDIT_GLOBAL_VARIABLES and
 * configuration writes need ADMIN. Configuration reads pass each item through forFields, which
 * nulls every password property before the item is returned. Regex path templates let an id
 * containing slashes match as one parameter, provided its last segment starts with Variable or
 * Configuration. The update overloads without an id have no HTTP annotation and delegate to the
 * path-based versions using the object's own id.
 */
package com.torrotro.xlrelease.api.v1;

import com.codahale.metrics.annotation.Timed;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.repository.ItemConflictException;
import com.torrotro.deployit.security.permission.PlatformPermissions;
import com.torrotro.xlplatform.documentation.PublicApi;
import com.torrotro.xlplatform.documentation.PublicApiMember;
import com.torrotro.xlplatform.documentation.ShowOnlyPublicApiMembers;
import com.torrotro.xlrelease.api.ApiService;
import com.torrotro.xlrelease.domain.Configuration;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.rest.AllCILevels;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.service.SharedConfigurationService;
import com.torrotro.xlrelease.service.VariableService;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

import static com.google.common.base.Strings.isNullOrEmpty;
import static com.torrotro.deployit.checks.Checks.checkArgument;
import static com.torrotro.xlrelease.repository.CiHelper.forFields;
import static com.torrotro.xlrelease.security.XLReleasePermissions.EDIT_GLOBAL_VARIABLES;
import static com.torrotro.xlrelease.variable.VariableHelper.checkVariableIdsAreTheSame;
import static com.torrotro.xlrelease.variable.VariableHelper.isGlobalVariableId;
import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

@Path("/api/v1/config")
@Consumes({APPLICATION_JSON})
@Produces({APPLICATION_JSON})
@Controller
@PublicApi
@ShowOnlyPublicApiMembers
@AllCILevels
public class ConfigurationApi implements ApiService {
    // Name this API reports through serviceName().
    public static final String SERVICE_NAME = "configurationApi";

    private SharedConfigurationService sharedConfigurationService;
    private PermissionChecker permissions;
    private VariableService variableService;

    @Autowired
    public ConfigurationApi(PermissionChecker permissions, VariableService variableService, SharedConfigurationService sharedConfigurationService) {
        this.permissions = permissions;
        this.variableService = variableService;
        this.sharedConfigurationService = sharedConfigurationService;
    }

    public ConfigurationApi() {
    }

    @Override
    public String serviceName() {
        return SERVICE_NAME;
    }

    @GET
    @Path("/Configuration/variables/global")
    @PublicApiMember
    @Timed
    public List<Variable> getGlobalVariables() {
        return variableService.findGlobalVariablesOrEmpty().getVariables();
    }

    // The regex takes the whole path as the id when its last segment starts with "Variable"; for
    // example, "a/b/Variable1" yields variableId "a/b/Variable1". The literal path
    // "Configuration/variables/global" ends in "global", so it goes to the list endpoint above
    // instead.
    @GET
    @Path("/{variableId:.*/Variable[^/]*}")
    @PublicApiMember
    @Timed
    public Variable getGlobalVariable(@PathParam("variableId") String variableId) {
        return variableService.findById(variableId);
    }

    @POST
    @Path("/Configuration/variables/global")
    @PublicApiMember
    @Timed
    public Variable addGlobalVariable(com.torrotro.xlrelease.api.v1.forms.Variable variable) {
        permissions.check(EDIT_GLOBAL_VARIABLES);
        // A key is required, and a key already used by a global variable raises
        // ItemConflictException instead of adding a second variable.
        checkArgument(!isNullOrEmpty(variable.getKey()), "Variable must have a 'key' field");

        if(variableService.findGlobalVariablesOrEmpty().getVariablesByKeys().containsKey(variable.getKey())) {
            throw new ItemConflictException("A global variable already exists by key [%s]", variable.getKey());
        }

        // The form object is converted into a domain release variable before it is stored, and the
        // stored variable is returned.
        return variableService.addGlobalVariable(variable.toReleaseVariable());
    }

    @PUT
    @Path("/{variableId:.*/Variable[^/]*}")
    @Timed
    public com.torrotro.xlrelease.domain.variables.Variable updateGlobalVariable(@PathParam("variableId") String variableId, com.torrotro.xlrelease.domain.variables.Variable variable) {
        // The path id must equal the body's id and must be a global id; both checks run before the
        // permission check, so a bad id fails even for a caller without EDIT_GLOBAL_VARIABLES.
        checkVariableIdsAreTheSame(variableId, variable.getId());
        if (!isGlobalVariableId(variable.getId())) {
            throw new ItemConflictException("Variable id [%s] doesn't belong to the global variable", variable.getId());
        }
        permissions.check(EDIT_GLOBAL_VARIABLES);
        return variableService.updateGlobalVariable(variable);
    }

    @PublicApiMember
    @Timed
    public com.torrotro.xlrelease.domain.variables.Variable updateGlobalVariable(com.torrotro.xlrelease.domain.variables.Variable variable) {
        return updateGlobalVariable(variable.getId(), variable);
    }

    @DELETE
    @Path("/{variableId:.*/Variable[^/]*}")
    @PublicApiMember
    @Timed
    public void deleteGlobalVariable(@PathParam("variableId") String variableId) {
        permissions.check(EDIT_GLOBAL_VARIABLES);
        variableService.findById(variableId); // Making sure variable exists. Exception otherwise

        variableService.deleteGlobalVariable(variableId);
    }

    @GET
    @Path("byTypeAndTitle")
    @PublicApiMember
    @Timed
    public List<Configuration> searchByTypeAndTitle(@QueryParam("configurationType") String configurationType, @QueryParam("title") String title) {
        // The configuration type string is converted to a Type before searching, and the password
        // properties of the matching items are then set to null.
        List<Configuration> items = sharedConfigurationService.searchByTypeAndTitle(Type.valueOf(configurationType), title);
        // forFields visits each property whose descriptor is marked as a password and sets it to
        // null directly on the item, so the objects returned by the service are changed in place.
        items.forEach(item -> forFields(item, descriptor -> descriptor.isPassword(), (ci, pd) -> pd.set(ci, null)));
        return items;
    }

    @GET
    @Path("/{configurationId:.*/Configuration[^/]*}")
    @PublicApiMember
    @Timed
    public Configuration getConfiguration(@PathParam("configurationId") String configurationId) {
        Configuration configuration = sharedConfigurationService.findById(configurationId);
        // When no configuration has the id, null is returned without masking.
        if (configuration != null) {
            forFields(configuration, descriptor -> descriptor.isPassword(), (ci, pd) -> pd.set(ci, null));
        }
        return configuration;
    }

    @POST
    @PublicApiMember
    @Timed
    public Configuration addConfiguration(Configuration configuration) {
        // Creating, updating and deleting configurations all need ADMIN, while the reads above
        // have no check.
        permissions.check(PlatformPermissions.ADMIN);
        return sharedConfigurationService.create(configuration);
    }

    @PUT
    @Path("{configurationId:.*/Configuration[^/]*}")
    @Timed
    public Configuration updateConfiguration(@PathParam("configurationId") String configurationId, Configuration configuration) {
        permissions.check(PlatformPermissions.ADMIN);
        return sharedConfigurationService.update(configurationId, configuration);
    }

    @PublicApiMember
    @Timed
    public Configuration updateConfiguration(Configuration configuration) {
        // Uses the configuration's own id as the path id, so the ADMIN check happens in the
        // delegated method.
        return updateConfiguration(configuration.getId(), configuration);
    }

    @DELETE
    @Path("{configurationId:.*/Configuration[^/]*}")
    @PublicApiMember
    @Timed
    public void deleteConfiguration(@PathParam("configurationId") String configurationId) {
        // Unlike deleteGlobalVariable, this does no existence lookup first, so an unknown id is
        // handled entirely by SharedConfigurationService.
        permissions.check(PlatformPermissions.ADMIN);
        sharedConfigurationService.delete(configurationId);
    }
}
