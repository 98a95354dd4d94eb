/*
 * Immutable result holding a release id, written in domain id form, and two lists of dependency
 * nodes.
 */
package com.torrotro.xlrelease.views;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.torrotro.deployit.plumbing.id.DomainIdSerializer;
import java.util.List;

/** The gates that wait on a release and the items that its gates wait on. */
public class ReleaseDependenciesView {
    /**
     * Only a serializer is set on the id, as this view is built in code and written to JSON.
     */
    @JsonSerialize(using = DomainIdSerializer.class)
    private final String releaseId;
    /**
     * The lists are stored as given, not copied, so what the caller passed in is what gets written
     * out.
     */
    private final List<DependencyNode> incomingDependencies;
    private final List<DependencyNode> outgoingDependencies;

    public ReleaseDependenciesView(String releaseId, List<DependencyNode> incomingDependencies, List<DependencyNode> outgoingDependencies) {
        this.releaseId = releaseId;
        this.incomingDependencies = incomingDependencies;
        this.outgoingDependencies = outgoingDependencies;
    }

    public String getReleaseId() {
        return releaseId;
    }

    public List<DependencyNode> getIncomingDependencies() {
        return incomingDependencies;
    }

    public List<DependencyNode> getOutgoingDependencies() {
        return outgoingDependencies;
    }
}
