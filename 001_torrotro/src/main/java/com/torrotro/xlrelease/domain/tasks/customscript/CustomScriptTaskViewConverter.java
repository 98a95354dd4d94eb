/*
 * Converts custom script tasks to and from full views. toFullView builds on the base view and adds
 * every input and output property of the script, rendered together with its variable mapping under
 * the key "pythonScript.<name>", plus display metadata taken from the script type. A task without
 * a script gets a view with only id and type. fromView builds a new task of the view's script
 * definition type and fills its script properties. When a value comes from a variable, the task's
 * variable mapping is updated at the same time, which is why fillVariableMappings does nothing.
 */
package com.torrotro.xlrelease.domain.tasks.customscript;

import com.torrotro.deployit.booter.local.utils.Strings;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.builder.CustomScriptTaskBuilder;
import com.torrotro.xlrelease.builder.TaskBuilder;
import com.torrotro.xlrelease.domain.CustomScriptTask;
import com.torrotro.xlrelease.domain.PythonScript;
import com.torrotro.xlrelease.domain.TaskDefinition;
import com.torrotro.xlrelease.repository.ConfigurationRepository;
import com.torrotro.xlrelease.variable.VariableViewHelper;
import com.torrotro.xlrelease.views.TaskFullView;
import com.torrotro.xlrelease.views.converters.BaseTaskViewConverter;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import scala.Tuple2;

@Component
public class CustomScriptTaskViewConverter extends BaseTaskViewConverter<CustomScriptTask> {

    /**
     * Passed to VariableViewHelper.fromView when view values are turned back into property values.
     */
    private final ConfigurationRepository configurationRepository;

    @Autowired
    public CustomScriptTaskViewConverter(ConfigurationRepository repository) {
        this.configurationRepository = repository;
    }

    @Override
    protected Class<CustomScriptTask> getTaskClass() {
        return CustomScriptTask.class;
    }

    @Override
    public TaskFullView toFullView(CustomScriptTask task, List<Type> allowedTaskTypesForAuthenticatedUser) {
        TaskFullView customTaskView;
        if (task.getPythonScript() != null) {
            customTaskView = super.toFullView(task, allowedTaskTypesForAuthenticatedUser);
            PythonScript pythonScript = task.getPythonScript();

            customTaskView.setScriptDefinitionType(pythonScript.getType().toString());
            Map<String, String> variableMapping = task.getVariableMapping();

            // Inputs pass useViewForStrings false and outputs pass true, so the helper renders
            // string values differently for the two groups.
            pythonScript.getInputProperties().forEach(pd -> customTaskView.getInputProperties().put(pd.getName(), getViewValue(pd, pythonScript, variableMapping, false)));
            pythonScript.getOutputProperties().forEach(pd -> customTaskView.getOutputProperties().put(pd.getName(), getViewValue(pd, pythonScript, variableMapping, true)));
            customTaskView.setTypeDisplayGroup(TaskDefinition.getDisplayGroup(pythonScript.getType()));
            customTaskView.setTypeDisplayName(TaskDefinition.getDisplayName(pythonScript.getType()));
            customTaskView.setOutputVarHelpText(pythonScript.getOutputVarHelpText());
            customTaskView.setColor(pythonScript.getTaskColor());
            customTaskView.setCustomIconLocation(pythonScript.getIconLocation());
            customTaskView.setConfigurationUri(pythonScript.getConfigurationUri());
            customTaskView.setStatusLine(task.getStatusLine());
        } else {
            // No python script: only id and type are shown
            customTaskView = new TaskFullView();
            customTaskView.setId(task.getId());
            customTaskView.setType(task.getType().toString());
        }
        return customTaskView;
    }

    @Override
    protected CustomScriptTask fromView(TaskFullView view) {
        // Only the id, status line, script type and script properties are read from the view here;
        // other view fields are not read in this method.
        CustomScriptTask customScriptTask = TaskBuilder.newCustomScript(view.getScriptDefinitionType()).withId(view.getId()).withStatusLine(view.getStatusLine()).build();
        // filling the inner python script
        PythonScript pythonScript = customScriptTask.getPythonScript();
        // Inputs are filled first, then outputs. Any declared property missing from the view's map
        // is set to null.
        fillProperties(view.getInputProperties(), pythonScript.getInputProperties(), pythonScript);
        fillProperties(view.getOutputProperties(), pythonScript.getOutputProperties(), pythonScript);
        pythonScript.setConfigurationUri(view.getConfigurationUri());
        return customScriptTask;
    }

    @Override
    protected void fillVariableMappings(TaskFullView view, CustomScriptTask task) {
        // Variable mappings are set while filling the script properties
    }

    /**
     * Iterates the script's declared descriptors, so view keys that match no descriptor are
     * ignored. For example, if the view value for "url" converts to the pair (variable "myUrl",
     * value), then the property is set to the value and "pythonScript.url" is mapped to "myUrl".
     */
    private void fillProperties(Map<String, Object> viewProperties, Collection<PropertyDescriptor> propertyDescriptors, PythonScript pythonScript) {
        propertyDescriptors.forEach(pd -> {
            String propertyName = pd.getName();
            Object viewValue = viewProperties.get(propertyName);
            if (viewValue == null) {
                // A null view value clears the property but leaves any existing variable mapping
                // for it untouched.
                pythonScript.setProperty(propertyName, null);
            } else {
                Tuple2<String, Object> variableAndValue = VariableViewHelper.fromView(pd, viewValue, configurationRepository);
                String variable = variableAndValue._1();
                Object value = variableAndValue._2();
                pythonScript.setProperty(propertyName, value);
                updateVariableMappingOfProperty(pythonScript, propertyName, variable);
            }
        });
    }

    private void updateVariableMappingOfProperty(PythonScript pythonScript, String propertyName, String variableName) {
        // This prefix must match the key that getViewValue reads, or mappings written here would
        // not show up in the view.
        String fqPropertyName = "pythonScript." + propertyName;
        Map<String, String> variableMapping = pythonScript.getCustomScriptTask().getVariableMapping();
        // An empty or null variable name removes the mapping, so the property keeps only its
        // literal value.
        if (Strings.isNotEmpty(variableName)) {
            variableMapping.put(fqPropertyName, variableName);
        } else {
            variableMapping.remove(fqPropertyName);
        }
    }

    private Object getViewValue(PropertyDescriptor pd, PythonScript pythonScript, Map<String, String> variableMapping, boolean useViewForStrings) {
        return VariableViewHelper.toView(pd, variableMapping.get("pythonScript." + pd.getName()), pythonScript.getProperty(pd.getName()), useViewForStrings);
    }
}
