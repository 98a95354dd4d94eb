/*
 * Prepares an imported template's JSON before it is turned into domain objects, changing the JSON
 * object in place. upgrade first replaces each custom script task whose script type is not
 * registered with a flagged manual task. It then rejects packages from a newer data model than the
 * repository's. Finally it applies, in ascending version order, each import upgrade newer than the
 * package's version. Warnings from the task replacement and from each upgrade are gathered into
 * one list for the caller.
 */
package com.torrotro.xlrelease.export;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.server.api.upgrade.Version;
import com.torrotro.xlplatform.upgrade.RepositoryVersionService;
import com.torrotro.xlrelease.domain.CustomScriptTask;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.status.FlagStatus;
import com.torrotro.xlrelease.upgrade.Components;
import com.torrotro.xlrelease.upgrade.ImportUpgrade;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TemplateImportUpgrader {
    private TemplateImportUpgradesProvider templateImportUpgradesProvider;
    private RepositoryVersionService repositoryVersionService;
    /**
     * Properties that are kept on a task when an unknown task is replaced by a manual task
     * during the import upgrade of a package.
     */
    private Set<String> defaultProperties = Collections.unmodifiableSet(
            Sets.newHashSet("id", "type"));


    @Autowired
    public TemplateImportUpgrader(TemplateImportUpgradesProvider templateImportUpgradesProvider, RepositoryVersionService repositoryVersionService) {
        this.templateImportUpgradesProvider = templateImportUpgradesProvider;
        this.repositoryVersionService = repositoryVersionService;
    }

    public List<String> upgrade(JSONObject release, String packageVersionId) {
        try {
            List<String> warnings = Lists.newArrayList();

            // Runs before the version check, so the JSON is already altered if that check then
            // fails.
            resetUnknownTasks(release, warnings);

            Version currentVersion = repositoryVersionService.readVersionOfComponent(Components.XL_RELEASE_COMPONENT);
            Version packageVersion = this.getVersion(packageVersionId);

            // An older or equal package data model is accepted; a newer one raises
            // IllegalArgumentException with both versions in the message.
            Preconditions.checkArgument(packageVersion.compareTo(currentVersion) <= 0, String.format("The package was exported from a later data model version '%s' and cannot be imported on '%s'", packageVersionId, currentVersion.getVersion()));

            // Sorted as a copy, so the provider's own collection keeps its order.
            List<ImportUpgrade> upgrades = Lists.newArrayList(templateImportUpgradesProvider.getUpgrades());
            this.sortUpgrades(upgrades);

            // perform upgrades on the json file
            for (ImportUpgrade upgrade : upgrades) {
                // Strictly greater, so an upgrade at exactly the package's version is skipped: for
                // a package at 7.5.0 with upgrades at 7.5.0 and 8.0.0, only 8.0.0 runs.
                if (upgrade.getUpgradeVersion().compareTo(packageVersion) > 0) {
                    List<String> upgradeWarnings = upgrade.performUpgrade(release);
                    warnings.addAll(upgradeWarnings);
                }
            }
            return warnings;
        } catch (JSONException e) {
            // JSON errors, including a required key missing for getString, surface unchecked.
            throw Throwables.propagate(e);
        }
    }

    private Version getVersion(String packageVersionId) {
        return Version.valueOf(Components.XL_RELEASE_COMPONENT, packageVersionId);
    }

    private void resetUnknownTasks(JSONObject release, List<String> warnings) throws JSONException {
        // Every task is examined, but only custom script tasks whose pythonScript type cannot be
        // resolved are changed.
        List<JSONObject> tasksFromRelease = TemplateJsonHelper.getTasksFromRelease(release);
        for (JSONObject task : tasksFromRelease) {
            if (isCustomScriptTask(task)) {
                JSONObject pythonScript = task.getJSONObject("pythonScript");
                if (typeNotFound(pythonScript)) {
                    resetToManualTask(task);
                    JSONObject phase = TemplateJsonHelper.getPhase(task, release);
                    String warningMessage = String.format(
                            "Task '%s' in Phase '%s' has been replaced by a manual task. The task of type '%s' could not be found because of a missing plugin.",
                            task.getString("title"), phase.get("title"), pythonScript.getString("type"));
                    // The same message serves as the task's flag comment and as an import warning.
                    flagTask(task, warningMessage);
                    warnings.add(warningMessage);
                }
            }
        }
    }

    private boolean isCustomScriptTask(JSONObject task) throws JSONException {
        // Compared by the string form of the type, as stored in the JSON; a task without a type
        // key throws JSONException.
        return task.getString("type").equals(Type.valueOf(CustomScriptTask.class).toString());
    }

    private boolean typeNotFound(JSONObject pythonScript) throws JSONException {
        // True when the type named in pythonScript has no registered type.
        return !Type.valueOf(pythonScript.getString("type")).exists();
    }

    private void resetToManualTask(JSONObject task) throws JSONException {
        Type manualTaskType = Type.valueOf(Task.class);

        // Replace the type by Task of the unknown task
        task.put("type", manualTaskType.toString());

        // Set of properties on manualTask type
        Set<String> propertiesOnManualTask = Sets.newHashSet();
        // The keys allowed on the manual task come from the Task type's property descriptors.
        for (PropertyDescriptor propertyDescriptor : manualTaskType.getDescriptor().getPropertyDescriptors()) {
            propertiesOnManualTask.add(propertyDescriptor.getName());
        }

        // Find all set properties on the old unknown task
        Set<String> propertiesOnUnknownTask = Sets.newHashSet();
        // Keys are collected into a separate set first, so removal below never happens while
        // iterating the object's own keys; the new type key is among them and survives through
        // defaultProperties.
        for (Iterator<String> it = task.keys(); it.hasNext(); ) {
            propertiesOnUnknownTask.add(it.next());
        }

        // remove properties from the task that are neither known on the manual task type nor default properties
        for (String property : propertiesOnUnknownTask) {
            if (!propertiesOnManualTask.contains(property) && !defaultProperties.contains(property)) {
                task.remove(property);
            }
        }
    }

    private void flagTask(JSONObject task, String warningMessage) throws JSONException {
        // Marks the task as needing attention, so the replacement is visible on the task itself
        // and not only in the returned warnings.
        task.put("flagStatus", FlagStatus.ATTENTION_NEEDED);
        task.put("flagComment", warningMessage);
    }

    private void sortUpgrades(List<ImportUpgrade> upgrades) {
        // Ascending by upgrade version, so older upgrades run before newer ones; ties keep the
        // provider's order because Collections.sort is stable.
        Collections.sort(upgrades, (o1, o2) -> ComparisonChain.start().compare(o1.getUpgradeVersion(), o2.getUpgradeVersion()).result());
    }
}
