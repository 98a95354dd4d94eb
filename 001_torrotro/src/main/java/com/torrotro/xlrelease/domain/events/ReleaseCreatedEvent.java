/*
 * An event for a new release. Its source tells listeners how the release came about, and they
 * branch on the source's class, such as CreatedFromTemplate or Imported.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Release;

/**
 * source may be null where the publisher does not say how the release came about.
 */
public class ReleaseCreatedEvent implements XLReleaseEvent {
    public final Release release;
    public final ReleaseCreationSource source;

    public ReleaseCreatedEvent(Release release, ReleaseCreationSource source) {
        this.release = release;
        this.source = source;
    }
}
