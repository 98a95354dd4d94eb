/*
 * A release creation source that a ReleaseCreatedEvent can carry. It keeps both the creating task
 * and the template's id as final fields that are set once.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.CreateReleaseTask;

/**
 * A release made by a create-release task from the template with templateId.
 */
public class CreatedFromCreateReleaseTask implements ReleaseCreationSource {
    public final CreateReleaseTask task;
    public final String templateId;

    public CreatedFromCreateReleaseTask(CreateReleaseTask task, String templateId) {
        this.task = task;
        this.templateId = templateId;
    }
}
