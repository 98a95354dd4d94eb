/*
 * Creates and starts onboarding releases from two fixed template ids when a
 * StartWelcomeReleaseEvent arrives. The handler registers itself on the event bus after
 * construction and deregisters before destruction. Each event is handed to the scheduler, which
 * creates a welcome release for the user and, for admins, a second configuration release. Each
 * release is built as a ReleaseForm, converted, created from its template and then started.
 */
package com.torrotro.xlrelease.content;

import com.google.common.collect.Lists;
import com.torrotro.deployit.plumbing.scheduler.Scheduler;
import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.StartWelcomeReleaseEvent;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.security.XLReleasePermissions;
import com.torrotro.xlrelease.service.ReleaseService;
import com.torrotro.xlrelease.service.UserInfoResolver;
import com.torrotro.xlrelease.user.User;
import com.torrotro.xlrelease.variable.VariableHelper;
import com.torrotro.xlrelease.views.ReleaseForm;
import com.torrotro.xlrelease.views.UserView;
import com.torrotro.xlrelease.views.VariableView;
import com.torrotro.xlrelease.views.converters.ReleaseFormConverter;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import nl.javadude.t2bus.AllowConcurrentEvents;
import nl.javadude.t2bus.Subscribe;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WelcomeTemplateHandler {
    private static final Logger logger = LoggerFactory.getLogger(WelcomeTemplateHandler.class);

    private final ReleaseService releaseService;
    private final ReleaseActorService releaseActorService;
    private final UserInfoResolver userInfoResolver;
    private final XLReleaseEventBus eventBus;
    private final Scheduler scheduler;
    private final ReleaseFormConverter releaseFormConverter;

    @Autowired
    public WelcomeTemplateHandler(ReleaseService releaseService, ReleaseActorService releaseActorService,
                                  UserInfoResolver userInfoResolver, XLReleaseEventBus eventBus, Scheduler scheduler,
                                  ReleaseFormConverter releaseFormConverter) {
        this.releaseService = releaseService;
        this.releaseActorService = releaseActorService;
        this.userInfoResolver = userInfoResolver;
        this.eventBus = eventBus;
        this.scheduler = scheduler;
        this.releaseFormConverter = releaseFormConverter;
    }

    @Subscribe
    @AllowConcurrentEvents
    public void startWelcomeReleaseAsync(StartWelcomeReleaseEvent startWelcomeReleaseEvent) {
        // The work goes to the scheduler so that event delivery returns without waiting for the
        // repository and release calls.
        scheduler.execute(() -> startWelcomeRelease(startWelcomeReleaseEvent.getUsername()));
    }

    private void startWelcomeRelease(String username) {
        String fullNameOrUsername = userInfoResolver.getFullNameOrUsernameOf(username);
        startRelease(username, "Applications/FolderSamplesAndTutorials/ReleaseTemplate_welcome", "Welcome " + fullNameOrUsername);
        // Each startRelease call checks its own template, so a missing welcome template does not
        // stop the configure release for an admin.
        if (XLReleasePermissions.isAdmin(username)) {
            startRelease(username, "Applications/FolderSamplesAndTutorials/ReleaseTemplate_configure", "Configure XL Release");
        }
    }

    private void startRelease(String username, String templateId, String title) {
        // A missing template ends this call with an info log rather than an exception in the
        // scheduled task.
        if (!releaseService.exists(templateId)) {
            logger.info("Skipping creation of welcome release because template {} is not in the repository", templateId);
            return;
        }
        ReleaseForm releaseData = new ReleaseForm();
        releaseData.setOwner(new UserView(username, getFullname(username)));
        // Only the hour and minute are replaced, so the seconds of now carry over. At 09:12:30 the
        // start becomes 17:00:30 today, and the due date becomes 17:00:30 seven days later. After
        // 17:00 the start time lies earlier today.
        releaseData.setScheduledStartDate(new DateTime().withHourOfDay(17).withMinuteOfHour(0).toDate());
        releaseData.setDueDate(new DateTime().plusDays(7).withHourOfDay(17).withMinuteOfHour(0).toDate());
        releaseData.setTitle(title);
        // The ${user} variable of the new release is filled with the username.
        releaseData.setVariables(Lists.newArrayList(new VariableView("${user}", username)));
        Release sourceTemplate = releaseService.findById(templateId);
        // The template is loaded again here only so its tags can be copied onto the new release.
        releaseData.setTags(sourceTemplate.getTags());
        Release welcomeRelease = releaseService.createFromTemplate(templateId, releaseFormConverter.toRelease(releaseData));
        // The release is started as the generic authenticated user, not as the named owner.
        releaseActorService.startRelease(welcomeRelease.getId(), User.AUTHENTICATED_USER);
    }

    private String getFullname(String username) {
        String fullName = null;
        // A null username, or one containing variables such as "${user}", skips the resolver and
        // leaves the owner's full name null.
        if (username != null && !VariableHelper.containsVariables(username)) {
            fullName = userInfoResolver.getFullNameOf(username);
        }
        return fullName;
    }

    @PostConstruct
    public void postConstruct() {
        // Registration is what lets startWelcomeReleaseAsync receive events.
        eventBus.register(this);
    }

    @PreDestroy
    public void preDestroy() {
        // Deregistering stops events from reaching a destroyed bean.
        eventBus.deregister(this);
    }
}
