package com.torrotro.xlrelease.events;

import com.torrotro.xlrelease.domain.events.XLReleaseEvent;

/**
 * A change that an action makes: it goes on the bus before it is applied, to the action interceptors,
 * and is published itself once it has been applied (see XLReleaseOperations).
 */
public interface XLReleaseOperation extends XLReleaseEvent {
}
