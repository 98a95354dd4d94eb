/*
 * Flattens a Link into three id strings: its own id, its source id and its target id. All three go
 * through the domain id serializer and deserializer when written to or read from JSON.
 * TO_LINK_VIEW applies the Link constructor across collections.
 */
package com.torrotro.xlrelease.views;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.google.common.base.Function;
import com.torrotro.deployit.plumbing.id.DomainIdDeserializer;
import com.torrotro.deployit.plumbing.id.DomainIdSerializer;
import com.torrotro.xlrelease.domain.Link;

public class LinkView {

    /**
     * The custom id serializer and deserializer run on every JSON read and write of this id.
     */
    @JsonSerialize(using = DomainIdSerializer.class)
    @JsonDeserialize(using = DomainIdDeserializer.class)
    private String id;

    @JsonSerialize(using = DomainIdSerializer.class)
    @JsonDeserialize(using = DomainIdDeserializer.class)
    private String sourceId;

    @JsonSerialize(using = DomainIdSerializer.class)
    @JsonDeserialize(using = DomainIdDeserializer.class)
    private String targetId;

    /**
     * Guava Function adapter, so a collection of links can be transformed into views without an
     * explicit loop.
     */
    public static final Function<Link, LinkView> TO_LINK_VIEW = new Function<Link, LinkView>() {
        @Override
        public LinkView apply(Link link) {
            return new LinkView(link);
        }
    };

    /**
     * Leaves all three ids null.
     */
    public LinkView() {
    }

    public LinkView(Link link) {
        this.id = link.getId();
        // Source and target ids are filled only when a source exists; otherwise both stay null.
        // When a source is present, getTarget must be non-null or the next line throws.
        if (link.getSource() != null) {
            this.sourceId = link.getSource().getId();
            this.targetId = link.getTarget().getId();
        }
    }

    public String getId() {
        return id;
    }

    public String getSourceId() {
        return sourceId;
    }

    public String getTargetId() {
        return targetId;
    }

}
