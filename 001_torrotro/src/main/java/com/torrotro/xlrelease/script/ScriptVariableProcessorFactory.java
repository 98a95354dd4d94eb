/*
 * Works out what a script did to a set of variables by comparing the values left in its context
 * with the variables it started from, and turns each difference into a created, deleted or updated
 * variable plus a matching operation. The shared diff lives in
 * processVariablesAndUpdateInContainer; the two private subclasses, chosen through the static
 * factories, decide how new variables are built and which release or global operation type records
 * each change. Updated variables are changed in place, so the caller's initial variable objects
 * hold the script's values after the call.
 */
package com.torrotro.xlrelease.script;

import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.variables.GlobalVariables;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.events.GlobalVariableCreateOperation;
import com.torrotro.xlrelease.events.GlobalVariableDeleteOperation;
import com.torrotro.xlrelease.events.GlobalVariableUpdateOperation;
import com.torrotro.xlrelease.events.ReleaseVariableCreateOperation;
import com.torrotro.xlrelease.events.ReleaseVariableDeleteOperation;
import com.torrotro.xlrelease.events.ReleaseVariableUpdateOperation;
import com.torrotro.xlrelease.events.VariableCreateOperation;
import com.torrotro.xlrelease.events.VariableDeleteOperation;
import com.torrotro.xlrelease.events.VariableUpdateOperation;
import com.torrotro.xlrelease.repository.CiCloneHelper;
import com.torrotro.xlrelease.service.CiIdService;
import com.torrotro.xlrelease.utils.Collectors;
import com.torrotro.xlrelease.variable.VariableFactory;
import com.torrotro.xlrelease.variable.VariableHelper;
import com.torrotro.xlrelease.variable.VariablePersistenceHelper;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;

abstract class ScriptVariableProcessorFactory {

    static ScriptVariableProcessorFactory globalVariablesProcessor(CiIdService ciIdService, Task task, GlobalVariables globals) {
        return new GlobalVariablesProcessor(ciIdService, task, globals);
    }
    static ScriptVariableProcessorFactory releaseVariableProcessor(CiIdService ciIdService, Release release) {
        return new ReleaseVariablesProcessor(ciIdService, release);
    }

    ScriptVariables.VariablesChanges processVariablesAndUpdateInContainer(Map<String, Object> contextVariables, Map<String, Variable> initialVariables) {
        ScriptVariables.VariablesChanges changes = new ScriptVariables.VariablesChanges();
        // Null values are replaced by the variable's empty value before comparing, so a variable
        // with no value that the script leaves at its empty value is not reported as updated.
        Map<String, Object> initialVariableValues = initialVariables.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> Optional.ofNullable(e.getValue().getValue()).orElse(e.getValue().getEmptyValue())));
        // Context is the left side and initial values the right. Example: initial {a=1, b=2} and
        // context {a=1, b=3, c=4} give c created, b updated and a unchanged; a context without a
        // would mark a deleted.
        MapDifference<String, Object> difference = Maps.difference(contextVariables, initialVariableValues);

        // creating variables in context
        for (Map.Entry<String, Object> createdVariable : difference.entriesOnlyOnLeft().entrySet()) {
            // The subclass builds the variable and, for globals, already adds it to the container.
            Variable addedVariable = newVariable(createdVariable.getKey(), createdVariable.getValue());
            changes.operations.add(createOperation(addedVariable));
            changes.createdVariables.add(addedVariable);
        }

        // deleting variables in context
        for (Map.Entry<String, Object> deletedVariable : difference.entriesOnlyOnRight().entrySet()) {
            // The variable is looked up by the key with variable syntax removed.
            Variable variable = initialVariables.get(VariableHelper.withoutVariableSyntax(deletedVariable.getKey()));
            changes.operations.add(deleteOperation(variable));
            changes.deletedVariables.add(variable);
        }

        // Updating variables in context
        for (Map.Entry<String, MapDifference.ValueDifference<Object>> updatedVariable : difference.entriesDiffering().entrySet()) {
            Object newValue = updatedVariable.getValue().leftValue();
            Variable variable = initialVariables.get(VariableHelper.withoutVariableSyntax(updatedVariable.getKey()));
            // Cloned before mutation so the update operation carries both the previous and the new
            // state.
            Variable original = CiCloneHelper.cloneCi(variable);
            // Mutates the object held in initialVariables, so the container holding it sees the
            // new value.
            variable.setUntypedValue(newValue);
            changes.operations.add(updateOperation(original, variable));
            changes.updatedVariables.add(variable);
        }
        // Changes are recorded creations first, then deletions, then updates.
        return changes;
    }

    /**
     * Each subclass supplies how new variables are built and which operation type records each
     * change.
     */
    abstract Variable newVariable(String key, Object value);
    abstract VariableUpdateOperation updateOperation(Variable original, Variable updated);
    abstract VariableCreateOperation createOperation(Variable newVariable);
    abstract VariableDeleteOperation deleteOperation(Variable deletedVariable);


    private static class ReleaseVariablesProcessor extends ScriptVariableProcessorFactory {
        private CiIdService ciIdService;
        private Release release;

        ReleaseVariablesProcessor(CiIdService ciIdService, Release release) {
            this.ciIdService = ciIdService;
            this.release = release;
        }

        @Override
        Variable newVariable(String key, Object value) {
            Variable variable = VariableFactory.createVariableByValueType(key, value, false, false);
            // Checked against the release but not added to it here; the variable is only returned
            // to the caller.
            release.checkVariableCanBeAdded(variable);
            // Ids are assigned under the release id for this one variable only.
            VariablePersistenceHelper.fixUpVariableIds(release.getId(), Collections.singletonList(variable), ciIdService);
            return variable;
        }

        @Override
        VariableUpdateOperation updateOperation(Variable original, Variable updated) {
            return new ReleaseVariableUpdateOperation(original, updated);
        }

        @Override
        VariableCreateOperation createOperation(Variable newVariable) {
            return new ReleaseVariableCreateOperation(newVariable);
        }

        @Override
        VariableDeleteOperation deleteOperation(Variable deletedVariable) {
            return new ReleaseVariableDeleteOperation(deletedVariable);
        }
    }

    private static class GlobalVariablesProcessor extends ScriptVariableProcessorFactory {
        private CiIdService ciIdService;
        private String taskId;
        private GlobalVariables globalVariables;

        GlobalVariablesProcessor(CiIdService ciIdService, Task task, GlobalVariables globalVariables) {
            this.ciIdService = ciIdService;
            this.globalVariables = globalVariables;
            // Only the task id is kept; every global operation records it alongside the variable.
            this.taskId = task.getId();
        }

        @Override
        Variable newVariable(String key, Object value) {
            // Unlike release variables, a new global variable is added to the container
            // immediately.
            Variable variable = globalVariables.addVariable(VariableFactory.createVariableByValueType(key, value, false, true));
            // Ids are fixed up for every variable in the container, not only the new one.
            VariablePersistenceHelper.fixUpVariableIds(globalVariables.getId(), globalVariables.getVariables(), ciIdService);
            return variable;
        }

        @Override
        VariableUpdateOperation updateOperation(Variable original, Variable updated) {
            return new GlobalVariableUpdateOperation(original, updated, taskId);
        }

        @Override
        VariableCreateOperation createOperation(Variable newVariable) {
            return new GlobalVariableCreateOperation(newVariable, taskId);
        }

        @Override
        VariableDeleteOperation deleteOperation(Variable deletedVariable) {
            return new GlobalVariableDeleteOperation(deletedVariable, taskId);
        }
    }
}
