/*
 * Carries an attachment's id, file name and content type to JSON, with the id written through
 * DomainIdSerializer.
 */
package com.torrotro.xlrelease.views;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.torrotro.deployit.plumbing.id.DomainIdSerializer;
import com.torrotro.xlrelease.domain.Attachment;

/**
 * An attachment of a release or task: its id, file name and content type.
 */
public class AttachmentView {
    @JsonSerialize(using = DomainIdSerializer.class)
    private String id;
    private String name;
    private String contentType;

    /**
     * No-argument constructor used when the view is read from JSON.
     */
    public AttachmentView() {
    }

    public AttachmentView(Attachment attachment) {
        this.id = attachment.getId();
        // An attachment with no file gets a null name instead of failing.
        this.name = attachment.getFile() == null ? null : attachment.getFile().getName();
        this.contentType = attachment.getContentType();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }
}
