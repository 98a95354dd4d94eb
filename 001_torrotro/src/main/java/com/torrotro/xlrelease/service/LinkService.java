/*
 * Manages links between tasks of a parallel group. create validates the container and both
 * endpoints, adds the link to the group's in-memory link set, persists it and publishes
 * LinkCreatedEvent. delete detaches a link, may set its target's waitForScheduledStartDate flag,
 * and publishes the resulting events. Tasks are loaded through TaskService, and link IDs come from
 * CiIdService with the container ID as parent. Both operations refuse to change a group that has
 * already been started.
 */
package com.torrotro.xlrelease.service;

import com.codahale.metrics.annotation.Timed;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.domain.Link;
import com.torrotro.xlrelease.domain.ParallelGroup;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.events.LinkCreatedEvent;
import com.torrotro.xlrelease.domain.events.LinkDeletedEvent;
import com.torrotro.xlrelease.domain.events.TaskUpdatedEvent;
import com.torrotro.xlrelease.domain.events.XLReleaseEvent;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.repository.CiCloneHelper;
import com.torrotro.xlrelease.repository.LinkRepository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkState;
import static com.torrotro.xlrelease.builder.LinkBuilder.newLink;

@Repository
public class LinkService {
    private static final Logger logger = LoggerFactory.getLogger(LinkService.class);

    private CiIdService ciIdService;
    private TaskService taskService;
    private XLReleaseEventBus eventBus;
    private LinkRepository linkRepository;

    @Autowired
    public LinkService(CiIdService ciIdService, TaskService taskService, XLReleaseEventBus eventBus, LinkRepository linkRepository) {
        this.ciIdService = ciIdService;
        this.taskService = taskService;
        this.eventBus = eventBus;
        this.linkRepository = linkRepository;
    }

    @Timed
    public Link create(String containerId, String sourceId, String targetId) {
        // All three tasks are loaded, and the link is built with a fresh ID, before any rule is
        // checked. A failing check still leaves the group untouched, because the link set is only
        // modified after the last check passes.
        Task container = taskService.getTaskWithoutDecoration(containerId);
        Task source = taskService.getTaskWithoutDecoration(sourceId);
        Task target = taskService.getTaskWithoutDecoration(targetId);

        Link link = newLink().withId(ciIdService.getUniqueId(Type.valueOf(Link.class), containerId))
                .withSource(source)
                .withTarget(target).build();

        // assert valid container
        checkArgument(container instanceof ParallelGroup, "You can't add a link to a container that's not a parallel group.");

        // it's not possible to add a link to a parallel group that has started already
        checkState(!container.hasBeenStarted(), "You can't add a link to a container that has already been started.");

        // Rejects a second link with the same source and target; see uniqueLinkWithinContainer for
        // how the pairs are compared.
        checkState(uniqueLinkWithinContainer(container, link), "You can't add the same link twice within a parallel group.");

        // does the link make sense?
        checkArgument(source.getContainer().equals(container), "You can't add a link whose source isn't a direct child of the container.");
        // Both endpoints must have the container as their direct parent, compared with equals, so
        // tasks nested deeper or inside another group can't be linked.
        checkArgument(target.getContainer().equals(container), "You can't add a link whose target isn't a direct child of the container.");

        ((ParallelGroup) container).getLinks().add(link);
        // The in-memory model gets the link and its back-reference to the group before the
        // repository create and the event, so both see a fully wired link.
        link.setParallelGroup(((ParallelGroup) container));
        linkRepository.create(link);
        eventBus.publish(new LinkCreatedEvent(link));
        return link;
    }

    @Timed
    public void delete(String linkId) {
        try {
            Link link = linkRepository.findById(linkId);
            ParallelGroup parallelGroup = link.getParallelGroup();

            checkState(!parallelGroup.hasBeenStarted(), "Can't remove a link from a container that has already been started");
            Task target = link.getTarget();
            List<XLReleaseEvent> events = new ArrayList<>();
            events.add(new LinkDeletedEvent(link));

            // The target's waitForScheduledStartDate becomes true when it isn't already. The clone
            // taken first is the before state for TaskUpdatedEvent; if the flag was already true,
            // no update event is added.
            boolean isTargetNeedUpdate = !target.isWaitForScheduledStartDate();
            if (isTargetNeedUpdate) {
                final Task original = CiCloneHelper.cloneCi(target);
                target.setWaitForScheduledStartDate(true);
                events.add(new TaskUpdatedEvent(original, target));
            }
            final Set<Link> links = link.getParallelGroup().getLinks();
            // Builds a new set without this link, matching by ID rather than by equals, and
            // replaces the group's set with it.
            Set<Link> newLinks = links.stream().filter(l -> !l.getId().equals(link.getId())).collect(
                    Collectors.toSet());
            link.getParallelGroup().setLinks(newLinks);
            linkRepository.delete(link);
            // Events go out only after the repository delete, in the order collected:
            // LinkDeletedEvent first, then the optional TaskUpdatedEvent.
            events.forEach(eventBus::publish);
        } catch (NotFoundException e) {
            logger.debug(String.format("Link with id %s not found in repository, skipping delete", linkId));
        }
    }

    /**
     * Returns false when an existing link in the container has both the same source and the same
     * target, compared with null-safe Objects.equals. Direction matters: with A→B present, A→B is
     * rejected but B→A is accepted.
     */
    private boolean uniqueLinkWithinContainer(Task container, Link newLink) {
        Collection<Link> links = ((ParallelGroup) container).getLinks();

        for (Link link : links) {
            if (Objects.equals(newLink.getSource(), link.getSource()) && Objects.equals(newLink.getTarget(), link.getTarget())) {
                return false;
            }
        }

        return true;
    }
}
