/*
 * Keeps triggers inside their template rather than on their own. Each write loads the template
 * through ReleaseRepository, edits its trigger list in memory and saves the whole template with
 * update. Update and delete find the template from the trigger id through Ids.releaseIdFrom, so
 * they need only the trigger. Reads go straight to ReleaseRepository.findItem.
 */
package com.torrotro.xlrelease.repository;

import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.ReleaseTrigger;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

import static com.torrotro.xlrelease.repository.GateConditionRepository.indexOf;

/**
 * Triggers of templates: each write reads the stored template, puts the trigger into it and saves
 * the template.
 */
@Repository
public class ReleaseTriggerRepository {
    private final ReleaseRepository releaseRepository;

    @Autowired
    public ReleaseTriggerRepository(ReleaseRepository releaseRepository) {
        this.releaseRepository = releaseRepository;
    }

    public ReleaseTrigger find(String triggerId) {
        return releaseRepository.findItem(triggerId, ReleaseTrigger.class);
    }

    public ReleaseTrigger create(String templateId, ReleaseTrigger releaseTrigger) {
        // The template must already exist. The trigger is appended at the end of its list, and no
        // check is made for a trigger with the same id.
        Release template = releaseRepository.findById(templateId);
        template.getReleaseTriggers().add(releaseTrigger);
        // Saving the template is what stores the trigger. The object returned is the one passed
        // in.
        releaseRepository.update(template);
        return releaseTrigger;
    }

    public void update(ReleaseTrigger releaseTrigger) {
        Release template = releaseRepository.findById(Ids.releaseIdFrom(releaseTrigger.getId()));
        List<ReleaseTrigger> triggers = template.getReleaseTriggers();
        // indexOf finds the position by id and gives a negative number when no trigger matches.
        // Replacing at that index keeps the triggers in their order.
        int index = indexOf(triggers, releaseTrigger.getId());
        if (index < 0) {
            throw new NotFoundException("Release trigger [%s] not found", releaseTrigger.getId());
        }
        triggers.set(index, releaseTrigger);
        releaseRepository.update(template);
    }

    public void delete(String triggerId) {
        Release template = releaseRepository.findById(Ids.releaseIdFrom(triggerId));
        // removeIf returns false when no trigger had the id, so the template is saved only after a
        // trigger was taken out.
        if (!template.getReleaseTriggers().removeIf(trigger -> triggerId.equals(trigger.getId()))) {
            throw new NotFoundException("Release trigger [%s] not found", triggerId);
        }
        releaseRepository.update(template);
    }
}
