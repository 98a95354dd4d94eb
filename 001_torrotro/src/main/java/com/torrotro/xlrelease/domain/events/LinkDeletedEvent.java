/*
 * An event that carries one deleted link in a final field.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Link;

public class LinkDeletedEvent implements XLReleaseEvent {
    public final Link link;

    public LinkDeletedEvent(Link link) {
        this.link = link;
    }
}
