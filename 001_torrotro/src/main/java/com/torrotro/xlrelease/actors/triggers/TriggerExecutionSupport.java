/*
 * Keeps one Poll per trigger id. Each poll runs execute on the server scheduler and books its own
 * next run only after the current one ends. execute fires only when the script returns a non-null
 * state that differs from the stored one. Firing saves the state and variables, may unschedule all
 * the template's triggers, creates the release, raises the template's running triggered release
 * count and starts the release as the system user. Startup, the bus events and
 * scheduleReleaseTriggers all go through schedule and unschedule.
 */
package com.torrotro.xlrelease.actors.triggers;

import com.torrotro.deployit.plumbing.scheduler.Scheduler;
import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.ReleaseTrigger;
import com.torrotro.xlrelease.domain.events.TriggerCreatedEvent;
import com.torrotro.xlrelease.domain.events.TriggerDeletedEvent;
import com.torrotro.xlrelease.domain.events.TriggerUpdatedEvent;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.Page;
import com.torrotro.xlrelease.repository.ReleaseRepository;
import com.torrotro.xlrelease.repository.ReleaseSearchByParams;
import com.torrotro.xlrelease.script.DefaultScriptService;
import com.torrotro.xlrelease.service.ReleaseService;
import com.torrotro.xlrelease.triggers.ReleaseTriggerService;
import com.torrotro.xlrelease.user.User;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import nl.javadude.t2bus.Subscribe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.support.CronSequenceGenerator;
import org.springframework.stereotype.Component;

/**
 * Runs the enabled triggers of templates on the server's scheduler. A run executes the trigger's
 * script; when the script leaves a trigger state other than the stored one, the trigger fires: the
 * new state and the script's variables are stored on it and a release is created from the template
 * and started. A template that allows no concurrent releases from triggers has its triggers paused
 * while a release that they created runs. Triggers are scheduled when the server starts and again
 * when they are added, changed or removed.
 */
@Component
public class TriggerExecutionSupport {
    private static final Logger logger = LoggerFactory.getLogger(TriggerExecutionSupport.class);

    /**
     * Active polls by trigger id; execute finds a template's triggers as the ids that start with
     * the template id followed by a slash.
     */
    private final Map<String, Poll> polls = new ConcurrentHashMap<>();
    private final Scheduler scheduler;
    private final DefaultScriptService scriptService;
    private final ReleaseService releaseService;
    private final ReleaseRepository releaseRepository;
    private final ReleaseTriggerService releaseTriggerService;
    private final ReleaseActorService releaseActorService;
    private final XLReleaseEventBus eventBus;

    @Autowired
    public TriggerExecutionSupport(Scheduler scheduler, @Lazy DefaultScriptService scriptService, @Lazy ReleaseService releaseService,
                                   ReleaseRepository releaseRepository, @Lazy ReleaseTriggerService releaseTriggerService,
                                   @Lazy ReleaseActorService releaseActorService, XLReleaseEventBus eventBus) {
        this.scheduler = scheduler;
        this.scriptService = scriptService;
        this.releaseService = releaseService;
        this.releaseRepository = releaseRepository;
        this.releaseTriggerService = releaseTriggerService;
        this.releaseActorService = releaseActorService;
        this.eventBus = eventBus;
    }

    @PostConstruct
    public void register() {
        // Subscribes the @Subscribe methods below to trigger created, updated and deleted events.
        eventBus.register(this);
    }

    @PreDestroy
    public void stop() {
        eventBus.deregister(this);
        // A run that is already under way is not interrupted, but it books no further run because
        // unschedule sets its stopped flag.
        polls.keySet().forEach(this::unschedule);
    }

    @EventListener
    public void onStart(ContextRefreshedEvent event) {
        ReleaseSearchByParams templates = new ReleaseSearchByParams(new Page(0, Integer.MAX_VALUE, 0), null,
                new ReleaseStatus[]{ReleaseStatus.TEMPLATE}, null, null, false);
        // Every trigger of every template goes through schedule, which itself skips disabled or
        // paused triggers.
        releaseRepository.search(templates).forEach(template -> template.getReleaseTriggers().forEach(this::schedule));
    }

    @Subscribe
    public void triggerCreated(TriggerCreatedEvent event) {
        schedule(event.trigger);
    }

    @Subscribe
    public void triggerUpdated(TriggerUpdatedEvent event) {
        schedule(event.updated);
    }

    @Subscribe
    public void triggerDeleted(TriggerDeletedEvent event) {
        unschedule(event.trigger.getId());
    }

    /** Schedules the enabled triggers of the template again, as they are stored. */
    public void scheduleReleaseTriggers(String templateId) {
        releaseService.findById(templateId).getReleaseTriggers().forEach(this::schedule);
    }

    void schedule(ReleaseTrigger trigger) {
        // Cancelling first makes schedule a replace: calling it twice for one trigger leaves one
        // poll, and a disabled trigger ends with none.
        unschedule(trigger.getId());
        Release template = releaseRepository.findById(Ids.releaseIdFrom(trigger.getId()));
        // With concurrency off and a running count of 1, the trigger stays unscheduled until
        // something calls schedule again, as scheduleReleaseTriggers does.
        boolean paused = !template.isAllowConcurrentReleasesFromTrigger() && template.getRunningTriggeredReleasesCount() > 0;
        if (trigger.isEnabled() && !paused && template.isTemplate()) {
            Poll poll = new Poll(trigger);
            polls.put(trigger.getId(), poll);
            // The first run comes one period or one cron step from now, not at once.
            poll.next();
        }
    }

    void unschedule(String triggerId) {
        Poll poll = polls.remove(triggerId);
        if (poll != null) {
            // cancel(false) lets a run that has started finish; stopped keeps that run from
            // booking another.
            poll.stopped = true;
            poll.future.cancel(false);
        }
    }

    /** Runs the trigger's script once and, when it fires, creates and starts a release from its template. */
    void execute(String triggerId) {
        ReleaseTrigger trigger = releaseTriggerService.findById(triggerId);
        ReleaseTriggerResults results = scriptService.executeTrigger(trigger);
        // For example, a stored state v1 and a result v1 do nothing, while a result v2 fires; a
        // null state never fires.
        if (results.getTriggerState() == null || results.getTriggerState().equals(trigger.getTriggerState())) {
            return;
        }
        logger.info("Trigger {} fired with state {}", triggerId, results.getTriggerState());
        trigger.setTriggerState(results.getTriggerState());
        // Each script variable is set on the trigger as a property of the same name before
        // updateExecutionId saves the trigger.
        results.getScriptVariables().forEach(trigger::setProperty);
        releaseTriggerService.updateExecutionId(trigger);
        String templateId = Ids.releaseIdFrom(triggerId);
        if (!trigger.getTemplate().isAllowConcurrentReleasesFromTrigger()) {
            // With concurrency off, all of the template's polls are stopped, this one included, so
            // this run's finally books no next run.
            polls.keySet().stream().filter(id -> id.startsWith(templateId + "/")).forEach(this::unschedule);
        }
        Release release = releaseService.createFromReleaseTrigger(trigger);
        // The template is read again to raise its count, which schedule checks to keep the
        // triggers paused while the release runs.
        releaseService.incrementRunningTriggeredReleasesCount(releaseService.findById(templateId));
        releaseActorService.startRelease(release.getId(), User.SYSTEM);
    }

    /** The runs of one trigger, each scheduled when the one before ends. */
    private class Poll implements Runnable {
        private final String triggerId;
        private final long periodMillis;
        private final CronSequenceGenerator cron;
        private volatile boolean stopped;
        private volatile ScheduledFuture<?> future;

        Poll(ReleaseTrigger trigger) {
            triggerId = trigger.getId();
            // A CRON periodicity is a cron expression, and any other poll type reads it as whole
            // seconds, so "30" gives 30000 ms. A value that is not a number throws from here,
            // before schedule stores the poll.
            boolean isCron = trigger.getPollType() == ReleaseTrigger.PollType.CRON;
            cron = isCron ? new CronSequenceGenerator(trigger.getPeriodicity()) : null;
            periodMillis = isCron ? 0 : TimeUnit.SECONDS.toMillis(Long.parseLong(trigger.getPeriodicity()));
        }

        void next() {
            // For a cron trigger the delay runs to the next matching instant: at 10:00:30, an
            // expression for second 0 of every minute gives 10:01:00, so the delay is 30000 ms.
            long delay = cron == null ? periodMillis : cron.next(new Date()).getTime() - System.currentTimeMillis();
            future = scheduler.scheduleOnce(this, delay, TimeUnit.MILLISECONDS);
        }

        @Override
        public void run() {
            // A failing run is logged and the poll carries on. Only RuntimeException is caught,
            // but the finally still books the next run when an Error escapes.
            try {
                if (!stopped) {
                    execute(triggerId);
                }
            } catch (RuntimeException e) {
                logger.warn("Run of trigger {} failed: {}", triggerId, e.toString());
            } finally {
                if (!stopped) {
                    next();
                }
            }
        }
    }

    /** What a run of a trigger's script left: the trigger state and the values of its variables. */
    public static class ReleaseTriggerResults {
        /**
         * triggerState is the state the script left; a null value means execute does not fire.
         */
        private final String triggerState;
        private final Map<String, Object> scriptVariables;

        ReleaseTriggerResults(String triggerState, Map<String, Object> scriptVariables) {
            this.triggerState = triggerState;
            this.scriptVariables = scriptVariables;
        }

        public String getTriggerState() {
            return triggerState;
        }

        public Map<String, Object> getScriptVariables() {
            return scriptVariables;
        }
    }
}
