/*
 * Holds the settings for making a release from a template: the new title, the template id, values
 * for the template's variables, tags, whether to start it, and where the created id goes. The
 * constructor marks every instance automated; apart from that the class only stores and returns
 * these values, so the creating and starting are done by code that reads them.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.xlrelease.domain.variables.Variable;

import java.util.ArrayList;
import java.util.List;

/** Creates a release from a template when reached, and starts it when asked. */
@Metadata(description = "A task that creates a release from a template")
public class CreateReleaseTask extends Task {

    @Property(required = false)
    private String newReleaseTitle;

    @Property(required = false)
    private String templateId;

    /**
     * Contained variables that belong to this task; the list starts empty and the getter returns
     * the live list.
     */
    @Property(required = false, asContainment = true)
    private List<Variable> templateVariables = new ArrayList<>();

    /**
     * Starts as an empty list; callers that add to the returned list change the task directly.
     */
    @Property(required = false)
    private List<String> releaseTags = new ArrayList<>();

    @Property(required = false)
    private boolean startRelease;

    /**
     * Either a plain id or a variable reference, as the description says; both are stored as the
     * same plain string.
     */
    @Property(required = false, description = "Id of the created release, or the variable that receives it")
    private String createdReleaseId;

    /**
     * automated is inherited; setting it here makes every new instance start as automated.
     */
    public CreateReleaseTask() {
        automated = true;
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

    public List<Variable> getTemplateVariables() {
        return templateVariables;
    }

    public void setTemplateVariables(List<Variable> templateVariables) {
        this.templateVariables = templateVariables;
    }

    public List<String> getReleaseTags() {
        return releaseTags;
    }

    public void setReleaseTags(List<String> releaseTags) {
        this.releaseTags = releaseTags;
    }

    public boolean getStartRelease() {
        return startRelease;
    }

    public void setStartRelease(boolean startRelease) {
        this.startRelease = startRelease;
    }

    public String getCreatedReleaseId() {
        return createdReleaseId;
    }

    public void setCreatedReleaseId(String createdReleaseId) {
        this.createdReleaseId = createdReleaseId;
    }
}
