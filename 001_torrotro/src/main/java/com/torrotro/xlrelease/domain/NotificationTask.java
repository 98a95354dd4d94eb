/*
 * Stores a recipient list, a subject and a large body as optional properties with plain accessors;
 * nothing in this class sends the message.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;

import java.util.ArrayList;
import java.util.List;

/** A message to send to a list of addresses. */
@Metadata(description = "A task that notifies people by mail")
public class NotificationTask extends Task {

    /**
     * Starts empty; getAddresses hands out the live list, and setAddresses replaces it outright.
     */
    @Property(required = false)
    private List<String> addresses = new ArrayList<>();

    @Property(required = false)
    private String subject;

    /**
     * Marked LARGE, like the other long free-text fields in this package.
     */
    @Property(required = false, size = Property.Size.LARGE)
    private String body;

    public List<String> getAddresses() {
        return addresses;
    }

    public void setAddresses(List<String> addresses) {
        this.addresses = addresses;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
