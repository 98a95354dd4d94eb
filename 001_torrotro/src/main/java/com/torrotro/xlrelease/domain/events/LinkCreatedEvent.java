/*
 * An event that carries one created link in a final field.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Link;

public class LinkCreatedEvent implements XLReleaseEvent {
    public final Link link;

    public LinkCreatedEvent(Link link) {
        this.link = link;
    }
}
