/*
 * Reads a JSON list of ids, with contentUsing applying the domain id deserializer to each element
 * rather than to the list as a whole.
 */
package com.torrotro.xlrelease.views;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.torrotro.deployit.plumbing.id.DomainIdDeserializer;

import java.util.List;

/**
 * Request body holding a list of ids of releases, phases or tasks.
 */
public class DomainIdsForm {
    @JsonDeserialize(contentUsing = DomainIdDeserializer.class)
    private List<String> ids;

    public List<String> getIds() {
        return ids;
    }

    public void setIds(List<String> ids) {
        this.ids = ids;
    }
}
