/*
 * Takes snapshots of release and global variables for a script run and writes back the changes the
 * script made. Each snapshot erases tokens on the stored variables and swaps in clones from
 * cloneCi. It then encrypts password values that are not yet encrypted and fills null values with
 * the variable's empty value. The initial* methods keep these Variable maps as the baseline, while
 * releaseVariables and globalVariables reduce them to plain key-to-value maps for the script.
 * After the run, the detect* methods pass both maps to a processor from
 * ScriptVariableProcessorFactory, and the resulting VariablesChanges is applied by
 * processReleaseVariablesChanges or processGlobalVariablesChanges.
 */
package com.torrotro.xlrelease.script;

import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.events.XLReleaseOperation;
import com.torrotro.xlrelease.events.XLReleaseOperations;
import com.torrotro.xlrelease.repository.CiCloneHelper;
import com.torrotro.xlrelease.repository.CiHelper;
import com.torrotro.xlrelease.service.CiIdService;
import com.torrotro.xlrelease.service.VariableService;
import com.torrotro.xlrelease.utils.Collectors;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

class ScriptVariables {

    private VariableService variableService;
    private PasswordEncrypter passwordEncrypter;
    private CiIdService ciIdService;
    private XLReleaseEventBus eventBus;


    ScriptVariables(VariableService variableService, PasswordEncrypter passwordEncrypter, CiIdService ciIdService,
                    XLReleaseEventBus eventBus) {
        this.variableService = variableService;
        this.passwordEncrypter = passwordEncrypter;
        this.ciIdService = ciIdService;
        this.eventBus = eventBus;
    }

    /**
     * Builds the before-state that detectReleaseVariablesChanges later reads back through
     * ScriptTaskResults.getInitialReleaseVariables.
     */
    Map<String, Variable> initialReleaseVariables(Release release) {
        return encryptAndNormalize(cloneReleaseVariables(release));
    }

    Map<String, Variable> initialGlobalVariables() {
        return encryptAndNormalize(cloneGlobalVariables());
    }

    /**
     * Builds its own snapshot, separate from the baseline, because cloneReleaseVariables runs
     * again. A password variable reaches the script as its encrypted string, and a variable with a
     * null value reaches it as its empty value.
     */
    Map<String, Object> releaseVariables(Release release) {
        return toVariableValues(cloneReleaseVariables(release));
    }

    Map<String, Object> globalVariables() {
        return toVariableValues(cloneGlobalVariables());
    }

    /**
     * The processor compares the script's final values with the prepared baseline and returns what
     * was created, updated and deleted.
     */
    VariablesChanges detectReleaseVariablesChanges(Task task, DefaultScriptService.ScriptTaskResults scriptTaskResults) {
        Map<String, Object> releaseVariables = scriptTaskResults.getReleaseVariables();
        Map<String, Variable> previousReleaseVariables = scriptTaskResults.getInitialReleaseVariables();
        return ScriptVariableProcessorFactory.releaseVariableProcessor(ciIdService, task.getRelease())
            .processVariablesAndUpdateInContainer(releaseVariables, previousReleaseVariables);
    }

    VariablesChanges detectGlobalVariablesChanges(Task task, DefaultScriptService.ScriptTaskResults scriptTaskResults) {
        Map<String, Object> globalVariables = scriptTaskResults.getGlobalVariables();
        Map<String, Variable> previousGlobalVariables = scriptTaskResults.getInitialGlobalVariables();
        // Unlike the release path, this processor is built from the task and a fresh read of the
        // global variables at detection time.
        return ScriptVariableProcessorFactory.globalVariablesProcessor(ciIdService, task, variableService.findGlobalVariablesOrEmpty())
            .processVariablesAndUpdateInContainer(globalVariables, previousGlobalVariables);
    }

    void processReleaseVariablesChanges(Release release, VariablesChanges releaseVariablesChanges) {
        // Works on a copy of the release's list so the list is rebuilt in one pass and saved with
        // a single updateReleaseVariables call. Removal and indexOf match variables through
        // Variable.equals.
        List<Variable> updatedList = new ArrayList<>(release.getVariables());
        updatedList.removeAll(releaseVariablesChanges.deletedVariables);
        releaseVariablesChanges.updatedVariables.forEach(updated -> {
            // An updated variable with no match in the list (i = -1) is dropped rather than added.
            int i = updatedList.indexOf(updated);
            if (i >= 0) updatedList.set(i, updated);
        });
        // Created variables go after the kept ones: for an existing list [a, b, c] with b deleted
        // and d created, the saved order is [a, c, d].
        updatedList.addAll(releaseVariablesChanges.createdVariables);
        variableService.updateReleaseVariables(release, updatedList);
    }

    void processGlobalVariablesChanges(VariablesChanges globalVariablesChanges) {
        // Each change is stored by its own service call: deletions first, then creations, then
        // updates. The collected operations are published on the event bus only after all of these
        // have run.
        globalVariablesChanges.deletedVariables.forEach(v -> variableService.deleteGlobalVariable(v.getId()));
        globalVariablesChanges.createdVariables.forEach(variableService::addGlobalVariable);
        globalVariablesChanges.updatedVariables.forEach(variableService::updateGlobalVariable);
        XLReleaseOperations.publishEvents(globalVariablesChanges.operations, eventBus);
    }

    private Map<String, Variable> cloneGlobalVariables() {
        Map<String, Variable> previousGlobalVariables = variableService.findGlobalVariablesOrEmpty().getVariablesByKeys();
        cloneVariableValue(previousGlobalVariables);
        return previousGlobalVariables;
    }

    private Map<String, Variable> cloneReleaseVariables(Release release) {
        Map<String, Variable> previousReleaseVariables = release.getVariablesByKeys();
        cloneVariableValue(previousReleaseVariables);
        return previousReleaseVariables;
    }

    /**
     * Tokens are erased on the stored variable before it is cloned, and the entry is then replaced
     * with the clone, so everything that follows acts on the objects cloneCi returns.
     */
    private void cloneVariableValue(Map<String, Variable> variablesMap) {
        variablesMap.entrySet().forEach(entry -> {
            CiHelper.eraseTokens(entry.getValue());
            entry.setValue(CiCloneHelper.cloneCi(entry.getValue()));
        });
    }

    /**
     * Encryption runs before normalization, so a password whose value is null is skipped by
     * encryptPassword as empty and then gets its empty value unencrypted.
     */
    private Map<String, Variable> encryptAndNormalize(Map<String, Variable> variables) {
        return variables.entrySet().stream()
            .map(this::encryptPasswords)
            .map(this::normalizeEmptyValues)
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    private Map<String, Object> toVariableValues(Map<String, Variable> variables) {
        // The result keeps only each variable's value under its key, after the same encryption and
        // normalization as the baseline.
        return encryptAndNormalize(variables).entrySet().stream()
            .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().getValue()));
    }

    private Map.Entry<String, Variable> encryptPasswords(Map.Entry<String, Variable> entry) {
        entry.setValue(encryptPassword(entry.getValue()));
        return entry;
    }

    private Map.Entry<String, Variable> normalizeEmptyValues(Map.Entry<String, Variable> entry) {
        Variable v = entry.getValue();
        // A null value is replaced by getEmptyValue(); a non-null value is written back unchanged.
        v.setUntypedValue(Optional.ofNullable(v.getValue()).orElse(v.getEmptyValue()));
        return entry;
    }


    private Variable encryptPassword(Variable variable) {
        // The isEncrypted check keeps an already encrypted value from being encrypted a second
        // time when the same variable passes through again.
        if (variable.isPassword() && !variable.isValueEmpty() && !passwordEncrypter.isEncrypted(variable.getValueAsString())) {
            variable.setUntypedValue(passwordEncrypter.encrypt(variable.getValueAsString()));
        }
        return variable;
    }

    /**
     * Filled by the processor during change detection. The process methods read the lists
     * directly, and the operations reach the event bus only in processGlobalVariablesChanges.
     */
    public static class VariablesChanges {
        List<Variable> createdVariables = new ArrayList<>();
        List<Variable> updatedVariables = new ArrayList<>();
        List<Variable> deletedVariables = new ArrayList<>();
        List<XLReleaseOperation> operations = new ArrayList<>();
    }

}
