/*
 * Every write saves the release passed in, with its token check, so the phase must already be
 * added, changed, moved or removed in that release object. The phase argument is handed back as
 * the result.
 */
package com.torrotro.xlrelease.repository;

import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.Release;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Phases, stored with their release: the caller changes the release and it is saved whole.
 */
@Repository
public class PhaseRepository {
    private final ReleaseRepository releaseRepository;

    @Autowired
    public PhaseRepository(ReleaseRepository releaseRepository) {
        this.releaseRepository = releaseRepository;
    }

    public Phase findById(String phaseId) {
        // Also throws NotFoundException when the id names an item that is not a phase.
        return releaseRepository.findItem(phaseId, Phase.class);
    }

    public String getTitle(String phaseId) {
        // Loads the whole stored release to read one title; an unknown id gives NotFoundException.
        return findById(phaseId).getTitle();
    }

    public Phase create(Release release, Phase phase) {
        releaseRepository.update(release);
        return phase;
    }

    public Phase update(Release release, Phase original, Phase updated) {
        releaseRepository.update(release);
        return updated;
    }

    public Phase move(Release release, Phase phase) {
        releaseRepository.update(release);
        return phase;
    }

    public void delete(Release release, Phase phase) {
        releaseRepository.update(release);
    }
}
