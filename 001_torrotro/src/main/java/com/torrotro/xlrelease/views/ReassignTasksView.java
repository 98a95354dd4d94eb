/*
 * Request body with the ids of the tasks to reassign and the team and owner to set on them.
 */
package com.torrotro.xlrelease.views;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.torrotro.deployit.plumbing.id.DomainIdDeserializer;

import java.util.List;

/**
 * Request body for giving several tasks to a team and an owner; either may be null.
 */
public class ReassignTasksView {
    /**
     * contentUsing converts each id in the list; if the body omits taskIds the field stays null
     * rather than empty.
     */
    @JsonDeserialize(contentUsing = DomainIdDeserializer.class)
    private List<String> taskIds;
    /**
     * Plain name strings; null means the body sent no value.
     */
    private String team;
    private String owner;

    public List<String> getTaskIds() {
        return taskIds;
    }

    public void setTaskIds(List<String> taskIds) {
        this.taskIds = taskIds;
    }

    public String getTeam() {
        return team;
    }

    public void setTeam(String team) {
        this.team = team;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }
}
