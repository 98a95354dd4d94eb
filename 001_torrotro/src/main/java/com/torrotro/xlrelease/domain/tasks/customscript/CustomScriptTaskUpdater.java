/*
 * Merges an edited custom script task into the stored one. After the default task update, it
 * copies each input, transitional and output property of the edited script onto the stored task's
 * script, then records that script as a change. The loops are driven by the stored script's
 * property descriptors, so only properties it declares are copied, and a property missing from the
 * edit is set to null.
 */
package com.torrotro.xlrelease.domain.tasks.customscript;

import com.google.common.base.Preconditions;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.xlrelease.domain.Changes;
import com.torrotro.xlrelease.domain.Configuration;
import com.torrotro.xlrelease.domain.CustomScriptTask;
import com.torrotro.xlrelease.domain.PythonScript;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.tasks.task.DefaultTaskUpdater;
import com.torrotro.xlrelease.variable.VariableHelper;

import org.springframework.stereotype.Component;

@Component
public class CustomScriptTaskUpdater extends DefaultTaskUpdater {
    @Override
    public Class<? extends Task> getTaskClass() {
        return CustomScriptTask.class;
    }

    @Override
    public Changes update(Task original, Task updated) {
        Changes changes = super.update(original, updated);
        PythonScript updatedPythonScript = ((CustomScriptTask) updated).getPythonScript();
        CustomScriptTask originalCustomScriptTask = (CustomScriptTask) original;
        PythonScript pythonScript = originalCustomScriptTask.getPythonScript();

        // A CI-kind input with a non-null value must be assignable to the referenced type.
        // Otherwise Preconditions throws IllegalArgumentException mid-loop, after earlier
        // properties have already been copied.
        for(PropertyDescriptor propertyDescriptor : pythonScript.getInputProperties()) {
            String name = propertyDescriptor.getName();
            if(propertyDescriptor.getKind() == PropertyKind.CI) {
                Configuration configuration = updatedPythonScript.getProperty(name);
                if (configuration != null) {
                    Preconditions.checkArgument(configuration.getType().getDescriptor().isAssignableTo(propertyDescriptor.getReferencedType()),
                            "Type of CI must be " + propertyDescriptor.getReferencedType().getName() + " got " +
                                    configuration.getType().getName());
                }
                // A null configuration is still written, which clears the reference on the stored
                // script.
                pythonScript.setProperty(propertyDescriptor.getName(), configuration);
            } else {
                pythonScript.setProperty(propertyDescriptor.getName(), updatedPythonScript.getProperty(name));
            }
        }

        for(PropertyDescriptor propertyDescriptor : pythonScript.getTransitionalAndOutputProperties()) {
            String name = propertyDescriptor.getName();
            Object value = updatedPythonScript.getProperty(name);

            // Format string output properties as variables where needed
            if (propertyDescriptor.getKind() == PropertyKind.STRING && "output".equals(propertyDescriptor.getCategory())) {
                // Only string properties in the output category are formatted as variables;
                // transitional and non-string values are copied as they are.
                value = VariableHelper.formatVariableIfNeeded((String) value);
            }

            pythonScript.setProperty(propertyDescriptor.getName(), value);
        }
        // The stored task's script, now holding the merged values, is what gets recorded as
        // changed.
        changes.update(pythonScript);
        return changes;
    }
}
