/*
 * Static helpers that send a batch of operations through the event bus in two rounds. First,
 * before the change, each operation goes out wrapped in an Action so that interceptors can veto
 * it. Then, after the change, each operation is published itself. Callers must run the two rounds
 * in that order around the change.
 */
package com.torrotro.xlrelease.events;

import com.torrotro.xlrelease.domain.events.XLReleaseEvent;

import java.util.Collection;

public final class XLReleaseOperations {

    private XLReleaseOperations() {
    }

    /**
     * Offers each operation, before it is applied, to the subscribers of {@link Action}; one that throws
     * stops the action, since its exception reaches the caller.
     */
    public static void runActionInterceptors(Collection<? extends XLReleaseOperation> operations, XLReleaseEventBus eventBus) {
        // Operations are sent one at a time in the collection's iteration order, so once one is
        // vetoed, the later ones are never offered.
        operations.forEach(operation -> eventBus.publishAndFailOnError(new Action(operation)));
    }

    /**
     * Publishes each operation once it has been applied.
     */
    public static void publishEvents(Collection<? extends XLReleaseOperation> operations, XLReleaseEventBus eventBus) {
        operations.forEach(eventBus::publish);
    }

    /**
     * An operation about to be applied.
     */
    public static final class Action implements XLReleaseEvent {
        public final XLReleaseOperation operation;

        /**
         * Package-private, so only this class creates Actions.
         */
        Action(XLReleaseOperation operation) {
            this.operation = operation;
        }
    }
}
