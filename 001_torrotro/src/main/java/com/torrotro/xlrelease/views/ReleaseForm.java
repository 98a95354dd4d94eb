/*
 * Carries the fields of a release or template from a request body, with defaults for fields the
 * body omits. Three checks read the form: hasTitle, hasValidDates and isFromTemplate, and callers
 * act on their answers. Template and parent ids pass through the domain id deserializer on input
 * only.
 */
package com.torrotro.xlrelease.views;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.Strings;
import com.torrotro.deployit.plumbing.id.DomainIdDeserializer;
import com.torrotro.xlrelease.domain.status.FlagStatus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A release or template as the screens send it to be created or updated; made from the template
 * of templateId when there is one, in the folder of parentId.
 */
public class ReleaseForm {
    private String title;
    private String description;
    private UserView owner;
    private Date scheduledStartDate;
    private Date dueDate;
    /**
     * Integer so an omitted duration stays null rather than 0.
     */
    private Integer plannedDuration;
    /**
     * Unlike variables, tags has no default and stays null when the body omits it.
     */
    private List<String> tags;
    /**
     * Starts empty so a body without variables yields an empty list, not null; an explicit null in
     * the body still replaces it through the setter.
     */
    private List<VariableView> variables = new ArrayList<>();
    /**
     * Defaults to OK when the body carries no flag.
     */
    private FlagStatus flagStatus = FlagStatus.OK;
    private String flagComment;
    private boolean autoStart;
    private boolean abortOnFailure;
    /**
     * The only boolean that defaults to true; the others start false when omitted.
     */
    private boolean allowConcurrentReleasesFromTrigger = true;
    private boolean calendarPublished;
    private UserView scriptUsername;
    /**
     * Held as a plain string with no handling in this class.
     */
    private String scriptUserPassword;
    @JsonDeserialize(using = DomainIdDeserializer.class)
    private String templateId;
    @JsonDeserialize(using = DomainIdDeserializer.class)
    private String parentId;

    /**
     * Both null and an empty string count as no title; a title made only of spaces still counts as
     * one.
     */
    public boolean hasTitle() {
        return !Strings.isNullOrEmpty(title);
    }

    public boolean hasValidDates() {
        // Passes when either date is missing; with both, the start must be strictly before the due
        // date, so equal dates fail, e.g. start 10:00 and due 10:00 gives false while due 10:01
        // gives true.
        return scheduledStartDate == null || dueDate == null || scheduledStartDate.before(dueDate);
    }

    public boolean isFromTemplate() {
        // Tests only for a non-null templateId, not whether that template exists.
        return templateId != null;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public UserView getOwner() {
        return owner;
    }

    public void setOwner(UserView owner) {
        this.owner = owner;
    }

    public Date getScheduledStartDate() {
        return scheduledStartDate;
    }

    public void setScheduledStartDate(Date scheduledStartDate) {
        this.scheduledStartDate = scheduledStartDate;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }

    public Integer getPlannedDuration() {
        return plannedDuration;
    }

    public void setPlannedDuration(Integer plannedDuration) {
        this.plannedDuration = plannedDuration;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public List<VariableView> getVariables() {
        return variables;
    }

    public void setVariables(List<VariableView> variables) {
        this.variables = variables;
    }

    public FlagStatus getFlagStatus() {
        return flagStatus;
    }

    public void setFlagStatus(FlagStatus flagStatus) {
        this.flagStatus = flagStatus;
    }

    public String getFlagComment() {
        return flagComment;
    }

    public void setFlagComment(String flagComment) {
        this.flagComment = flagComment;
    }

    public boolean isAutoStart() {
        return autoStart;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public boolean isAbortOnFailure() {
        return abortOnFailure;
    }

    public void setAbortOnFailure(boolean abortOnFailure) {
        this.abortOnFailure = abortOnFailure;
    }

    public boolean isAllowConcurrentReleasesFromTrigger() {
        return allowConcurrentReleasesFromTrigger;
    }

    public void setAllowConcurrentReleasesFromTrigger(boolean allowConcurrentReleasesFromTrigger) {
        this.allowConcurrentReleasesFromTrigger = allowConcurrentReleasesFromTrigger;
    }

    public boolean isCalendarPublished() {
        return calendarPublished;
    }

    public void setCalendarPublished(boolean calendarPublished) {
        this.calendarPublished = calendarPublished;
    }

    public UserView getScriptUsername() {
        return scriptUsername;
    }

    public void setScriptUsername(UserView scriptUsername) {
        this.scriptUsername = scriptUsername;
    }

    public String getScriptUserPassword() {
        return scriptUserPassword;
    }

    public void setScriptUserPassword(String scriptUserPassword) {
        this.scriptUserPassword = scriptUserPassword;
    }

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }
}
