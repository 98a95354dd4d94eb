package com.torrotro.xlrelease.api.v1;

import com.torrotro.xlplatform.documentation.PublicApi;
import com.torrotro.xlplatform.documentation.PublicApiMember;
import com.torrotro.xlplatform.documentation.ShowOnlyPublicApiMembers;
import com.torrotro.xlrelease.api.ApiService;
import com.torrotro.xlrelease.api.v1.forms.ReleasesFilters;
import com.torrotro.xlrelease.api.v1.views.TeamView;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.folder.Folder;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.Page;
import com.torrotro.xlrelease.rest.AllCILevels;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.security.XLReleasePermissions;
import com.torrotro.xlrelease.service.FolderService;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

import static com.torrotro.deployit.checks.Checks.checkArgument;
import static com.torrotro.xlrelease.domain.folder.Folder.ROOT_FOLDER_ID;
import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;
import static java.util.Optional.ofNullable;

/**
 * REST entry point for folders. Every mutating method checks permissions before calling the folder
 * service, so the service is only reached once the checks pass.
 */
@Path("/api/v1/folders")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@AllCILevels
@SuppressWarnings("unused")
@Controller
@PublicApi
@ShowOnlyPublicApiMembers
public class FolderApi implements ApiService {

    /**
     * Matches ids whose last segment starts with "Folder", or that end in "Applications", so the
     * same path works for nested folder ids and the root id. The greedy ".*" lets the id itself
     * contain slashes.
     */
    private final String EXPRESSION_FOLDER_ID = "/{folderId:.*(Folder[^/]*|Applications)}";
    private final PermissionChecker permissions;
    private final FolderService folderService;
    private TeamFacade teamFacade;

    @Autowired
    public FolderApi(PermissionChecker permissions, FolderService folderService, TeamFacade teamFacade) {
        this.permissions = permissions;
        this.folderService = folderService;
        this.teamFacade = teamFacade;
    }

    @Override
    public String serviceName() {
        return "folderApi";
    }

    /**
     * Lists folders under root folder with specified page number and amount of results per page.
     *
     * @param page                       the page to retrieve.
     * @param resultPerPage              the number of folders per page.
     * @param depth                      recursive nesting level.
     * @param decorateWithViewPermission whether to decorate results with view permission or not.
     * @return List of {@link Folder}.
     */
    @GET
    @Path("/list")
    @PublicApiMember
    public List<Folder> listRoot(@QueryParam("page") Long page,
                                 @QueryParam("resultsPerPage") Long resultPerPage,
                                 @QueryParam("depth") Integer depth,
                                 @QueryParam("permissions") Boolean decorateWithViewPermission) {
        // Missing query parameters become empty Optionals and Page.parse applies its defaults.
        // Without the permissions flag, results are decorated with view permission.
        return folderService.listViewableFolders(ROOT_FOLDER_ID,
                Page.parse(
                        ofNullable(page),
                        ofNullable(resultPerPage),
                        ofNullable(depth)
                ),
                ofNullable(decorateWithViewPermission).orElse(TRUE)
        );
    }

    /**
     * Lists folders under root folder.
     *
     * @return List of {@link Folder}.
     */
    @PublicApiMember
    public List<Folder> listRoot() {
        // Passing all nulls means the default page, page size and depth, with permission
        // decoration on.
        return listRoot(null, null, null, null);
    }

    /**
     * Lists folders under folder specified with specified page number and amount of results per page.
     *
     * @param parentFolderId             the identifier of folder to retrieve.
     * @param page                       the page to retrieve.
     * @param resultPerPage              the number of folders per page.
     * @param depth                      recursive nesting level.
     * @param decorateWithViewPermission whether to decorate results with view permission or not.
     * @return List of {@link Folder}.
     */
    @GET
    @Path(EXPRESSION_FOLDER_ID + "/list")
    @PublicApiMember
    public List<Folder> list(@PathParam("folderId") String parentFolderId,
                             @QueryParam("page") Long page,
                             @QueryParam("resultsPerPage") Long resultPerPage,
                             @QueryParam("depth") Integer depth,
                             @QueryParam("permissions") Boolean decorateWithViewPermission) {
        // There is no explicit folder check here. Listing goes through listViewableFolders, so
        // visibility filtering is left to the service.
        return folderService.listViewableFolders(parentFolderId,
                Page.parse(
                        ofNullable(page),
                        ofNullable(resultPerPage),
                        ofNullable(depth)),
                ofNullable(decorateWithViewPermission).orElse(TRUE)
        );
    }

    /**
     * Finds folder with path specified with recursion.
     *
     * @param byPath the full path of folder to find
     * @param depth  recursive nesting level.
     * @return {@link Folder}.
     */
    @GET
    @Path("/find")
    @PublicApiMember
    public Folder find(@QueryParam("byPath") String byPath, @QueryParam("depth") Integer depth) {
        // There is no permission check before the lookup, so any access control for path lookups
        // is left to findByPath. Without a depth, Page.DEFAULT_DEPTH() is used.
        return folderService.findByPath(byPath, ofNullable(depth).orElse(Page.DEFAULT_DEPTH()));
    }

    /**
     * Gets folder specified by id with recursion.
     *
     * @param folderId the id of folder to find
     * @param depth    recursive nesting level.
     * @return {@link Folder}.
     */
    @GET
    @Path(EXPRESSION_FOLDER_ID)
    @PublicApiMember
    public Folder getFolder(@PathParam("folderId") String folderId, @QueryParam("depth") Integer depth) {
        // Viewing the folder is checked before loading it, so a caller without access is rejected
        // before any lookup happens.
        permissions.check(XLReleasePermissions.VIEW_FOLDER, folderId);
        return folderService.findById(folderId, ofNullable(depth).orElse(Page.DEFAULT_DEPTH()));
    }

    /**
     * Gets folder specified by id.
     *
     * @param folderId the id of folder to find
     * @return {@link Folder}.
     */
    @PublicApiMember
    public Folder getFolder(String folderId) {
        return getFolder(folderId, null);
    }


    /**
     * Gets templates under folder specified by id with specified pagination parameters.
     *
     * @param folderId      Id of folder to find.
     * @param page          the page to retrieve.
     * @param resultPerPage the number of releases per page.
     * @param depth         recursive nesting level.
     * @return List of {@link Release}.
     */
    @GET
    @Path(EXPRESSION_FOLDER_ID + "/templates")
    @PublicApiMember
    public List<Release> getTemplates(@PathParam("folderId") String folderId,
                                      @QueryParam("page") Long page,
                                      @QueryParam("resultsPerPage") Long resultPerPage,
                                      @QueryParam("depth") Integer depth) {
        // Folder visibility is checked first. The template permission is only checked below for
        // non-root folders, so listing from the root needs only the view-folder check.
        permissions.checkViewFolder(folderId);

        // The root cannot carry a folder-scoped VIEW_TEMPLATE grant, so it is skipped for the
        // root.
        if (!Ids.isRoot(folderId)) {
            permissions.check(XLReleasePermissions.VIEW_TEMPLATE, folderId);
        }


        return folderService.searchTemplates(folderId, Page.parse(
                ofNullable(page),
                ofNullable(resultPerPage),
                ofNullable(depth))
        );
    }

    /**
     * Gets templates under folder specified by id with default pagination parameters.
     *
     * @param folderId id of folder to find
     * @return List of {@link Release}.
     */
    @PublicApiMember
    public List<Release> getTemplates(String folderId) {
        return getTemplates(folderId, null, null, null);
    }

    /**
     * Search for releases using specified filter.
     *
     * @param folderId      id of folder to search.
     * @param page          the page to retrieve.
     * @param resultPerPage the number of releases per page.
     * @param depth         recursive nesting level.
     * @param filterData    search criteria.
     * @return List of {@link Release}.
     */
    @POST
    @Path(EXPRESSION_FOLDER_ID + "/releases")
    @PublicApiMember
    public List<Release> searchReleases(@PathParam("folderId") String folderId,
                                        @QueryParam("page") Long page,
                                        @QueryParam("numberbypage") Long resultPerPage,
                                        @QueryParam("depth") Integer depth,
                                        ReleasesFilters filterData) {
        // Both checks apply only to non-root folders. A search from the root runs with no
        // folder-level check.
        if (!Ids.isRoot(folderId)) {
            permissions.checkViewFolder(folderId);
            permissions.check(XLReleasePermissions.VIEW_RELEASE, folderId);
        }

        // A missing request body is treated as empty filter criteria rather than passing null to
        // the service.
        if (null == filterData) {
            filterData = new ReleasesFilters();
        }

        // This page's parameter is "numberbypage", not "resultsPerPage" as in the other endpoints.
        // Only the release list is returned from the service's result.
        return folderService.searchReleases(
                folderId,
                filterData,
                Page.parse(
                        ofNullable(page),
                        ofNullable(resultPerPage),
                        ofNullable(depth)
                )).getReleases();
    }

    /**
     * Search for releases using specified filter.
     *
     * @param folderId   id of folder to search.
     * @param filterData search criteria.
     * @return List of {@link Release}.
     */
    @PublicApiMember
    public List<Release> searchReleases(String folderId, ReleasesFilters filterData) {
        return searchReleases(folderId, null, null, null, filterData);
    }

    /**
     * Moves template to specified folder.
     *
     * @param folderId      id of target folder to move template in.
     * @param templateId    id of template to be moved.
     * @param mergePermissions whether to merge the template's permissions with those of the folder;
     *                         requires permission to edit the folder's security.
     */
    @POST
    @Path(EXPRESSION_FOLDER_ID + "/templates/{templateId:.*Release[^/]*}")
    @PublicApiMember
    public void moveTemplate(@PathParam("folderId") String folderId,
                             @PathParam("templateId") String templateId,
                             @QueryParam("mergePermissions") Boolean mergePermissions) {
        // The caller must be able to edit the template at its source and edit templates in the
        // target folder.
        permissions.checkEdit(templateId);
        permissions.check(XLReleasePermissions.EDIT_TEMPLATE, folderId);
        // Merging teams is opt-in and off when the parameter is absent. EDIT_FOLDER_SECURITY is
        // required only when merging, because merging changes the folder's permissions.
        boolean mergeTeams = ofNullable(mergePermissions).orElse(FALSE);
        if (mergeTeams) {
            permissions.check(XLReleasePermissions.EDIT_FOLDER_SECURITY, folderId);
        }
        folderService.moveTemplate(folderId, templateId, mergeTeams);
    }

    /**
     * Moves template to specified folder.
     *
     * @param folderId   id of target folder to move template in.
     * @param templateId id of template to be moved.
     */
    @PublicApiMember
    public void moveTemplate(String folderId, String templateId) {
        moveTemplate(folderId, templateId, null);
    }

    /**
     * Adds sub folder to specified folder.
     *
     * @param parentFolderId id of parent folder.
     * @param folder         new folder configuration.
     * @return Created folder {@link Folder}.
     */
    @POST
    @Path(EXPRESSION_FOLDER_ID)
    @PublicApiMember
    public Folder addFolder(@PathParam("folderId") String parentFolderId, Folder folder) {
        // Creating directly under the root needs the global CREATE_TOP_LEVEL_FOLDER permission.
        // Otherwise EDIT_FOLDER on the parent is required.
        if (ROOT_FOLDER_ID.equals(parentFolderId)) {
            permissions.check(XLReleasePermissions.CREATE_TOP_LEVEL_FOLDER);
        } else {
            permissions.check(XLReleasePermissions.EDIT_FOLDER, parentFolderId);
        }
        return folderService.create(parentFolderId, folder);
    }

    /**
     * Deletes folder specified by id.
     *
     * @param folderId id of folder to be deleted.
     */
    @DELETE
    @Path(EXPRESSION_FOLDER_ID)
    @PublicApiMember
    public void delete(@PathParam("folderId") String folderId) {
        // The root guard runs before the permission check, so deleting the root fails with an
        // argument error whatever the caller's rights.
        checkArgument(!ROOT_FOLDER_ID.equals(folderId), "Cannot delete root folder");
        permissions.check(XLReleasePermissions.EDIT_FOLDER, folderId);
        folderService.delete(folderId);
    }

    /**
     * Moves folder to another folder.
     *
     * @param folderId    id of folder to be moved.
     * @param newParentId id of folder the folder to be moved in.
     */
    @POST
    @Path(EXPRESSION_FOLDER_ID + "/move")
    @PublicApiMember
    public void move(@PathParam("folderId") String folderId, @QueryParam("newParentId") String newParentId) {
        // The root can never be moved. Edit rights are needed on both the folder and its new
        // parent.
        checkArgument(!ROOT_FOLDER_ID.equals(folderId), "Cannot move root folder");

        permissions.check(XLReleasePermissions.EDIT_FOLDER, folderId);
        permissions.check(XLReleasePermissions.EDIT_FOLDER, newParentId);
        folderService.move(folderId, newParentId);
    }

    /**
     * Renames folder.
     *
     * @param folderId  id of folder to be renamed.
     * @param newName   new folder title.
     */
    @POST
    @Path(EXPRESSION_FOLDER_ID + "/rename")
    @PublicApiMember
    public void rename(@PathParam("folderId") String folderId, @QueryParam("newName") String newName) {
        // The root title cannot change. newName is passed through as is, with no check here.
        checkArgument(!ROOT_FOLDER_ID.equals(folderId), "Cannot rename root folder");
        permissions.check(XLReleasePermissions.EDIT_FOLDER, folderId);
        folderService.rename(folderId, newName);
    }

    /**
     * Gets permissions we can use inside Folders and Templates.
     *
     * @return List of String.
     */
    @GET
    @Path("/permissions")
    @PublicApiMember
    public List<String> getPermissions() {
        // Folder permissions come first, then template permissions, in one new mutable list.
        List<String> resources = new ArrayList<>();
        resources.addAll(XLReleasePermissions.getFolderPermissions());
        resources.addAll(XLReleasePermissions.getTemplatePermissions());
        return resources;
    }

    /**
     * Gets teams associated with folder.
     *
     * @param folderId specified folder id.
     * @return List of {@link TeamView}.
     */
    @GET
    @Path(EXPRESSION_FOLDER_ID + "/teams")
    @PublicApiMember
    public List<TeamView> getTeams(@PathParam("folderId") String folderId) {
        // Team reads and writes are delegated to teamFacade with no permission check in this
        // class.
        return teamFacade.getTeams(folderId);
    }

    /**
     * Sets teams to folder with specified id.
     *
     * @param folderId specified folder id.
     * @param teams    list of new teams with permissions.
     * @return List of {@link TeamView}.
     */
    @POST
    @Path(EXPRESSION_FOLDER_ID + "/teams")
    @PublicApiMember
    public List<TeamView> setTeams(@PathParam("folderId") String folderId, List<TeamView> teams) {
        return teamFacade.setTeams(folderId, teams);
    }


}
