/*
 * Converts a gate condition to a JSON shape and back, copying id, title and checked state each
 * way.
 */
package com.torrotro.xlrelease.views;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.torrotro.deployit.plumbing.id.DomainIdDeserializer;
import com.torrotro.deployit.plumbing.id.DomainIdSerializer;
import com.torrotro.xlrelease.domain.GateCondition;

/** A condition of a gate as the UI shows and edits it. */
public class GateConditionView {
    @JsonSerialize(using = DomainIdSerializer.class)
    @JsonDeserialize(using = DomainIdDeserializer.class)
    private String id;
    private String title;
    private boolean checked;

    /**
     * Used when reading JSON; checked starts false when the body omits it.
     */
    public GateConditionView() {
    }

    public GateConditionView(GateCondition condition) {
        this.id = condition.getId();
        this.title = condition.getTitle();
        this.checked = condition.isChecked();
    }

    /**
     * Builds a new GateCondition instead of updating an existing one; only id, title and checked
     * are set, so any other state is whatever a new GateCondition starts with.
     */
    public GateCondition toCondition() {
        GateCondition condition = new GateCondition();
        condition.setId(id);
        condition.setTitle(title);
        condition.setChecked(checked);
        return condition;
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

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
