/*
 * Builds one node of a recursive tree. The release's id, title and status are copied at
 * construction, and the child nodes come ready-made from the caller, who decides how deep the tree
 * goes.
 */
package com.torrotro.xlrelease.views;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.torrotro.deployit.plumbing.id.DomainIdSerializer;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;

import java.util.List;

/** A release with, below it, the releases that its gates wait on. */
public class ReleaseTree {
    @JsonSerialize(using = DomainIdSerializer.class)
    private final String id;
    private final String title;
    private final ReleaseStatus status;
    /**
     * Stored as passed, not copied; each entry is itself a ReleaseTree carrying its own
     * dependencies.
     */
    private final List<ReleaseTree> dependencies;

    public ReleaseTree(Release release, List<ReleaseTree> dependencies) {
        this.id = release.getId();
        this.title = release.getTitle();
        this.status = release.getStatus();
        this.dependencies = dependencies;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public ReleaseStatus getStatus() {
        return status;
    }

    public List<ReleaseTree> getDependencies() {
        return dependencies;
    }
}
