/*
 * Saves links by saving the release of the link's parallel group. create and delete therefore
 * expect the link to be already added to, or removed from, that group in the release reached
 * through the link.
 */
package com.torrotro.xlrelease.repository;

import com.torrotro.xlrelease.domain.Link;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Links between the tasks of a parallel group, stored with the group's release.
 */
@Repository
public class LinkRepository {
    private final ReleaseRepository releaseRepository;

    @Autowired
    public LinkRepository(ReleaseRepository releaseRepository) {
        this.releaseRepository = releaseRepository;
    }

    public Link findById(String linkId) {
        return releaseRepository.findItem(linkId, Link.class);
    }

    public void create(Link link) {
        releaseRepository.update(link.getParallelGroup().getRelease());
    }

    public void delete(Link link) {
        releaseRepository.update(link.getParallelGroup().getRelease());
    }
}
