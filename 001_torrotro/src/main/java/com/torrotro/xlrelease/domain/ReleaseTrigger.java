/*
 * Holds a trigger's settings and its runtime state (executionId, triggerState) as properties of a
 * configuration item, with the bookkeeping fields placed in the hidden category. The template link
 * is not a property; Release.getReleaseTriggers sets it each time the triggers are read. getScript
 * loads the script text through ScriptResources, while getStringScriptVariableValues reads the
 * output properties by reflection on the type descriptor.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.xlrelease.domain.variables.Variable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * A trigger of a template: its script runs on schedule and, when it fires, a release is created
 * from the template with the trigger's title, tags and variable values. Trigger types come from
 * plugins (synthetic.xml); their properties in category "variables" are what the script outputs.
 * The script runs every periodicity seconds (poll type REPEAT) or at the times of the cron
 * expression (CRON, seconds first).
 * The script is "{prefix}/{Name}.py" on the classpath unless scriptLocation names another.
 */
@Metadata(virtual = true)
public class ReleaseTrigger extends BaseConfigurationItem {

    /**
     * Category shared by the fields that are kept out of the normal property form.
     */
    static final String HIDDEN = "hidden";

    @Property(required = false)
    private String title;

    @Property(required = false)
    private String releaseTitle;

    @Property(required = false)
    private boolean enabled;

    /**
     * The field has no initializer, so it stays null until set through its property; the "REPEAT"
     * default lives only in the annotation.
     */
    @Property(required = false, defaultValue = "REPEAT", label = "Poll type")
    private PollType pollType;

    @Property(required = false, defaultValue = "300", label = "Periodicity",
            description = "Seconds between two runs of the script, or a cron expression for the CRON poll type")
    private String periodicity;

    @Property(required = false, hidden = true, category = HIDDEN)
    private List<String> tags = new ArrayList<>();

    @Property(required = false, hidden = true, category = HIDDEN, asContainment = true,
            description = "The variables of the template with the values for the releases that the trigger creates")
    private List<Variable> variables = new ArrayList<>();

    @Property(required = false, hidden = true, category = HIDDEN)
    private String executionId;

    @Property(required = false, hidden = true, category = HIDDEN)
    private String triggerState;

    @Property(required = false, hidden = true, category = HIDDEN)
    private String scriptLocation;

    /**
     * Not a property, so it is not stored with the trigger and is null until
     * Release.getReleaseTriggers links it.
     */
    private Release template;

    public String getScript() throws IOException {
        // scriptLocation may be null and is passed to ScriptResources.location with the type; an
        // IOException from reading propagates to the caller.
        return ScriptResources.read(ScriptResources.location(scriptLocation, getType()));
    }

    /** The values of the variables that the filter accepts, by key. */
    public Map<String, Object> getTemplateVariableValues(Predicate<Variable> filter) {
        Map<String, Object> values = new LinkedHashMap<>();
        // The filter decides which variables are kept; values stay as objects, and a later
        // duplicate key overwrites an earlier one.
        variables.stream().filter(filter).forEach(variable -> values.put(variable.getKey(), variable.getValue()));
        return values;
    }

    /** The script's output variables (properties in category "variables") as text, by name. */
    public Map<String, String> getStringScriptVariableValues() {
        Map<String, String> values = new LinkedHashMap<>();
        // Walks every property of the trigger's type in descriptor order and keeps only those in
        // category "variables".
        for (PropertyDescriptor pd : getType().getDescriptor().getPropertyDescriptors()) {
            if ("variables".equals(pd.getCategory())) {
                Object value = pd.get(this);
                // A null value becomes the empty text, so each such property always has an entry.
                values.put(pd.getName(), value == null ? "" : value.toString());
            }
        }
        return values;
    }

    public void resetExecutionId() {
        // Only clears the id; triggerState is left as it is.
        executionId = null;
    }

    public Release getTemplate() {
        return template;
    }

    public void setTemplate(Release template) {
        this.template = template;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getReleaseTitle() {
        return releaseTitle;
    }

    public void setReleaseTitle(String releaseTitle) {
        this.releaseTitle = releaseTitle;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public List<Variable> getVariables() {
        return variables;
    }

    public void setVariables(List<Variable> variables) {
        this.variables = variables;
    }

    public String getExecutionId() {
        return executionId;
    }

    public void setExecutionId(String executionId) {
        this.executionId = executionId;
    }

    public PollType getPollType() {
        return pollType;
    }

    public String getPeriodicity() {
        return periodicity;
    }

    public String getTriggerState() {
        return triggerState;
    }

    public void setTriggerState(String triggerState) {
        this.triggerState = triggerState;
    }

    public enum PollType {
        REPEAT, CRON
    }
}
