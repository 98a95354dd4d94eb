/*
 * Describes a plugin task's script and sorts its type's property descriptors by category, so the
 * owning task can fill inputs and read outputs. The category lists are computed afresh from the
 * type descriptor on each call. getScript reads the script text through ScriptResources: when an
 * owning CustomScriptTask is linked it takes the path from that task, so a pending next script is
 * used, and otherwise it builds the path from scriptLocation and the type.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The script of a plugin task type with its properties, held by a custom script task. Plugin
 * types (synthetic.xml) extend this type: properties in category "input" go into the script,
 * those in "output" come out of it, and those in "transitional" are kept from one run of a polling
 * script to the next. The script is "{prefix}/{Name}.py" on the classpath unless scriptLocation
 * names another.
 */
@Metadata(virtual = true)
public class PythonScript extends BaseConfigurationItem {

    static final String INPUT = "input";
    static final String OUTPUT = "output";
    static final String TRANSITIONAL = "transitional";

    @Property(required = false, hidden = true)
    private String scriptLocation;

    @Property(required = false, hidden = true)
    private String iconLocation;

    @Property(required = false, hidden = true)
    private String taskColor;

    @Property(required = false, hidden = true)
    private String outputVarHelpText;

    @Property(required = false, hidden = true)
    private String configurationUri;

    /**
     * Defaults to 10000 both in the field and in the metadata; only a getter is offered.
     */
    @Property(required = false, hidden = true, defaultValue = "10000")
    private int maxOutputPropertySize = 10000;

    private CustomScriptTask customScriptTask;

    public List<PropertyDescriptor> getInputProperties() {
        return propertiesIn(getType(), INPUT);
    }

    public List<PropertyDescriptor> getOutputProperties() {
        return propertiesIn(getType(), OUTPUT);
    }

    public List<PropertyDescriptor> getTransitionalProperties() {
        return propertiesIn(getType(), TRANSITIONAL);
    }

    public List<PropertyDescriptor> getTransitionalAndOutputProperties() {
        // Transitional properties come first, then outputs, each group in descriptor order.
        List<PropertyDescriptor> properties = getTransitionalProperties();
        properties.addAll(getOutputProperties());
        return properties;
    }

    static List<PropertyDescriptor> propertiesIn(Type type, String category) {
        // Compares the category exactly and case-sensitively, so "Input" does not match INPUT, and
        // a property with no category is never included.
        return type.getDescriptor().getPropertyDescriptors().stream().filter(pd -> category.equals(pd.getCategory())).collect(Collectors.toList());
    }

    /** The text of the script that the task runs now. */
    public String getScript() throws IOException {
        // Without an owner the next-script path is never consulted; an IOException from the read
        // reaches the caller.
        return ScriptResources.read(customScriptTask != null ? customScriptTask.getScriptPath() : ScriptResources.location(scriptLocation, getType()));
    }

    public String getScriptLocation() {
        return scriptLocation;
    }

    public String getIconLocation() {
        return iconLocation;
    }

    public String getTaskColor() {
        return taskColor;
    }

    public String getOutputVarHelpText() {
        return outputVarHelpText;
    }

    public String getConfigurationUri() {
        return configurationUri;
    }

    public void setConfigurationUri(String configurationUri) {
        this.configurationUri = configurationUri;
    }

    public int getMaxOutputPropertySize() {
        return maxOutputPropertySize;
    }

    public CustomScriptTask getCustomScriptTask() {
        return customScriptTask;
    }

    public void setCustomScriptTask(CustomScriptTask customScriptTask) {
        this.customScriptTask = customScriptTask;
    }
}
