/*
 * Serves JSON endpoints under /gates for a gate task's conditions and dependencies. They update,
 * create and delete conditions, add dependencies, and list or load the releases a gate may depend
 * on. Mutations check permissions and then go through ReleaseActorService; candidate lookups come
 * from DependencyService. Ids are hierarchical: Ids.releaseIdFrom gives the owning release of a
 * condition or gate id, and Ids.getParentId gives a condition's gate.
 */
package com.torrotro.xlrelease.api.internal;

import com.codahale.metrics.annotation.Timed;
import com.google.common.base.Objects;
import com.torrotro.deployit.plumbing.id.IdParam;
import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.domain.Dependency;
import com.torrotro.xlrelease.domain.GateCondition;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.security.XLReleasePermissions;
import com.torrotro.xlrelease.service.DependencyService;
import com.torrotro.xlrelease.service.GateConditionService;
import com.torrotro.xlrelease.service.ReleaseService;
import com.torrotro.xlrelease.views.DependencyView;
import com.torrotro.xlrelease.views.GateConditionView;
import com.torrotro.xlrelease.views.PlanItemView;
import com.torrotro.xlrelease.views.ReleaseView;

import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Path("/gates")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@Controller
public class GatesResource {
    private ReleaseActorService releaseActorService;

    private GateConditionService conditions;

    private ReleaseService releaseService;

    private PermissionChecker permissions;

    private DependencyService dependencyService;

    @Autowired
    public GatesResource(ReleaseActorService releaseActorService, GateConditionService conditions, ReleaseService releaseService,
                         PermissionChecker permissions, DependencyService dependencyService) {
        this.releaseActorService = releaseActorService;
        this.conditions = conditions;
        this.releaseService = releaseService;
        this.permissions = permissions;
        this.dependencyService = dependencyService;
    }

    @PUT
    @Timed
    @Path("conditions/{conditionId:.*Condition[^/-]*}")
    public GateConditionView updateCondition(@PathParam("conditionId") @IdParam String conditionId, GateConditionView conditionView) {
        // The release is loaded first because which check applies depends on whether it is a
        // template.
        Release release = releaseService.findById(Ids.releaseIdFrom(conditionId));

        if (release.isTemplate()) {
            // Any change to a condition in a template needs template edit rights.
            permissions.check(XLReleasePermissions.EDIT_TEMPLATE, release);
        } else {
            // In a running release, the right to work on the gate task is enough to change a
            // condition when its title stays the same.
            permissions.checkIsAllowedToWorkOnTask(Ids.getParentId(conditionId));

            GateCondition previousCondition = conditions.findById(conditionId);
            // Renaming needs EDIT_RELEASE_TASK as well. Objects.equal treats two null titles as
            // equal. For example, changing the title "Approved" to "Approved by QA" triggers this
            // check, while editing other fields with the same title does not.
            if (!Objects.equal(previousCondition.getTitle(), conditionView.toCondition().getTitle())) {
                permissions.check(XLReleasePermissions.EDIT_RELEASE_TASK, release);
            }
        }

        // The whole converted condition is passed on, not just the title that was compared.
        return new GateConditionView(releaseActorService.updateGateCondition(conditionId, conditionView.toCondition()));
    }

    @POST
    @Timed
    @Path("{gateId:.*Task[^/-]*}/conditions")
    public GateConditionView createCondition(@PathParam("gateId") @IdParam String gateId) {
        // Creating or deleting a condition needs only edit rights on the gate's release, for
        // templates and releases alike.
        permissions.checkEditTask(Ids.releaseIdFrom(gateId));

        GateCondition gateCondition = releaseActorService.createGateCondition(gateId);
        return new GateConditionView(gateCondition);
    }

    @DELETE
    @Timed
    @Path("conditions/{conditionId:.*Condition[^/-]*}")
    public void deleteCondition(@PathParam("conditionId") @IdParam String conditionId) {
        permissions.checkEditTask(Ids.releaseIdFrom(conditionId));

        releaseActorService.deleteGateCondition(conditionId);
    }

    @POST
    @Timed
    @Path("{gateId:.*Task[^/-]*}/dependencies")
    public DependencyView addDependency(@PathParam("gateId") @IdParam String gateId, DependencyView dependencyView) {
        permissions.checkEditTask(Ids.releaseIdFrom(gateId));
        // A fixed dependency target must be viewable by the caller; otherwise no view check is
        // made.
        if (dependencyView.hasFixedTarget()) {
            permissions.checkView(Ids.releaseIdFrom(dependencyView.toTargetId()));
        }
        Dependency dependency = releaseActorService.createDependency(gateId, dependencyView.toTargetIdOrVariable());
        return new DependencyView(dependency);
    }

    @GET
    @Timed
    @Path("{gateId:.*Task[^/-]*}/dependency-target-candidates")
    public List<PlanItemView> getDependencyTargetCandidates(@PathParam("gateId") @IdParam String gateId) {
        // No check is made on the gate itself. The candidates are filtered to releases the caller
        // may view, and each one is then wrapped in a PlanItemView.
        List<Release> dependencyTargetCandidates = dependencyService.findAllDependencyCandidates(gateId);
        return permissions.filter(dependencyTargetCandidates, XLReleasePermissions.VIEW_RELEASE).stream().map(PlanItemView::new).collect(Collectors.toList());
    }

    @GET
    @Timed
    @Path("{gateId:.*Task[^/-]*}/dependency-target-candidates/{releaseId:.*Release[^/-]*}")
    public ReleaseView loadDependencyTargetCandidate(@PathParam("gateId") @IdParam String gateId, @PathParam("releaseId") @IdParam String releaseId) {
        // Only view rights on the candidate release are checked. The gate id is passed to
        // DependencyService along with it.
        permissions.checkView(releaseId);

        return new ReleaseView(dependencyService.getDependencyCandidate(gateId, releaseId));
    }

}
