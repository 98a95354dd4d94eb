/*
 * Short JSON shape of a plan item carrying only id and title, with the id converted by the domain
 * id serializer on output and the deserializer on input.
 */
package com.torrotro.xlrelease.views;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.torrotro.deployit.plumbing.id.DomainIdDeserializer;
import com.torrotro.deployit.plumbing.id.DomainIdSerializer;
import com.torrotro.xlrelease.domain.PlanItem;

/**
 * Short view of a release, phase or task: its id and title.
 */
public class PlanItemView {

    @JsonSerialize(using = DomainIdSerializer.class)
    @JsonDeserialize(using = DomainIdDeserializer.class)
    private String id;

    private String title;

    /**
     * Used when reading JSON and by subclasses that fill their fields through setters.
     */
    public PlanItemView() {
    }

    /**
     * Copies id and title once; later changes to the item do not reach the view.
     */
    public PlanItemView(PlanItem planItem) {
        this.id = planItem.getId();
        this.title = planItem.getTitle();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
