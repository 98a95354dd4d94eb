/*
 * Collects a release's or template's state for the screens as a write-only bean. A converter fills
 * it through the setters, and since there are no getters, Jackson's field visibility ANY is what
 * makes these private fields, along with those of PlanItemFullView, appear in the output. The
 * nesting runs from the release to PhaseFullView to TaskFullView, with attachments, extensions and
 * variables alongside. Nothing is derived or checked here, and every value is stored exactly as
 * passed.
 */
package com.torrotro.xlrelease.views;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.torrotro.deployit.plumbing.id.DomainIdSerializer;
import com.torrotro.xlrelease.api.internal.EffectiveSecurity;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;

import java.util.List;
import java.util.Map;

/** A release or template as the screens show it, down to the depth asked for. */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ReleaseFullView extends PlanItemFullView {
    private ReleaseStatus status;
    private Flag releaseFlag;
    private Flag flag;
    private EffectiveSecurity security;
    /**
     * Primitive flags default to false, so a view whose setter was never called still writes false
     * for them, while object fields stay null.
     */
    private boolean archived;
    private boolean tutorial;
    private List<String> tags;
    private String calendarLinkToken;
    private boolean calendarPublished;
    private boolean abortOnFailure;
    private boolean allowConcurrentReleasesFromTrigger;
    private UserView owner;
    private UserView scriptUsername;
    private String scriptUserPassword;
    /**
     * Ids go through DomainIdSerializer, as every id in these views does; the matching title next
     * to each is a plain string that must be set separately.
     */
    @JsonSerialize(using = DomainIdSerializer.class)
    private String startedFromTaskId;
    private String startedFromTaskReleaseTitle;
    @JsonSerialize(using = DomainIdSerializer.class)
    private String originTemplateId;
    private String originTemplateTitle;
    private boolean autoStart;
    /**
     * Values are typed Object, so Jackson writes each one according to its runtime class.
     */
    private Map<String, Object> syntheticProperties;
    /**
     * The current phase is held as a string only, while the current task comes as a full task view
     * and the simple tasks as a list of them.
     */
    private String currentPhase;
    private TaskFullView currentTask;
    private List<TaskFullView> currentSimpleTasks;
    private Map<String, String> variables;
    private Map<String, ReleaseExtensionView> extensions;
    /**
     * Phases hold their own task views, so how deep the output goes depends on what the converter
     * puts in here.
     */
    private List<PhaseFullView> phases;
    private List<AttachmentView> attachments;

    /**
     * Like every setter below, it stores the reference it gets, so a list or map the caller
     * changes afterwards shows in the serialized output.
     */
    public void setStatus(ReleaseStatus status) {
        this.status = status;
    }

    public void setReleaseFlag(Flag releaseFlag) {
        this.releaseFlag = releaseFlag;
    }

    public void setFlag(Flag flag) {
        this.flag = flag;
    }

    public void setSecurity(EffectiveSecurity security) {
        this.security = security;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public void setTutorial(boolean tutorial) {
        this.tutorial = tutorial;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public void setCalendarLinkToken(String calendarLinkToken) {
        this.calendarLinkToken = calendarLinkToken;
    }

    public void setCalendarPublished(boolean calendarPublished) {
        this.calendarPublished = calendarPublished;
    }

    public void setAbortOnFailure(boolean abortOnFailure) {
        this.abortOnFailure = abortOnFailure;
    }

    public void setAllowConcurrentReleasesFromTrigger(boolean allowConcurrentReleasesFromTrigger) {
        this.allowConcurrentReleasesFromTrigger = allowConcurrentReleasesFromTrigger;
    }

    public void setOwner(UserView owner) {
        this.owner = owner;
    }

    public void setScriptUsername(UserView scriptUsername) {
        this.scriptUsername = scriptUsername;
    }

    public void setScriptUserPassword(String scriptUserPassword) {
        this.scriptUserPassword = scriptUserPassword;
    }

    public void setStartedFromTaskId(String startedFromTaskId) {
        this.startedFromTaskId = startedFromTaskId;
    }

    public void setStartedFromTaskReleaseTitle(String startedFromTaskReleaseTitle) {
        this.startedFromTaskReleaseTitle = startedFromTaskReleaseTitle;
    }

    public void setOriginTemplateId(String originTemplateId) {
        this.originTemplateId = originTemplateId;
    }

    public void setOriginTemplateTitle(String originTemplateTitle) {
        this.originTemplateTitle = originTemplateTitle;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public void setSyntheticProperties(Map<String, Object> syntheticProperties) {
        this.syntheticProperties = syntheticProperties;
    }

    public void setCurrentPhase(String currentPhase) {
        this.currentPhase = currentPhase;
    }

    public void setCurrentTask(TaskFullView currentTask) {
        this.currentTask = currentTask;
    }

    public void setCurrentSimpleTasks(List<TaskFullView> currentSimpleTasks) {
        this.currentSimpleTasks = currentSimpleTasks;
    }

    public void setVariables(Map<String, String> variables) {
        this.variables = variables;
    }

    public void setExtensions(Map<String, ReleaseExtensionView> extensions) {
        this.extensions = extensions;
    }

    public void setPhases(List<PhaseFullView> phases) {
        this.phases = phases;
    }

    public void setAttachments(List<AttachmentView> attachments) {
        this.attachments = attachments;
    }
}
