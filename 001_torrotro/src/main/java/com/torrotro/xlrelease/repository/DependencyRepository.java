/*
 * Saves a dependency by saving the given release, so the dependency must already be changed inside
 * that release object. The release's token check applies.
 */
package com.torrotro.xlrelease.repository;

import com.torrotro.xlrelease.domain.Dependency;
import com.torrotro.xlrelease.domain.Release;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Dependencies of gates, stored with the gate's release.
 */
@Repository
public class DependencyRepository {
    private final ReleaseRepository releaseRepository;

    @Autowired
    public DependencyRepository(ReleaseRepository releaseRepository) {
        this.releaseRepository = releaseRepository;
    }

    public void update(Release release, Dependency dependency) {
        releaseRepository.update(release);
    }
}
