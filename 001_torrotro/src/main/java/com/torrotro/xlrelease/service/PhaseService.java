/*
 * Creates, updates, deletes, copies, duplicates and moves the phases of a release, keeping the
 * in-memory Release, PhaseRepository and the event bus in step. Each write first changes the
 * Release object by adding, removing or reordering phases. It then calls the matching repository
 * method with that release, and finally publishes a phase event built from the saved result. New
 * phases get a fresh ID from CiIdService with the release ID as parent and start as PLANNED.
 * Restarting phases is handed to PhaseRestart.
 */
package com.torrotro.xlrelease.service;

import com.codahale.metrics.annotation.Timed;
import com.google.common.base.Objects;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.events.PhaseCopiedEvent;
import com.torrotro.xlrelease.domain.events.PhaseCreatedEvent;
import com.torrotro.xlrelease.domain.events.PhaseDeletedEvent;
import com.torrotro.xlrelease.domain.events.PhaseDuplicatedEvent;
import com.torrotro.xlrelease.domain.events.PhaseMovedEvent;
import com.torrotro.xlrelease.domain.events.PhaseUpdatedEvent;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.repository.CiCloneHelper;
import com.torrotro.xlrelease.repository.CiHelper;
import com.torrotro.xlrelease.repository.PhaseRepository;
import com.torrotro.xlrelease.repository.PhaseVersion;
import com.torrotro.xlrelease.repository.ReleaseRepository;
import com.torrotro.xlrelease.variable.VariablePersistenceHelper;
import com.torrotro.xlrelease.views.MovementIndexes;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import static com.google.common.base.Preconditions.checkArgument;
import static com.torrotro.xlrelease.builder.PhaseBuilder.newPhase;
import static com.torrotro.xlrelease.domain.status.PhaseStatus.PLANNED;

@Service
public class PhaseService {
    /**
     * Title used when no template is given or the template's title is null.
     */
    public final static String DEFAULT_TITLE = "New Phase";
    private CiIdService ciIdService;
    private ReleaseRepository releaseRepository;
    private PhaseRepository phaseRepository;
    private XLReleaseEventBus eventBus;
    private PhaseRestart phaseRestart;

    @Autowired
    public PhaseService(CiIdService ciIdService, ReleaseRepository releaseRepository, PhaseRepository phaseRepository, XLReleaseEventBus eventBus, PhaseRestart phaseRestart) {
        this.ciIdService = ciIdService;
        this.releaseRepository = releaseRepository;
        this.phaseRepository = phaseRepository;
        this.eventBus = eventBus;
        this.phaseRestart = phaseRestart;
    }

    @Timed
    public Phase create(String parentId) {
        final Release release = releaseRepository.findById(parentId);
        // Passes a null position, which skips the position rules and appends the phase after the
        // last existing one.
        final Phase newPhase = buildInPosition(release, newPhase().withTitle(DEFAULT_TITLE).build(), null);
        return create(release, newPhase);
    }

    @Timed
    public Phase create(String parentId, Phase phaseTemplate, Integer position) {
        final Release release = releaseRepository.findById(parentId);
        checkPosition(release, position);
        final Phase newPhase = buildInPosition(release, phaseTemplate, position);
        return create(release, newPhase);
    }

    /**
     * Validates the position and adds a new phase to the given release in memory; unlike create,
     * it neither persists the phase nor publishes an event.
     */
    public Phase build(final Release release, final Phase phaseTemplate, Integer position) {
        checkPosition(release, position);
        return buildInPosition(release, phaseTemplate, position);
    }

    /**
     * A null position means append and is always accepted. Otherwise it must lie in 0..size
     * inclusive. When it is below size, the phase now at that index is pushed right and must be
     * planned. Example: with three phases, position 3 appends with no further check, while
     * position 1 needs phases[1] to be planned.
     */
    private void checkPosition(Release release, Integer position) {
        if (position != null) {
            checkArgument(position >= 0 && position <= release.getPhases().size(), "Phase index out of bounds");
            if (position < release.getPhases().size()) {
                // cannot add a phase if there is a phase active or done after that position
                final Phase phaseAfterPosition = release.getPhases().get(position);
                checkArgument(phaseAfterPosition.isPlanned(), "Can't add a phase before a phase that is active or done");
            }
        }
    }

    private Phase buildInPosition(Release release, Phase phaseTemplate, Integer position) {

        // If there is no phaseTemplate passed we want to go with a default name
        Phase releasePhase = phaseTemplate != null ? phaseTemplate : newPhase().withTitle(DEFAULT_TITLE).build();

        // Checked before an ID is allocated or the release is touched, so a finished release is
        // left unchanged.
        checkArgument(release.isUpdatable(), "You can't add a phase to finished release");

        // copy everything except the ID
        final Phase newPhase = newPhase()
                .withId(getUniqueId(release.getId()))
                .withTitle(Optional.ofNullable(releasePhase.getTitle()).orElse(DEFAULT_TITLE))
                .withStatus(PLANNED)
                .withColor(releasePhase.getColor())
                .withDescription(releasePhase.getDescription())
                .withDueDate(releasePhase.getDueDate())
                .withPlannedDuration(releasePhase.getPlannedDuration())
                .withScheduledStartDate(releasePhase.getScheduledStartDate())
                .withRelease(release)
                .build();

        // Inserts at the checked index, or appends at size when position is null; the release
        // changes in memory here, before anything is persisted.
        release.addPhase(newPhase, position != null ? position : release.getPhases().size());

        // Runs after insertion, so the scan sees the phase already inside the release; it is given
        // the same CiIdService used for the phase ID.
        VariablePersistenceHelper.scanAndBuildNewVariables(release, newPhase, ciIdService);

        return newPhase;
    }

    /**
     * Persists a phase already added to the release and publishes PhaseCreatedEvent with the phase
     * the repository returns, not the input.
     */
    private Phase create(Release release, Phase newPhase) {
        final Phase createdPhase = phaseRepository.create(release, newPhase);
        eventBus.publish(new PhaseCreatedEvent(createdPhase));
        return createdPhase;
    }

    /**
     * Generates IDs for the Phase type with the release ID as parent.
     */
    private String getUniqueId(String parentId) {
        return ciIdService.getUniqueId(Type.valueOf(Phase.class), parentId);
    }

    @Timed
    public Phase findById(String phaseId) {
        return phaseRepository.findById(phaseId);
    }

    @Timed
    public void delete(String phaseId) {
        final Phase phase = findById(phaseId);

        // Non-planned phases are rejected before the release is modified. The phase is then
        // removed from the release in memory, deleted in the repository, and the event is
        // published last.
        checkArgument(phase.isPlanned(), "Only planned phases can be deleted");

        final Release release = phase.getRelease();
        release.deletePhase(phase);

        phaseRepository.delete(release, phase);
        eventBus.publish(new PhaseDeletedEvent(phase));
    }

    @Timed
    public Phase update(String phaseId, Phase toUpdate) {
        final Phase updated = findById(phaseId);

        checkArgument(updated.isUpdatable(), "The phase '%s' can't be updated because it has finished.", updated.getTitle());
        checkArgument(isScheduledStartDateUpdatable(updated, toUpdate), "The start date of '%s' can't be updated because this phase has already started.", updated.getTitle());
        // The clone records the state before any setter runs and is passed to both the repository
        // and PhaseUpdatedEvent as the before value. It must therefore come after the checks and
        // before the first change.
        final Phase original = CiCloneHelper.cloneCi(updated);

        // A null title leaves the title unchanged, while an empty one is rejected. Description and
        // color below are always copied, so a null there clears the stored value.
        if (toUpdate.getTitle() != null) {
            checkArgument(!toUpdate.getTitle().isEmpty(), "Phase title is required.");
            updated.setTitle(toUpdate.getTitle());
        }
        updated.setDescription(toUpdate.getDescription());
        updated.setColor(toUpdate.getColor());

        // The three dates are applied together through updateDates; the start-date rule was
        // already enforced by isScheduledStartDateUpdatable.
        updated.updateDates(toUpdate.getScheduledStartDate(), toUpdate.getDueDate(), toUpdate.getPlannedDuration());
        VariablePersistenceHelper.scanAndBuildNewVariables(updated.getRelease(), updated, ciIdService);

        Phase savedPhase = phaseRepository.update(updated.getRelease(), original, updated);
        eventBus.publish(new PhaseUpdatedEvent(original, savedPhase));
        return savedPhase;
    }



    @Timed
    public Phase copyPhase(Release release, String originPhaseId, int targetPosition) {
        // targetPosition may equal size, which appends; anything outside 0..size is rejected
        // before the origin phase is loaded.
        checkArgument(targetPosition >= 0, "Target position must be greater or equal to 0.");
        checkArgument(targetPosition <= release.getPhases().size(), "Target position must be between 0 and %s.", release.getPhases().size());

        final Phase originPhase = findById(originPhaseId);
        checkArgument(originPhase.isUpdatable(), "Cannot copy phase '%s' because it is %s.", originPhase.getTitle(), originPhase.getStatus());

        // When inserting before an existing phase, that phase shifts right, so it must be
        // updatable and not active. Example: with three phases, targetPosition 3 appends with no
        // check, while 1 requires phases[1] to be both.
        if (targetPosition < release.getPhases().size()) {
            final Phase phaseAtPosition = release.getPhase(targetPosition);
            checkArgument(phaseAtPosition.isUpdatable(), "Can't copy '%s' to targetPosition %s because it will move a phase with status %s to the right. A copied phase must be positioned after an ACTIVE phase.", originPhase.getTitle(), targetPosition, phaseAtPosition.getStatus());
            checkArgument(!phaseAtPosition.isActive(), "Can't copy '%s' to targetPosition %s because it will move an ACTIVE phase to the right.", originPhase.getTitle(), targetPosition);
        }

        String newPhaseId = getUniqueId(release.getId());
        // The copy starts as a full clone of the origin. It is reset to planned, its tokens are
        // erased, its IDs are rewritten to the new phase ID, and its title gets a " (copy)"
        // suffix.
        Phase newPhase = CiCloneHelper.cloneCi(originPhase);
        newPhase.resetToPlanned();
        CiHelper.eraseTokens(newPhase);
        CiHelper.rewriteWithNewId(newPhase, newPhaseId);
        newPhase.setTitle(newPhase.getTitle() + " (copy)");

        // Inserted straight into the phase list at targetPosition rather than through addPhase,
        // then persisted and announced as PhaseCopiedEvent.
        release.getPhases().add(targetPosition, newPhase);

        Phase savedPhase = phaseRepository.create(release, newPhase);
        eventBus.publish(new PhaseCopiedEvent(savedPhase));
        return savedPhase;
    }

    /**
     * Like copyPhase but with no position: the duplicate keeps the origin's title, has originId
     * cleared, and is placed directly below the origin through addBelow.
     */
    @Timed
    public Phase duplicatePhase(Release release, String originPhaseId) {
        final Phase originPhase = findById(originPhaseId);
        checkArgument(originPhase.isUpdatable(), "Can't duplicate phase '%s' because it is %s.", originPhase.getTitle(), originPhase.getStatus());

        String newPhaseId = getUniqueId(release.getId());
        final Phase duplicatedPhase = CiCloneHelper.cloneCi(originPhase);
        duplicatedPhase.resetToPlanned();
        CiHelper.eraseTokens(duplicatedPhase);
        CiHelper.rewriteWithNewId(duplicatedPhase, newPhaseId);

        duplicatedPhase.setOriginId(null);
        release.addBelow(originPhaseId, duplicatedPhase);

        Phase savedDuplicatedPhase = phaseRepository.create(release, duplicatedPhase);
        eventBus.publish(new PhaseDuplicatedEvent(savedDuplicatedPhase));
        return savedDuplicatedPhase;
    }

    @Timed
    public Phase movePhase(Release release, MovementIndexes movementIndexes) {
        // No position check is made here; the reorder is done by Release.movePhase, which returns
        // the moved phase. The event carries both indexes.
        Phase movedPhase = release.movePhase(movementIndexes.getOriginIndex(), movementIndexes.getTargetIndex());
        Phase savedPhase = phaseRepository.move(release, movedPhase);
        eventBus.publish(new PhaseMovedEvent(savedPhase, movementIndexes.getOriginIndex(), movementIndexes.getTargetIndex()));
        return savedPhase;
    }

    @Timed
    public Release restartPhases(final String releaseId, final String phaseId, final String taskId,
                                 final PhaseVersion phaseVersion, boolean resumeRelease) {
        // Delegated unchanged to PhaseRestart, which returns the resulting release.
        return phaseRestart.restartPhases(releaseId, phaseId, taskId, phaseVersion, resumeRelease);
    }

    @Timed
    public String getTitle(String id) {
        return phaseRepository.getTitle(id);
    }

    /**
     * A planned phase may change its start date freely; otherwise the date must stay equal, and
     * Guava's Objects.equal treats two nulls as equal. Example: an active phase starting at D
     * accepts D but rejects any other date or null.
     */
    private boolean isScheduledStartDateUpdatable(Phase original, Phase updated) {
        return original.isPlanned() || Objects.equal(original.getScheduledStartDate(), updated.getScheduledStartDate());
    }

}
