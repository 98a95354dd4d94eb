package com.torrotro.xlrelease.triggers;

import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.ReleaseTrigger;
import com.torrotro.xlrelease.domain.events.TriggerCreatedEvent;
import com.torrotro.xlrelease.domain.events.TriggerDeletedEvent;
import com.torrotro.xlrelease.domain.events.TriggerUpdatedEvent;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.repository.CiCloneHelper;
import com.torrotro.xlrelease.repository.ReleaseTriggerRepository;
import com.torrotro.xlrelease.service.CiIdService;
import com.torrotro.xlrelease.service.ReleaseService;
import com.torrotro.xlrelease.variable.VariablePersistenceHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ReleaseTriggerService {

    private ReleaseTriggerRepository releaseTriggerRepository;
    private ReleaseService releaseService;
    private ReleaseActorService releaseActorService;
    private XLReleaseEventBus eventBus;
    private CiIdService ciIdService;

    private static final Logger logger = LoggerFactory.getLogger(ReleaseTriggerService.class);

    @Autowired
    public ReleaseTriggerService(ReleaseTriggerRepository releaseTriggerRepository, ReleaseService releaseService,
                                 ReleaseActorService releaseActorService, XLReleaseEventBus eventBus, CiIdService ciIdService) {
        this.releaseTriggerRepository = releaseTriggerRepository;
        this.releaseService = releaseService;
        this.releaseActorService = releaseActorService;
        this.eventBus = eventBus;
        this.ciIdService = ciIdService;
    }

    public ReleaseTrigger findById(String triggerId) {
        return releaseTriggerRepository.find(triggerId);
    }

    /**
     * Add a trigger and publish a creation event
     *
     * @param templateId     The id of the template to add the trigger to
     * @param releaseTrigger The trigger to be added
     * @return The newly added trigger
     */
    public ReleaseTrigger addTrigger(String templateId, ReleaseTrigger releaseTrigger) {
        // The id is derived from the trigger type and template id, and must be set before the
        // variables are fixed up, because their ids build on it.
        String releaseTriggerId = ciIdService.getUniqueId(releaseTrigger.getType(), templateId);
        releaseTrigger.setId(releaseTriggerId);
        updateVariables(releaseTrigger);
        // The event is published only after the repository create returns, and it carries the
        // returned trigger.
        ReleaseTrigger addedTrigger = releaseTriggerRepository.create(templateId, releaseTrigger);
        eventBus.publish(new TriggerCreatedEvent(addedTrigger));
        return addedTrigger;
    }


    /**
     * Updates an existing trigger
     *
     * @param releaseTrigger The trigger with new values.
     */
    public void update(ReleaseTrigger releaseTrigger) {
        String triggerId = releaseTrigger.getId();
        // The stored version is read before the update, so the event carries both the old and the
        // new state.
        ReleaseTrigger original = releaseTriggerRepository.find(triggerId);
        updateVariables(releaseTrigger);
        releaseTriggerRepository.update(releaseTrigger);
        eventBus.publish(new TriggerUpdatedEvent(original, releaseTrigger));
    }

    /**
     * Delete an existing trigger
     *
     * @param triggerId The id of the trigger to be deleted.
     */
    public void deleteTrigger(String triggerId) {
        // Loaded before deletion so the event still has the trigger's data.
        ReleaseTrigger releaseTrigger = releaseTriggerRepository.find(triggerId);
        releaseTriggerRepository.delete(triggerId);
        eventBus.publish(new TriggerDeletedEvent(releaseTrigger));
    }

    /**
     * Update the executionId without publishing an event.
     *
     * @param releaseTrigger The trigger
     */
    public void updateExecutionId(ReleaseTrigger releaseTrigger) {
        // No event is published here, so listeners do not react to execution id changes.
        updateVariables(releaseTrigger);
        releaseTriggerRepository.update(releaseTrigger);
    }

    /**
     * Decrements the running triggered releases count of the template and
     * reschedules its triggers when concurrent releases are not allowed.
     *
     * @param originTemplateId The id of the release template
     *                         for which release is created.
     */
    public void releaseExecuted(String originTemplateId) {
        Release template;
        try {
            // A template that no longer exists is logged and skipped, and the count is not
            // changed.
            template = releaseService.findById(originTemplateId);
        } catch (NotFoundException e) {
            logger.info("Can't find origin template: '{}' when completing triggered release : {}", originTemplateId, e.getMessage());
            return;
        }
        // The clone taken before the decrement serves as the "original" for
        // updateReleaseProperties, which receives both the old and the new state.
        Release original = CiCloneHelper.cloneCi(template);
        template.decrementRunningTriggeredReleasesCount();
        releaseService.updateReleaseProperties(original, template);
        // Without concurrent releases, the template's triggers are scheduled again once a
        // triggered release finishes.
        if (!template.isAllowConcurrentReleasesFromTrigger()) {
            releaseActorService.scheduleReleaseTriggers(template.getId());
        }
    }

    /**
     * Gives the trigger's variables ids derived from the trigger id, so it must run after the id
     * is set.
     */
    private void updateVariables(ReleaseTrigger releaseTrigger) {
        VariablePersistenceHelper.fixUpVariableIds(releaseTrigger.getId(), releaseTrigger.getVariables(), ciIdService);
    }

}
