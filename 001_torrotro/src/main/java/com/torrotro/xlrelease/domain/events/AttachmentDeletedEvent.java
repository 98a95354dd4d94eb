/*
 * An event that may go on the event bus when an attachment is removed. It carries the container's
 * id and the attachment, both final and set once in the constructor.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Attachment;

/**
 * containerId is the release or task that the attachment was removed from.
 */
public class AttachmentDeletedEvent implements XLReleaseEvent {
    public final String containerId;
    public final Attachment attachment;

    public AttachmentDeletedEvent(String containerId, Attachment attachment) {
        this.containerId = containerId;
        this.attachment = attachment;
    }
}
