/*
 * Looks titles up through the lazily injected ReleaseService. A null id or a NotFoundException
 * gives null, while any other exception still reaches the caller.
 */
package com.torrotro.xlrelease.service;

import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.xlrelease.repository.Ids;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/** The titles of the releases that views refer to; null for no release or one no longer kept. */
@Component
public class ReleaseTitleResolver {
    private final ReleaseService releaseService;

    @Autowired
    public ReleaseTitleResolver(@Lazy ReleaseService releaseService) {
        this.releaseService = releaseService;
    }

    public String getReleaseTitle(String releaseId) {
        try {
            return releaseId == null ? null : releaseService.getTitle(releaseId);
        } catch (NotFoundException e) {
            return null;
        }
    }

    /** The title of the release that holds the item of this id. */
    public String getReleaseTitleFromChild(String childId) {
        // The child id is cut down to its release id by Ids.releaseIdFrom, and a null child
        // returns before that call.
        return childId == null ? null : getReleaseTitle(Ids.releaseIdFrom(childId));
    }
}
