/*
 * Keeps each gate's dependencies and answers which gates wait on what. Changes load the gate,
 * refuse it once finished, set the target through setTarget, and hand the gate's release and the
 * dependency to the dependency repository. Every query goes through releases(), which fetches all
 * releases of some statuses in one unbounded page and scans their gates in memory. getReleaseTree
 * follows outgoing targets release by release and shares one set of visited ids across the
 * recursion.
 */
package com.torrotro.xlrelease.service;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.domain.Dependency;
import com.torrotro.xlrelease.domain.GateTask;
import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.PlanItem;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.status.PhaseStatus;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;
import com.torrotro.xlrelease.domain.tasks.gate.TargetIdResolutionFailedException;
import com.torrotro.xlrelease.repository.DependencyRepository;
import com.torrotro.xlrelease.repository.DependencyTargetResolver;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.Page;
import com.torrotro.xlrelease.repository.ReleaseRepository;
import com.torrotro.xlrelease.repository.ReleaseSearchByParams;
import com.torrotro.xlrelease.repository.TaskRepository;
import com.torrotro.xlrelease.views.ReleaseTree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.ArrayUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import static com.google.common.base.Preconditions.checkArgument;

/**
 * Dependencies of gates on releases, phases and tasks: adding and changing them, and finding the
 * gates that a change of their targets completes or fails. Gates are looked for in the planned and
 * running releases.
 */
@Service
public class DependencyService {
    /**
     * Active statuses plus PLANNED. ArrayUtils.add builds a new array and leaves ACTIVE_STATUSES
     * as it was. The cast holds because the new array keeps the component type of the array passed
     * in.
     */
    private static final ReleaseStatus[] NOT_ENDED = (ReleaseStatus[]) ArrayUtils.add(ReleaseStatus.ACTIVE_STATUSES, ReleaseStatus.PLANNED);

    private final ReleaseRepository releaseRepository;
    private final TaskRepository taskRepository;
    private final DependencyRepository dependencyRepository;
    private final DependencyTargetResolver targetResolver;
    private final CiIdService ciIdService;

    @Autowired
    public DependencyService(ReleaseRepository releaseRepository, TaskRepository taskRepository, DependencyRepository dependencyRepository,
                             DependencyTargetResolver targetResolver, CiIdService ciIdService) {
        this.releaseRepository = releaseRepository;
        this.taskRepository = taskRepository;
        this.dependencyRepository = dependencyRepository;
        this.targetResolver = targetResolver;
        this.ciIdService = ciIdService;
    }

    /** A target given by its id is resolved at once; one given by a variable when its gate starts. */
    public Dependency create(String gateId, String targetIdOrVariable) {
        // update and delete find the gate again through Ids.getParentId of the dependency id, so
        // the id made here from gateId is what ties the dependency to this gate.
        GateTask gate = taskRepository.findById(gateId);
        checkArgument(gate.isUpdatable(), "You can't add a dependency to a finished gate");
        Dependency dependency = new Dependency();
        dependency.setId(ciIdService.getUniqueId(Type.valueOf(Dependency.class), gateId));
        // The target is set, and resolved if fixed, before the dependency joins the gate, so a bad
        // target throws while the gate and the store are still untouched.
        setTarget(dependency, targetIdOrVariable);
        gate.getDependencies().add(dependency);
        dependencyRepository.update(gate.getRelease(), dependency);
        return dependency;
    }

    public Dependency update(String dependencyId, String targetIdOrVariable) {
        GateTask gate = taskRepository.findById(Ids.getParentId(dependencyId));
        checkArgument(gate.isUpdatable(), "You can't change a dependency of a finished gate");
        Dependency dependency = findDependency(gate, dependencyId);
        setTarget(dependency, targetIdOrVariable);
        dependencyRepository.update(gate.getRelease(), dependency);
        return dependency;
    }

    public void delete(String dependencyId) {
        GateTask gate = taskRepository.findById(Ids.getParentId(dependencyId));
        checkArgument(gate.isUpdatable(), "You can't delete a dependency of a finished gate");
        Dependency dependency = findDependency(gate, dependencyId);
        // The dependency is removed from the gate's list first, and the removed object is still
        // what the repository receives, together with the gate's release.
        gate.getDependencies().remove(dependency);
        dependencyRepository.update(gate.getRelease(), dependency);
    }

    private Dependency findDependency(GateTask gate, String dependencyId) {
        // Matching is by exact id. An unknown id, or one belonging to another gate, fails with
        // IllegalArgumentException, the same kind of error as the finished-gate checks.
        return gate.getDependencies().stream().filter(dependency -> dependencyId.equals(dependency.getId())).findFirst()
                .orElseThrow(() -> new IllegalArgumentException(String.format("Dependency [%s] not found on gate [%s]", dependencyId, gate.getId())));
    }

    private void setTarget(Dependency dependency, String targetIdOrVariable) {
        checkArgument(targetIdOrVariable != null && !targetIdOrVariable.isEmpty(), "A dependency needs a target");
        // Drops any target resolved earlier, so a dependency re-pointed at a variable, or at an id
        // that fails to resolve, keeps no stale target object.
        dependency.setTarget(null);
        dependency.setTargetId(targetIdOrVariable);
        // hasVariableTarget is judged on the value just set, and a variable target stays
        // unresolved here.
        if (!dependency.hasVariableTarget()) {
            try {
                targetResolver.resolveTarget(dependency);
            } catch (TargetIdResolutionFailedException e) {
                // A resolution failure becomes an IllegalArgumentException with the same message
                // and the original as its cause, which matches the other argument checks.
                throw new IllegalArgumentException(e.getMessage(), e);
            }
        }
    }

    /** The running gates that wait on one of the items and that all their conditions and dependencies now let complete. */
    public Collection<String> getCompletableGateIds(Set<PlanItem> updatedItems) {
        return gatesWaitingOn(updatedItems, DependencyService::isDone, GateTask::isCompletable);
    }

    /** The running gates that wait on one of the items, which has been aborted. */
    public Collection<String> getFailableGateIds(Set<PlanItem> updatedItems) {
        return gatesWaitingOn(updatedItems, DependencyService::isAborted, GateTask::hasAbortedDependencies);
    }

    private Collection<String> gatesWaitingOn(Set<PlanItem> items, Predicate<PlanItem> changed, Predicate<GateTask> gateCondition) {
        // Only items that pass the change test count. Example: given a completed task and a
        // running phase, getCompletableGateIds keeps just the task's id.
        Set<String> targetIds = items.stream().filter(changed).map(PlanItem::getId).collect(Collectors.toSet());
        // When nothing changed, this returns at once and skips loading every running release.
        if (targetIds.isEmpty()) {
            return new ArrayList<>();
        }
        // Only releases of ACTIVE_STATUSES are searched, so gates in planned releases are never
        // returned. A gate qualifies when it is in progress and some dependency's targetId equals
        // a changed id exactly. A gate waiting on a whole release is therefore not matched by the
        // id of a task in that release. The gate's own test runs last.
        return releases(ReleaseStatus.ACTIVE_STATUSES).flatMap(release -> release.getAllGates().stream())
                .filter(gate -> gate.isInProgress() && gate.getDependencies().stream().anyMatch(dependency -> targetIds.contains(dependency.getTargetId())))
                .filter(gateCondition).map(GateTask::getId).collect(Collectors.toList());
    }

    private static boolean isDone(PlanItem item) {
        // A release counts as done only when COMPLETED, while phases and tasks use their own
        // isDone. Any other kind of PlanItem is never done.
        return item instanceof Release ? ((Release) item).getStatus() == ReleaseStatus.COMPLETED
                : item instanceof Phase ? ((Phase) item).isDone() : item instanceof Task && ((Task) item).isDone();
    }

    private static boolean isAborted(PlanItem item) {
        // Same split as isDone: releases and tasks ask isAborted, and a phase compares its status
        // with ABORTED. Any other item is never aborted.
        return item instanceof Release ? ((Release) item).isAborted()
                : item instanceof Phase ? ((Phase) item).getStatus() == PhaseStatus.ABORTED : item instanceof Task && ((Task) item).isAborted();
    }

    /** The gates not yet ended, in other releases, that wait on the release or on one of its phases or tasks. */
    public List<String> findActiveIncomingGateIds(String releaseId) {
        // Scans planned and running releases other than the given one and keeps their gates that
        // are neither done nor aborted. Through isIn, a dependency matches on the release itself
        // or on anything under it.
        return releases(NOT_ENDED).filter(release -> !release.getId().equals(releaseId)).flatMap(release -> waitingGates(release).stream())
                .filter(gate -> gate.getDependencies().stream().anyMatch(dependency -> isIn(dependency.getTargetId(), releaseId)))
                .map(GateTask::getId).collect(Collectors.toList());
    }

    /** The targets of the fixed dependencies of the release's gates not yet ended. */
    public List<String> findActiveOutgoingTargetIds(String releaseId) {
        // Variable targets and null ids are skipped, because neither names an item yet. A target
        // shared by several gates appears once.
        return waitingGates(releaseRepository.findById(releaseId)).stream().flatMap(gate -> gate.getDependencies().stream())
                .filter(dependency -> !dependency.hasVariableTarget() && dependency.getTargetId() != null)
                .map(Dependency::getTargetId).distinct().collect(Collectors.toList());
    }

    /** The release with the releases that its gates wait on, and theirs in turn, each release once. */
    public ReleaseTree getReleaseTree(String releaseId) {
        return releaseTree(releaseId, new HashSet<>());
    }

    private ReleaseTree releaseTree(String releaseId, Set<String> seen) {
        // The release is marked before its children are built, so a cycle back to it stops. The
        // set is shared by all branches, so a release reachable by two paths appears only under
        // the first one visited.
        seen.add(releaseId);
        Release release = releaseRepository.findById(releaseId);
        // Each target id is cut down to its release id, so several targets in one release yield a
        // single child. Releases already seen or no longer stored are left out. Example: if A
        // waits on a task of B and on C, and B waits on A, the tree is A with children B and C,
        // and B has no children.
        List<ReleaseTree> children = findActiveOutgoingTargetIds(releaseId).stream().map(Ids::releaseIdFrom).distinct()
                .filter(id -> !seen.contains(id) && releaseRepository.exists(id)).map(id -> releaseTree(id, seen)).collect(Collectors.toList());
        return new ReleaseTree(release, children);
    }

    /** The planned and running releases other than the gate's own. */
    public List<Release> findAllDependencyCandidates(String gateId) {
        String ownReleaseId = Ids.releaseIdFrom(gateId);
        return releases(NOT_ENDED).filter(release -> !release.getId().equals(ownReleaseId)).collect(Collectors.toList());
    }

    public Release getDependencyCandidate(String gateId, String releaseId) {
        Release release = releaseRepository.findById(releaseId);
        // Templates and the gate's own release are refused. Guava fills the two %s with the ids.
        checkArgument(!release.isTemplate() && !Ids.releaseIdFrom(gateId).equals(releaseId), "Release %s can't be a dependency of gate %s", releaseId, gateId);
        return release;
    }

    private List<GateTask> waitingGates(Release release) {
        // Gates neither done nor aborted, which includes gates that have not started yet.
        return release.getAllGates().stream().filter(gate -> !gate.isDone() && !gate.isAborted()).collect(Collectors.toList());
    }

    private static boolean isIn(String itemId, String releaseId) {
        // An id matches the release itself, or anything whose id continues after a slash. Example:
        // for release R1, both R1 and R1/X match but R10/X does not, because the slash keeps
        // prefixes apart. A null item id never matches a non-null release id.
        return Objects.equals(itemId, releaseId) || itemId != null && itemId.startsWith(releaseId + "/");
    }

    private Stream<Release> releases(ReleaseStatus[] statuses) {
        // Page 0 with Integer.MAX_VALUE results per page, so every release of these statuses is
        // loaded at the default depth.
        return releaseRepository.search(new ReleaseSearchByParams(new Page(0, Integer.MAX_VALUE, Page.DEFAULT_DEPTH()), null, statuses, null, null, false)).stream();
    }
}
