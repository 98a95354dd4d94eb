package com.torrotro.xlrelease.api.v1;

import com.codahale.metrics.annotation.Timed;
import com.torrotro.xlplatform.documentation.PublicApi;
import com.torrotro.xlplatform.documentation.PublicApiMember;
import com.torrotro.xlplatform.documentation.ShowOnlyPublicApiMembers;
import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.api.ApiService;
import com.torrotro.xlrelease.api.internal.UploadResource;
import com.torrotro.xlrelease.api.v1.forms.CreateRelease;
import com.torrotro.xlrelease.api.v1.forms.StartRelease;
import com.torrotro.xlrelease.api.v1.forms.VariableOrValue;
import com.torrotro.xlrelease.api.v1.views.TeamView;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.export.TemplateImporter;
import com.torrotro.xlrelease.rest.AllCILevels;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.security.XLReleasePermissions;
import com.torrotro.xlrelease.service.CiIdService;
import com.torrotro.xlrelease.service.ReleaseSearchService;
import com.torrotro.xlrelease.service.ReleaseService;
import com.torrotro.xlrelease.user.User;
import com.torrotro.xlrelease.variable.VariablePersistenceHelper;
import com.torrotro.xlrelease.views.ImportResult;
import com.torrotro.xlrelease.views.TemplateFilters;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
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
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.apache.commons.fileupload.FileUploadException;
import org.joda.time.LocalDateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

import static com.torrotro.deployit.checks.Checks.checkArgument;
import static com.torrotro.xlrelease.repository.CiHelper.stripChildrenCis;
import static com.torrotro.xlrelease.repository.Ids.isNullId;
import static com.torrotro.xlrelease.security.XLReleasePermissions.EDIT_TEMPLATE;

/**
 * REST API endpoint for templates.
 */
@Path("/api/v1/templates")
@AllCILevels
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@Controller
@PublicApi
@ShowOnlyPublicApiMembers
public class TemplateApi implements ApiService {
    public static final String SERVICE_NAME = "templateApi";

    @Override
    public String serviceName() {
        return SERVICE_NAME;
    }

    private ReleaseActorService releaseActorService;
    private PermissionChecker permissions;
    private ReleaseService releaseService;
    private ReleaseSearchService releaseSearchService;
    private TemplateImporter templateImporter;
    private UploadResource uploadResource;
    private VariableComponent variableComponent;
    private CiIdService ciIdService;
    private TeamFacade teamFacade;

    @Autowired
    public TemplateApi(ReleaseActorService releaseActorService, PermissionChecker permissions, ReleaseService releaseService, ReleaseSearchService releaseSearchService, TemplateImporter templateImporter, UploadResource uploadResource, VariableComponent variableComponent, CiIdService ciIdService, TeamFacade teamFacade) {
        this.releaseActorService = releaseActorService;
        this.permissions = permissions;
        this.releaseService = releaseService;
        this.releaseSearchService = releaseSearchService;
        this.templateImporter = templateImporter;
        this.uploadResource = uploadResource;
        this.variableComponent = variableComponent;
        this.ciIdService = ciIdService;
        this.teamFacade = teamFacade;
    }

    /**
     * Gets templates matching the defined filters.
     *
     * @param title   the title of the templates to search for
     * @param tags    the tags of the templates to search for
     * @param page    the page to return
     * @param resultsPerPage the number of results to return per page
     * @param depth   the depth passed to the template search
     * @return paged result templates
     */
    @GET
    @PublicApiMember
    @Timed
    public List<Release> getTemplates(@QueryParam("title") String title, @QueryParam("tag") List<String> tags,
                                      @QueryParam("page") @DefaultValue("0") Long page,
                                      @QueryParam("resultsPerPage") @DefaultValue("100") Long resultsPerPage,
                                      @QueryParam("depth") @DefaultValue("1") Integer depth) {
        // The default and the cap are both 100, so omitting resultsPerPage gives the largest
        // allowed page. Only the upper bound is checked here; zero, negative or null values, and
        // the page number, go to the search service unvalidated.
        checkArgument(resultsPerPage <= 100, "Number of results per page cannot be more than 100");

        TemplateFilters templateFilters = new TemplateFilters();
        templateFilters.setTitle(title);
        templateFilters.setTags(tags);

        return releaseSearchService.searchTemplates(templateFilters, page, resultsPerPage, depth).getReleases();
    }

    /**
     * Gets templates matching the defined filters.
     *
     * @param title the title of the templates to search for
     * @return maximally 100 templates
     */
    @PublicApiMember
    @Timed
    public List<Release> getTemplates(@QueryParam("title") String title) {
        // A null tag list and page 0 with 100 results at depth 1 give the first page of matches by
        // title only. This overload has no HTTP verb, so it serves callers that use the Java API
        // rather than REST.
        return getTemplates(title, null, 0L, 100L, 1);
    }

    /**
     * Updates the template with specified ID from the given JSON.
     *
     * @param templateId the ID of the template to update
     * @param template   the template metadata
     * @return the updated template
     */
    @PUT
    @Path("/{templateId:.*Release[^/]*}")
    @PublicApiMember
    @Timed
    public Release updateTemplate(@PathParam("templateId") String templateId, Release template) {
        // Edit permission is checked against the ID from the path. The template body is not
        // checked, so its own ID plays no part in the permission decision.
        permissions.checkEdit(templateId);
        return releaseActorService.updateTemplate(templateId, template);
    }

    /**
     * Updates the specified template from the given JSON.
     *
     * @param template the template metadata with template.id
     * @return the updated template
     */
    @PublicApiMember
    @Timed
    public Release updateTemplate(Release template) {
        // Routes through the path-ID overload so that the same edit check runs against
        // template.getId().
        return updateTemplate(template.getId(), template);
    }

    /**
     * Create a new template with phases and tasks.
     *
     * @param template the template with its phases
     * @return the created template
     */
    @POST
    @PublicApiMember
    @Timed
    public Release createTemplate(Release template) {
        permissions.check(XLReleasePermissions.CREATE_TEMPLATE);
        // Child CIs are stripped before validation, so a template posted with phases and tasks is
        // created without them by this call.
        stripChildrenCis(template);
        checkArgument(template.hasTitle(), "Template title is mandatory");
        checkArgument(template.hasValidStartDates(), "Dates are not valid");
        // This rejects a body whose template flag is off, so this endpoint cannot create a plain
        // release.
        checkArgument(template.isTemplate(), "Only templates can be created");

        return releaseService.createTemplate(template);
    }

    /**
     * Imports one or more templates from the given JSON.
     *
     * @return the imported templates
     */
    @POST
    @Path("/import")
    @Consumes(MediaType.APPLICATION_JSON)
    @PublicApiMember
    @Timed
    public List<ImportResult> importTemplate(String xlrDsl, @QueryParam("folderId") String folderId) {
        // Encoded as UTF-8, the charset that the importer reads.
        InputStream inputStream = new ByteArrayInputStream(xlrDsl.getBytes(StandardCharsets.UTF_8));

        // With no target folder, the global create permission is needed. Importing into a folder
        // needs edit permission on that folder instead.
        if (isNullId(folderId)) {
            permissions.check(XLReleasePermissions.CREATE_TEMPLATE);
        } else {
            permissions.check(EDIT_TEMPLATE, folderId);
        }

        // The importer gets the folder ID as given, which may be a null ID when no folder was
        // passed.
        return templateImporter.importReleaseStream(inputStream, true, folderId);
    }

    /**
     * Imports one or more templates from an uploaded multipart request.
     *
     * @return the imported templates
     */
    @POST
    @Path("/import")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Timed
    public List<ImportResult> importTemplateAsXlr(@Context HttpServletRequest req, @QueryParam("folderId") String folderId) throws IOException, FileUploadException {
        // Shares the /import path with the JSON variant and is selected by the multipart content
        // type. Permission checks are left to the upload resource.
        return uploadResource.importTemplates(req, folderId);
    }

    /**
     * Gets the template with specified ID.
     *
     * @param templateId the ID of the template
     * @return the template
     */
    @GET
    @Path("/{templateId:.*Release[^/]*}")
    @PublicApiMember
    @Timed
    public Release getTemplate(@PathParam("templateId") String templateId) {
        // The template is loaded before the view check because that check takes the release object
        // rather than its ID.
        Release template = releaseService.findById(templateId);
        permissions.checkView(template);
        return template;
    }

    /**
     * Deletes the template with specified ID.
     *
     * @param templateId the ID of the template
     */
    @DELETE
    @Path("/{templateId:.*Release[^/]*}")
    @PublicApiMember
    @Timed
    public void deleteTemplate(@PathParam("templateId") String templateId) {
        // Deleting requires both the global create-template permission and edit permission on this
        // template. Edit permission alone is not enough.
        permissions.check(XLReleasePermissions.CREATE_TEMPLATE);
        permissions.checkEdit(templateId);
        releaseActorService.deleteTemplate(templateId);
    }

    /**
     * Creates a new release from the template with specified ID and the given JSON.
     *
     * @param templateId    the ID of the template from which the release is specified
     * @param createRelease the Create release
     * @return the release
     */
    @POST
    @Path("/{templateId:.*Release[^/]*}/create")
    @PublicApiMember
    @Timed
    public Release create(@PathParam("templateId") String templateId, CreateRelease createRelease) {
        // The permission check comes before the null-title check and the template lookup. A caller
        // without permission is refused before any of the template's content is read.
        permissions.checkIsAllowedToCreateReleaseFromTemplate(templateId);

        checkArgument(createRelease.getReleaseTitle() != null, "Release title is mandatory");

        Release releaseMetadata = releaseService.findById(templateId);
        // A non-template ID, such as a running release, is refused here, even though it matches
        // the path pattern.
        checkArgument(releaseMetadata.isTemplate(), String.format("%s is not a template", templateId));
        // The loaded template object is reused as the new release's metadata. Clearing its ID
        // makes the service treat it as a new object, not an update of the template.
        releaseMetadata.setId(null);
        releaseMetadata.setTitle(createRelease.getReleaseTitle());
        releaseMetadata.setVariableValues(createRelease.getReleaseVariables());
        releaseMetadata.setPasswordVariableValues(createRelease.getReleasePasswordVariables());
        // The title, variable values, password values and auto-start flag come from the request.
        // Everything else, including the variables themselves, is kept from the template.
        releaseMetadata.setAutoStart(createRelease.getAutoStart());
        // dates are based on the scheduled start date if given, otherwise on the current time
        releaseService.setDatesFromTemplate(releaseMetadata, releaseMetadata, createRelease.hasScheduledStartDate() ? new LocalDateTime(createRelease.getScheduledStartDate()) : LocalDateTime.now());

        // This runs after the ID is cleared, so variable IDs are regenerated against a null
        // release ID rather than the template's.
        VariablePersistenceHelper.fixUpVariableIds(releaseMetadata.getId(), releaseMetadata.getVariables(), ciIdService);

        return releaseService.createFromTemplate(templateId, releaseMetadata);
    }

    /**
     * Creates and starts a new release from the template with specified ID and the given JSON.
     *
     * @param templateId   the ID of the template from which the release is specified
     * @param startRelease the start release
     * @return the started release
     */
    @POST
    @Path("/{templateId:.*Release[^/]*}/start")
    @PublicApiMember
    @Timed
    public Release start(@PathParam("templateId") String templateId, StartRelease startRelease) {
        // Start reuses create with all of its checks, then starts the new release as the
        // authenticated user. If starting fails, the created release still exists.
        Release release = create(templateId, startRelease);
        return releaseActorService.startRelease(release.getId(), User.AUTHENTICATED_USER);
    }

    /**
     * Gets the variables used in the template.
     *
     * @param templateId the ID of the template
     * @return the variables
     */
    @GET
    @Path("/{templateId:.*Release[^/]*}/variables")
    @PublicApiMember
    @Timed
    public List<Variable> getVariables(@PathParam("templateId") String templateId) {
        // No permission check is made here; any check is up to the variable component. The same
        // applies to the other variable endpoints below.
        return variableComponent.getVariables(templateId);
    }

    /**
     * Gets a variable by ID.
     *
     * @param variableId the ID of the variable
     * @return the variable
     */
    @GET
    @Path("/{variableId:.*/Variable[^/]*}")
    @PublicApiMember
    @Timed
    public Variable getVariable(@PathParam("variableId") String variableId) {
        // The pattern requires "/Variable" in the ID, so these paths do not collide with the
        // Release-based template paths. A variable ID may still contain "Release" earlier in the
        // string.
        return variableComponent.getVariable(variableId);
    }

    /**
     * Gets the list of possible values for a variable by ID.
     *
     * @param variableId the ID of the variable
     * @return the possible values
     */
    @GET
    @Path("/{variableId:.*/Variable[^/]*}/possibleValues")
    @PublicApiMember
    @Timed
    public Collection<Object> getVariablePossibleValues(@PathParam("variableId") String variableId) {
        return variableComponent.getVariablePossibleValues(variableId);
    }

    /**
     * Determines if a variable is used.
     *
     * @param variableId the ID of the variable
     * @return the result
     */
    @GET
    @Path("/{variableId:.*/Variable[^/]*}/used")
    @PublicApiMember
    @Timed
    public Boolean isVariableUsed(@PathParam("variableId") String variableId) {
        return variableComponent.isVariableUsed(variableId);
    }

    /**
     * Replaces a variable with another one or a constant value.
     *
     * @param variableId     the ID of the variable to replace
     * @param variableOrValue the ID of the Variable to swap in or a constant value
     */
    @POST
    @Path("/{variableId:.*/Variable[^/]*}/replace")
    @PublicApiMember
    @Timed
    public void replaceVariable(@PathParam("variableId") String variableId, VariableOrValue variableOrValue) {
        variableComponent.replaceVariable(variableId, variableOrValue);
    }

    /**
     * Deletes the variable with specified ID.
     *
     * @param variableId the ID of the variable to delete
     */
    @DELETE
    @Path("/{variableId:.*/Variable[^/]*}")
    @PublicApiMember
    @Timed
    public void deleteVariable(@PathParam("variableId") String variableId) {
        variableComponent.deleteVariable(variableId);
    }

    /**
     * Creates a variable in the template.
     *
     * @param templateId the ID of the template
     * @param variable   the variable
     * @return the variable
     */
    @POST
    @Path("/{templateId:.*Release[^/]*}/variables")
    @PublicApiMember
    @Timed
    public Variable createVariable(@PathParam("templateId") String templateId, com.torrotro.xlrelease.api.v1.forms.Variable variable) {
        return variableComponent.createVariable(templateId, variable);
    }

    /**
     * Sets the variables used in the release.
     *
     * @param releaseId the ID of the release
     * @param variables the variables
     * @return the variables
     */
    @PUT
    @Path("/{releaseId:.*Release[^/]*}/variables")
    @PublicApiMember
    @Timed
    public List<Variable> updateVariables(@PathParam("releaseId") String releaseId, List<Variable> variables) {
        return variableComponent.updateVariables(releaseId, variables);
    }

    /**
     * Updates the given variable.
     *
     * @param variableId the ID of the variable
     * @param variable   the variable
     * @return the updated variable
     */
    @PUT
    @Path("/{variableId:.*/Variable[^/]*}")
    @Timed
    public Variable updateVariable(@PathParam("variableId") String variableId, Variable variable) {
        return variableComponent.updateVariable(variableId, variable);
    }

    /**
     * Updates the given variable.
     *
     * @param variable the variable with variable.id
     * @return the updated variable
     */
    @PublicApiMember
    @Timed
    public Variable updateVariable(Variable variable) {
        // The ID is taken from the variable body itself, not from a separate argument.
        return variableComponent.updateVariable(variable.getId(), variable);
    }

    /**
     * Get the list of available permissions.
     *
     * @return The list of permissions available for templates
     */
    @GET
    @Path("/permissions")
    @PublicApiMember
    @Timed
    public List<String> getPermissions() {
        // The result is a fixed list from the permissions class and does not depend on any
        // template.
        return XLReleasePermissions.getTemplatePermissions();
    }

    /**
     * Gets the teams assigned to the template.
     *
     * @param templateId the ID of the template
     * @return the teams
     */
    @GET
    @Path("/{templateId:.*Release[^/]*}/teams")
    @PublicApiMember
    @Timed
    public List<TeamView> getTeams(@PathParam("templateId") String templateId){
        // Team reads and writes go straight to the team facade with the template ID as given.
        return teamFacade.getTeams(templateId);
    }

    /**
     * Sets the teams assigned to the template.
     *
     * @param templateId    the ID of the template
     * @param teamDtos The teams
     * @return The teams
     */
    @POST
    @Path("/{templateId:.*Release[^/]*}/teams")
    @PublicApiMember
    @Timed
    public List<TeamView> setTeams(@PathParam("templateId") String templateId, List<TeamView> teamDtos){
        // This is a POST that sets the template's teams to the given list.
        return teamFacade.setTeams(templateId, teamDtos);
    }
}
