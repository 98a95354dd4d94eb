/*
 * Serves as the one exchange format for every task type in both directions.
 * BaseTaskViewConverter.toFullView fills the shared fields and each type's converter adds its own,
 * while toTask reads them back into a task. Fields of other types stay at their defaults, null for
 * objects and false for booleans, except the three maps, which start as empty LinkedHashMaps so
 * their entries keep insertion order. Group subtasks nest as TaskFullView themselves, so the view
 * is recursive. Setters store references as given and getters hand out the same objects, so
 * changing a returned list changes the view.
 */
package com.torrotro.xlrelease.views;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.torrotro.xlrelease.domain.status.FlagStatus;
import com.torrotro.xlrelease.domain.status.TaskStatus;
import com.torrotro.xlrelease.domain.variables.Variable;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Full view of a task of any type: the fields that every task has, and those of its own type
 * (subtasks and links of groups, the mail of notifications, the template and variables of
 * create-release tasks, the script of script tasks and the properties of custom script tasks, the
 * conditions and dependencies of gates), which stay empty for other types. Locked tells that the
 * user may not use the task's type.
 */
public class TaskFullView extends PlanItemFullView {
    /**
     * Status only goes into the view: the base converter's toTask does not copy it back to the
     * task.
     */
    private TaskStatus status;
    /**
     * Null when the task has no owner, since the base converter only sets it when hasOwner is
     * true.
     */
    private UserView owner;
    private String team;
    private String precondition;
    private List<String> tags;
    /**
     * Copied separately in both directions by the base converter; nothing here ties the comment to
     * the status.
     */
    private FlagStatus flagStatus;
    private String flagComment;
    /**
     * These two booleans default to false, which toTask then copies into the task when a request
     * leaves them out.
     */
    private boolean waitForScheduledStartDate;
    private boolean delayDuringBlackout;
    /**
     * A null set through the setter is not kept on the way back: the converter's
     * fillVariableMappings gives the task an empty map instead.
     */
    private Map<String, String> variableMapping = new LinkedHashMap<>();
    /**
     * Built afresh from the task's attachments in toFullView; the base converter's toTask does not
     * read it back.
     */
    private List<AttachmentView> attachments;
    /**
     * Set by toFullView to true when the task's type is missing from the types the user may use;
     * toTask ignores it.
     */
    private boolean locked;
    /**
     * Each subtask is a full view of its own and may again hold tasks, so the depth follows the
     * nesting of the groups.
     */
    private List<TaskFullView> tasks;
    private List<LinkView> links;
    /**
     * The mail fields are kept apart: addresses as a list, subject and body as plain text, with no
     * checks here.
     */
    private List<String> addresses;
    private String subject;
    private String body;
    private String newReleaseTitle;
    private String templateId;
    /**
     * Variables are held as Variable objects, unlike the string-to-string variableMapping above.
     */
    private List<Variable> variables;
    private String createdReleaseId;
    private boolean startRelease;
    /**
     * A list apart from the task's own tags above, stored as given.
     */
    private List<String> releaseTags;
    private String riskProfileId;
    /**
     * The script-type fields are stored as given; nothing here checks them against the task's
     * actual type.
     */
    private String scriptDefinitionType;
    /**
     * Input and output properties take values of any type, and because they start as empty
     * LinkedHashMaps they write their entries in insertion order.
     */
    private Map<String, Object> inputProperties = new LinkedHashMap<>();
    private Map<String, Object> outputProperties = new LinkedHashMap<>();
    private String typeDisplayGroup;
    private String typeDisplayName;
    private String outputVarHelpText;
    private String color;
    private String customIconLocation;
    private String configurationUri;
    private String statusLine;
    private String script;
    private List<GateConditionView> conditions;
    private List<DependencyView> dependencies;

    /** The owner's user name, or null when the task has no owner. */
    @JsonIgnore
    public String getOwnerUsername() {
        // JsonIgnore keeps this out of the JSON, so only the owner object is written; the base
        // converter's toTask uses it to pass the name on.
        return owner == null ? null : owner.getUsername();
    }

    public TaskStatus getStatus() {
        return status;
    }

    public void setStatus(TaskStatus status) {
        this.status = status;
    }

    public UserView getOwner() {
        return owner;
    }

    public void setOwner(UserView owner) {
        this.owner = owner;
    }

    public String getTeam() {
        return team;
    }

    public void setTeam(String team) {
        this.team = team;
    }

    public String getPrecondition() {
        return precondition;
    }

    public void setPrecondition(String precondition) {
        this.precondition = precondition;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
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

    public boolean isWaitForScheduledStartDate() {
        return waitForScheduledStartDate;
    }

    public void setWaitForScheduledStartDate(boolean waitForScheduledStartDate) {
        this.waitForScheduledStartDate = waitForScheduledStartDate;
    }

    public boolean isDelayDuringBlackout() {
        return delayDuringBlackout;
    }

    public void setDelayDuringBlackout(boolean delayDuringBlackout) {
        this.delayDuringBlackout = delayDuringBlackout;
    }

    public Map<String, String> getVariableMapping() {
        return variableMapping;
    }

    public void setVariableMapping(Map<String, String> variableMapping) {
        this.variableMapping = variableMapping;
    }

    public List<AttachmentView> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<AttachmentView> attachments) {
        this.attachments = attachments;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public List<TaskFullView> getTasks() {
        return tasks;
    }

    public void setTasks(List<TaskFullView> tasks) {
        this.tasks = tasks;
    }

    public List<LinkView> getLinks() {
        return links;
    }

    public void setLinks(List<LinkView> links) {
        this.links = links;
    }

    public List<String> getAddresses() {
        return addresses;
    }

    public void setAddresses(List<String> addresses) {
        this.addresses = addresses;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getNewReleaseTitle() {
        return newReleaseTitle;
    }

    public void setNewReleaseTitle(String newReleaseTitle) {
        this.newReleaseTitle = newReleaseTitle;
    }

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public List<Variable> getVariables() {
        return variables;
    }

    public void setVariables(List<Variable> variables) {
        this.variables = variables;
    }

    public String getCreatedReleaseId() {
        return createdReleaseId;
    }

    public void setCreatedReleaseId(String createdReleaseId) {
        this.createdReleaseId = createdReleaseId;
    }

    /**
     * Named get rather than is; Jackson takes both as the startRelease property.
     */
    public boolean getStartRelease() {
        return startRelease;
    }

    public void setStartRelease(boolean startRelease) {
        this.startRelease = startRelease;
    }

    public List<String> getReleaseTags() {
        return releaseTags;
    }

    public void setReleaseTags(List<String> releaseTags) {
        this.releaseTags = releaseTags;
    }

    public String getRiskProfileId() {
        return riskProfileId;
    }

    public void setRiskProfileId(String riskProfileId) {
        this.riskProfileId = riskProfileId;
    }

    public String getScriptDefinitionType() {
        return scriptDefinitionType;
    }

    public void setScriptDefinitionType(String scriptDefinitionType) {
        this.scriptDefinitionType = scriptDefinitionType;
    }

    public Map<String, Object> getInputProperties() {
        return inputProperties;
    }

    public void setInputProperties(Map<String, Object> inputProperties) {
        this.inputProperties = inputProperties;
    }

    public Map<String, Object> getOutputProperties() {
        return outputProperties;
    }

    public void setOutputProperties(Map<String, Object> outputProperties) {
        this.outputProperties = outputProperties;
    }

    public String getTypeDisplayGroup() {
        return typeDisplayGroup;
    }

    public void setTypeDisplayGroup(String typeDisplayGroup) {
        this.typeDisplayGroup = typeDisplayGroup;
    }

    public String getTypeDisplayName() {
        return typeDisplayName;
    }

    public void setTypeDisplayName(String typeDisplayName) {
        this.typeDisplayName = typeDisplayName;
    }

    public String getOutputVarHelpText() {
        return outputVarHelpText;
    }

    public void setOutputVarHelpText(String outputVarHelpText) {
        this.outputVarHelpText = outputVarHelpText;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getCustomIconLocation() {
        return customIconLocation;
    }

    public void setCustomIconLocation(String customIconLocation) {
        this.customIconLocation = customIconLocation;
    }

    public String getConfigurationUri() {
        return configurationUri;
    }

    public void setConfigurationUri(String configurationUri) {
        this.configurationUri = configurationUri;
    }

    public String getStatusLine() {
        return statusLine;
    }

    public void setStatusLine(String statusLine) {
        this.statusLine = statusLine;
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }

    public List<GateConditionView> getConditions() {
        return conditions;
    }

    public void setConditions(List<GateConditionView> conditions) {
        this.conditions = conditions;
    }

    public List<DependencyView> getDependencies() {
        return dependencies;
    }

    public void setDependencies(List<DependencyView> dependencies) {
        this.dependencies = dependencies;
    }
}
