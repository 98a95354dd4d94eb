/*
 * A request body for searching releases. It holds the title text, the tags, one flag per release
 * state, the "only mine" and "only flagged" limits, and the sort order.
 */
package com.torrotro.xlrelease.api.v1.forms;

import com.torrotro.xlplatform.documentation.PublicApiRef;

import java.util.List;

/**
 * What a release search keeps: a part of the title, all the tags, the states asked for (every
 * state when none is), only the caller's or only flagged releases; and the order of the results.
 */
@PublicApiRef
public class ReleasesFilters {
    private String title;
    /**
     * This stays null when the request gives no tags. Readers must tell null apart from an empty
     * list.
     */
    private List<String> tags;
    /**
     * Each state flag defaults to false. A request that sets none of the four leaves them all
     * false, and the class comment reads that as asking for every state.
     */
    private boolean planned;
    private boolean active;
    private boolean completed;
    private boolean aborted;
    /**
     * Both limit flags default to false, so a request that omits them does not narrow the search.
     */
    private boolean onlyMine;
    private boolean onlyFlagged;
    /**
     * This is null when no order is given. Picking a default order is left to whatever runs the
     * search.
     */
    private ReleaseOrderMode orderBy;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public boolean isPlanned() {
        return planned;
    }

    public void setPlanned(boolean planned) {
        this.planned = planned;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public boolean isAborted() {
        return aborted;
    }

    public void setAborted(boolean aborted) {
        this.aborted = aborted;
    }

    public boolean isOnlyMine() {
        return onlyMine;
    }

    public void setOnlyMine(boolean onlyMine) {
        this.onlyMine = onlyMine;
    }

    public boolean isOnlyFlagged() {
        return onlyFlagged;
    }

    public void setOnlyFlagged(boolean onlyFlagged) {
        this.onlyFlagged = onlyFlagged;
    }

    public ReleaseOrderMode getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(ReleaseOrderMode orderBy) {
        this.orderBy = orderBy;
    }
}
