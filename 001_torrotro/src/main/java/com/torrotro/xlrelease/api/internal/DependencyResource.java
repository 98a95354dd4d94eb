/*
 * Serves JSON endpoints under /dependencies that edit or delete a gate's dependency and read a
 * release's dependency graph. Writes need edit rights on the release that owns the dependency and
 * go through ReleaseActorService. Reads need view rights and come from DependencyService, with
 * DependencyViewConverter turning lists of ids into nodes. The path regexes send ids whose last
 * segment starts with Dependency to the write methods, and ids whose last segment starts with
 * Release to the read methods.
 */
package com.torrotro.xlrelease.api.internal;

import com.codahale.metrics.annotation.Timed;
import com.torrotro.deployit.plumbing.id.IdParam;
import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.domain.Dependency;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.service.DependencyService;
import com.torrotro.xlrelease.views.DependencyNode;
import com.torrotro.xlrelease.views.DependencyView;
import com.torrotro.xlrelease.views.ReleaseDependenciesView;
import com.torrotro.xlrelease.views.ReleaseTree;
import com.torrotro.xlrelease.views.converters.DependencyViewConverter;

import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Path("/dependencies")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@Controller
public class DependencyResource {

    private PermissionChecker permissions;

    private DependencyService dependencyService;

    private DependencyViewConverter dependencyViewConverter;

    private ReleaseActorService releaseActorService;

    @Autowired
    public DependencyResource(PermissionChecker permissions, DependencyService dependencyService, DependencyViewConverter dependencyViewConverter,
                              ReleaseActorService releaseActorService) {
        this.permissions = permissions;
        this.dependencyService = dependencyService;
        this.dependencyViewConverter = dependencyViewConverter;
        this.releaseActorService = releaseActorService;
    }

    /**
     * This constructor leaves all four collaborators null; only the autowired constructor sets
     * them.
     */
    public DependencyResource() { }

    @PUT
    @Timed
    @Path("{dependencyId:.*Dependency[^/-]*}")
    public DependencyView updateDependency(@PathParam("dependencyId") @IdParam String dependencyId, DependencyView dependencyView) {
        String releaseId = Ids.releaseIdFrom(dependencyId);
        permissions.checkEditTask(releaseId);

        // A fixed target must also be viewable by the caller; when the target is not fixed, no
        // view check is made.
        if (dependencyView.hasFixedTarget()) {
            permissions.checkView(Ids.releaseIdFrom(dependencyView.toTargetId()));
        }

        // The service receives whichever of target id or variable the view holds.
        Dependency dependency = releaseActorService.updateDependency(releaseId, dependencyId, dependencyView.toTargetIdOrVariable());
        return new DependencyView(dependency);
    }

    @DELETE
    @Timed
    @Path("{dependencyId:.*Dependency[^/-]*}")
    public void deleteDependency(@PathParam("dependencyId") @IdParam String dependencyId) {
        String releaseId = Ids.releaseIdFrom(dependencyId);
        permissions.checkEditTask(releaseId);

        releaseActorService.deleteDependency(releaseId, dependencyId);
    }

    @GET
    @Timed
    @Path("{releaseId:.*Release[^/-]*}")
    public ReleaseDependenciesView getReleaseDependencies(@PathParam("releaseId") @IdParam String releaseId, @QueryParam("asReleases") boolean asReleases) {
        permissions.checkView(releaseId);

        List<String> activeIncomingGateIds = dependencyService.findActiveIncomingGateIds(releaseId);
        List<String> activeOutgoingTargetIds = dependencyService.findActiveOutgoingTargetIds(releaseId);
        // Collapses gate and target ids into their release ids, so several gates in one release
        // become a single node.
        if (asReleases) {
            activeIncomingGateIds = toReleaseIds(activeIncomingGateIds);
            activeOutgoingTargetIds = toReleaseIds(activeOutgoingTargetIds);
        }

        List<DependencyNode> incomingDependenciesView = dependencyViewConverter.toDependencyNodes(activeIncomingGateIds);
        List<DependencyNode> outgoingDependenciesView = dependencyViewConverter.toDependencyNodes(activeOutgoingTargetIds);

        return new ReleaseDependenciesView(releaseId, incomingDependenciesView, outgoingDependenciesView);
    }

    @GET
    @Timed
    @Path("{releaseId:.*Release[^/-]*}/tree")
    public ReleaseTree getReleaseTree(@PathParam("releaseId") @IdParam String releaseId) {
        // View rights are checked only on the requested release; the tree is returned as
        // DependencyService builds it.
        permissions.checkView(releaseId);
        return dependencyService.getReleaseTree(releaseId);
    }

    private List<String> toReleaseIds(List<String> ids) {
        // distinct keeps the first occurrence in order. For example, ids from ReleaseA, ReleaseA
        // and ReleaseB give two release ids: ReleaseA, then ReleaseB.
        return ids.stream().map(Ids::releaseIdFrom).distinct().collect(Collectors.toList());
    }

}
