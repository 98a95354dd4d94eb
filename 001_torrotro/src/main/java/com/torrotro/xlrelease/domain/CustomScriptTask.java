/*
 * Wraps a plugin's PythonScript and keeps the two linked both ways: the getter and setter point
 * the script back at this task, so the script reads its path from here. getScriptPath chooses
 * between a pending next script and the type's own script location, and resetSchedule clears the
 * pending script together with its interval. Before each run, inputs mapped to release variables
 * are overwritten with those variables' values, then the inherited run continues.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.xlrelease.domain.variables.Variable;

import java.util.Map;

/**
 * Runs the script of a plugin's task type, held as its Python script with the type's input and
 * output properties. A script may leave a next script to run after an interval (polling).
 */
@Metadata(description = "A task that runs the script of a plugin task type")
public class CustomScriptTask extends BaseScriptTask {

    /**
     * Contained by this task; when set, its type rather than this class's is reported as the task
     * type.
     */
    @Property(required = false, asContainment = true)
    private PythonScript pythonScript;

    @Property(required = false, hidden = true)
    private String statusLine;

    @Property(required = false, hidden = true)
    private String nextScriptPath;

    @Property(required = false, hidden = true, description = "Seconds before the next script runs")
    private Integer interval;

    public PythonScript getPythonScript() {
        // Re-links on every read so that the back-reference is present even when the field was
        // filled without going through setPythonScript.
        if (pythonScript != null) {
            pythonScript.setCustomScriptTask(this);
        }
        return pythonScript;
    }

    public void setPythonScript(PythonScript pythonScript) {
        this.pythonScript = pythonScript;
        if (pythonScript != null) {
            pythonScript.setCustomScriptTask(this);
        }
    }

    /** The plugin type of its script: task types given to users are those. */
    @Override
    public Type getTaskType() {
        return pythonScript != null ? pythonScript.getType() : super.getTaskType();
    }

    /** The script to run now: the next script that the last run left, else the type's script. */
    public String getScriptPath() {
        // Precondition: pythonScript must be set unless a next script is pending, otherwise this
        // call dereferences null.
        return nextScriptPath != null ? nextScriptPath : ScriptResources.location(pythonScript.getScriptLocation(), pythonScript.getType());
    }

    public boolean hasNextScriptToExecute() {
        return nextScriptPath != null;
    }

    public void resetSchedule() {
        nextScriptPath = null;
        interval = null;
    }

    /** Before the script runs, each input mapped to a variable takes the variable's value. */
    @Override
    void run(Changes changes) {
        Release release = getRelease();
        if (pythonScript != null && release != null) {
            Map<String, Variable> byKey = release.getVariablesByKeys();
            for (PropertyDescriptor pd : pythonScript.getInputProperties()) {
                // Mappings are keyed by "pythonScript." plus the property name; an input with no
                // mapping keeps its current value.
                String key = variableMapping.get("pythonScript." + pd.getName());
                // The mapped key goes through Variable.withoutSyntax before the lookup; a mapping
                // to a variable the release lacks also leaves the input unchanged.
                Variable variable = key == null ? null : byKey.get(Variable.withoutSyntax(key));
                if (variable != null) {
                    pd.set(pythonScript, variable.getValue());
                }
            }
        }
        // Runs after the inputs are filled, so whatever the inherited run sets off sees the
        // variable values.
        super.run(changes);
    }

    public String getStatusLine() {
        return statusLine;
    }

    public void setStatusLine(String statusLine) {
        this.statusLine = statusLine;
    }

    public String getNextScriptPath() {
        return nextScriptPath;
    }

    public void setNextScriptPath(String nextScriptPath) {
        this.nextScriptPath = nextScriptPath;
    }

    public Integer getInterval() {
        return interval;
    }

    public void setInterval(Integer interval) {
        this.interval = interval;
    }
}
