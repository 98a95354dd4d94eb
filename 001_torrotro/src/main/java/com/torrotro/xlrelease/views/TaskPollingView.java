/*
 * A small mutable bean holding only a task's id, status and status line, so a client polling for
 * progress gets these three without a full task view.
 */
package com.torrotro.xlrelease.views;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.torrotro.deployit.plumbing.id.DomainIdSerializer;
import com.torrotro.xlrelease.domain.status.TaskStatus;

/**
 * What a client polls for a task: its status and status line.
 */
public class TaskPollingView {
    /**
     * Only serialization goes through DomainIdSerializer; setId stores the string as given.
     */
    @JsonSerialize(using = DomainIdSerializer.class)
    private String id;
    private TaskStatus status;
    private String statusLine;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public TaskStatus getStatus() {
        return status;
    }

    public void setStatus(TaskStatus status) {
        this.status = status;
    }

    public String getStatusLine() {
        return statusLine;
    }

    public void setStatusLine(String statusLine) {
        this.statusLine = statusLine;
    }
}
