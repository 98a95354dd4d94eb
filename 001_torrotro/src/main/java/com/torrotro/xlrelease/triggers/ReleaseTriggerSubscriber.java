/*
 * Listens on the release event bus for executed releases. For each one it stops scheduler polling,
 * and when the release came from a trigger it tells the actor service that a release of the origin
 * template has finished. Registration on the bus follows construction and is undone before
 * destruction.
 */
package com.torrotro.xlrelease.triggers;

import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.domain.events.ReleaseExecutedEvent;
import com.torrotro.xlrelease.events.XLReleaseEventBus;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import nl.javadude.t2bus.AllowConcurrentEvents;
import nl.javadude.t2bus.Subscribe;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Created eagerly, so it is registered on the bus at startup rather than when first injected.
 */
@Component
@Lazy(false)
public class ReleaseTriggerSubscriber {

    private ReleaseActorService releaseActorService;
    private XLReleaseEventBus eventBus;

    @Autowired
    public ReleaseTriggerSubscriber(ReleaseActorService releaseActorService, XLReleaseEventBus eventBus) {
        this.releaseActorService = releaseActorService;
        this.eventBus = eventBus;
    }

    @PostConstruct
    public void postConstruct() {
        eventBus.register(this);
    }

    @PreDestroy
    public void preDestroy() {
        eventBus.deregister(this);
    }

    @Subscribe
    @AllowConcurrentEvents
    public void releaseExecuted(ReleaseExecutedEvent releaseExecutedEvent) {
        // Polling stops for every executed release, whatever its origin.
        releaseActorService.stopSchedulerPolling(releaseExecutedEvent.release().getId());
        if (releaseExecutedEvent.release().isCreatedFromTrigger()) {
            releaseActorService.markTriggeredReleaseExecuted(releaseExecutedEvent.release().getOriginTemplateId());
        }
    }

}
