/*
 * Assembles release views whose amount of detail is set by a depth argument. Base fields, the
 * owner, the script user and requested synthetic properties are always filled. At depth 2 and
 * above the current phase title, current task, flattened current sub-tasks, variables and
 * requested extensions are added. Above depth 2 all phases and attachments are added too.
 * toSearchView applies the same conversion to every release of a search page, and
 * flattenCurrentTask walks nested task groups to list active leaf tasks with path-prefixed titles.
 */
package com.torrotro.xlrelease.views.converters;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xlrelease.api.internal.EffectiveSecurity;
import com.torrotro.xlrelease.api.internal.EffectiveSecurityDecorator;
import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.ReleaseExtension;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.TaskGroup;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.search.ReleaseSearchResult;
import com.torrotro.xlrelease.service.ReleaseTitleResolver;
import com.torrotro.xlrelease.views.AttachmentView;
import com.torrotro.xlrelease.views.Flag;
import com.torrotro.xlrelease.views.ReleaseExtensionView;
import com.torrotro.xlrelease.views.ReleaseFullView;
import com.torrotro.xlrelease.views.ReleaseSearchView;
import com.torrotro.xlrelease.views.TaskFullView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ReleaseViewConverter implements PlanItemConverter {
    private UserViewConverter userViewConverter;
    private TasksViewConverter tasksViewConverter;
    private PhaseViewConverter phaseViewConverter;
    private ReleaseTitleResolver releaseTitleResolver;
    private ReleaseExtensionsViewConverter releaseExtensionsViewConverter;

    @Autowired
    public ReleaseViewConverter(
            UserViewConverter userViewConverter,
            TasksViewConverter tasksViewConverter,
            PhaseViewConverter phaseViewConverter,
            ReleaseTitleResolver releaseTitleResolver,
            ReleaseExtensionsViewConverter releaseExtensionsViewConverter) {
        this.userViewConverter = userViewConverter;
        this.tasksViewConverter = tasksViewConverter;
        this.phaseViewConverter = phaseViewConverter;
        this.releaseTitleResolver = releaseTitleResolver;
        this.releaseExtensionsViewConverter = releaseExtensionsViewConverter;
    }

    /**
     * Full view includes currentPhase and currentTask
     */
    public ReleaseFullView toFullView(Release release, List<Type> allowedTaskTypesForAuthenticatedUser, List<String> properties, List<String> extensions, int depth) {
        // Depth tiers: any depth up to 1, including 0 or negative values, returns after the base
        // fields. Depth 2 returns after extensions, and 3 or more adds phases and attachments. For
        // example, depth 2 yields the current task but no phase list.
        ReleaseFullView view = new ReleaseFullView();

        populatePlanItemView(view, release);

        view.setStatus(release.getStatus());
        view.setReleaseFlag(Flag.toItemFlag(release));
        view.setFlag(Flag.toFlag(release));
        // Effective security is not a release field. It is read from the release's metadata under
        // the decorator's key and cast, so a missing entry gives null.
        view.setSecurity((EffectiveSecurity) release.get$metadata().get(EffectiveSecurityDecorator.EFFECTIVE_SECURITY()));
        view.setArchived(release.isArchived());
        view.setTutorial(release.isTutorial());
        view.setTags(release.getTags());
        view.setCalendarLinkToken(release.getCalendarLinkToken());
        view.setCalendarPublished(release.isCalendarPublished());
        view.setAbortOnFailure(release.isAbortOnFailure());
        view.setAllowConcurrentReleasesFromTrigger(release.isAllowConcurrentReleasesFromTrigger());

        // The owner and script user are only set when present. The view's fields stay unset
        // otherwise, rather than holding a view with a null name.
        if (release.hasOwner()) {
            view.setOwner(userViewConverter.toUserView(release.getOwner()));
        }
        if (release.hasScriptUsername()) {
            view.setScriptUsername(userViewConverter.toUserView(release.getScriptUsername()));
        }
        view.setScriptUserPassword(release.getScriptUserPassword());
        view.setStartedFromTaskId(release.getStartedFromTaskId());
        // The title of the release that started this one is resolved from the starting task's id.
        // The origin template title is resolved from its id.
        view.setStartedFromTaskReleaseTitle(releaseTitleResolver.getReleaseTitleFromChild(release.getStartedFromTaskId()));
        view.setOriginTemplateId(release.getOriginTemplateId());
        view.setOriginTemplateTitle(releaseTitleResolver.getReleaseTitle(release.getOriginTemplateId()));
        view.setAutoStart(release.isAutoStart());

        // Synthetic properties are computed before the depth checks, so they appear at every
        // depth.
        populateSyntheticProperties(release, view, properties);

        // Returning early skips the current phase and task lookups and the phase list.
        if (depth <= 1) {
            return view;
        }

        if (release.hasCurrentPhase()) {
            Phase currentPhase = release.getCurrentPhase();
            view.setCurrentPhase(currentPhase.getTitle());

            // A current task is only looked for inside a current phase. If the phase has no
            // current task, both current-task fields stay unset.
            if (currentPhase.hasCurrentTask()) {
                Task currentTask = currentPhase.getCurrentTask();
                view.setCurrentTask(tasksViewConverter.toFullView(currentTask, allowedTaskTypesForAuthenticatedUser));
                view.setCurrentSimpleTasks(flattenCurrentTask(currentTask, tasksViewConverter, allowedTaskTypesForAuthenticatedUser));
            }
        }
        // Templates get no variables map; only releases expose their string variable values.
        if (!release.isTemplate()) {
            view.setVariables(release.getAllStringVariableValues());
        }
        // Extensions are populated at depth 2 and above, so lower depths leave the view's
        // extensions unset.
        populateExtensions(release, view, extensions);

        if (depth <= 2) {
            return view;
        }

        // Each phase is converted with the same allowed task types, and a null phase list leaves
        // phases unset instead of empty.
        if (release.getPhases() != null) {
            view.setPhases(release.getPhases().stream()
                    .map(phase -> phaseViewConverter.toFullView(phase, allowedTaskTypesForAuthenticatedUser))
                    .collect(Collectors.toList()));
        }

        if (release.getReleaseAttachments() != null) {
            view.setAttachments(release.getReleaseAttachments().stream().map(AttachmentView::new).collect(Collectors.toList()));
        }

        return view;
    }

    public ReleaseSearchView toSearchView(ReleaseSearchResult releaseSearchResult, List<Type> allowedTaskTypesForAuthenticatedUser,
                                          List<String> properties, int depth, List<String> extensions) {
        // The conversion uses toFullView with the same depth and filters for each release.
        // toSearchView takes depth before extensions, while toFullView takes them in the opposite
        // order. The page information is passed through unchanged.
        List<ReleaseFullView> views = releaseSearchResult.getReleases().stream()
                .map((r) -> toFullView(r, allowedTaskTypesForAuthenticatedUser, properties, extensions, depth))
                .collect(Collectors.toList());
        return new ReleaseSearchView(releaseSearchResult.getPage(), views);
    }

    /**
     * A plain current task becomes a one-element list. A task group is expanded into its active
     * leaf tasks, starting with an empty prefix.
     */
    @VisibleForTesting
    List<TaskFullView> flattenCurrentTask(Task currentTask, TasksViewConverter tasksViewConverter, List<Type> allowedTaskTypesForAuthenticatedUser) {
        List<TaskFullView> currentTasks = Lists.newArrayList();
        if (currentTask.isTaskGroup()) {
            collectCurrentSubTasks("", (TaskGroup) currentTask, currentTasks, tasksViewConverter, allowedTaskTypesForAuthenticatedUser);
        } else {
            currentTasks.add(tasksViewConverter.toFullView(currentTask, allowedTaskTypesForAuthenticatedUser));
        }
        return currentTasks;
    }

    private void collectCurrentSubTasks(String parentPrefix, TaskGroup group, List<TaskFullView> target, TasksViewConverter tasksViewConverter, List<Type> allowedTaskTypesForAuthenticatedUser) {
        // Prefixes accumulate through nesting. For example, a group "Deploy" inside group "Stage"
        // gives prefix "Stage / Deploy / ", so a leaf titled "Copy" is shown as "Stage / Deploy /
        // Copy".
        String prefix = group.getTitle() + " / ";
        if (!parentPrefix.isEmpty()) {
            prefix = parentPrefix + prefix;
        }
        for (Task subTask : group.getTasks()) {
            // Nested groups are always recursed into, whatever their own state. Among leaves only
            // active ones are collected, in group order.
            if (subTask.isTaskGroup()) {
                collectCurrentSubTasks(prefix, (TaskGroup) subTask, target, tasksViewConverter, allowedTaskTypesForAuthenticatedUser);
            } else if (subTask.isActive()) {
                TaskFullView view = tasksViewConverter.toFullView(subTask, allowedTaskTypesForAuthenticatedUser);
                // The title is changed on the converted view only, so the task's own title is
                // unchanged.
                view.setTitle(prefix + view.getTitle());
                target.add(view);
            }
        }
    }

    private void populateSyntheticProperties(Release release, ReleaseFullView view, List<String> properties) {
        // Only descriptors whose names appear in properties are included, and requested names the
        // type lacks are ignored. CI values are reduced to the item's id as stored, not converted
        // to view form.
        Map<String, Object> syntheticProperties = new HashMap<>();
        release.getType().getDescriptor().getPropertyDescriptors().stream().filter(pd ->
                properties.contains(pd.getName())).forEach(pd -> {
            if (pd.getKind() == PropertyKind.CI) {
                ConfigurationItem ci = (ConfigurationItem) pd.get(release);
                syntheticProperties.put(pd.getName(), null != ci ? ci.getId() : null);
            } else {
                syntheticProperties.put(pd.getName(), pd.get(release));
            }
        });
        view.setSyntheticProperties(syntheticProperties);
    }

    private void populateExtensions(Release release, ReleaseFullView view, List<String> extensions) {
        // For each requested name, the first extension whose id ends in that name is converted.
        // Names with no match are left out of the map, and a name requested twice maps to the same
        // entry.
        List<ReleaseExtension> releaseExtensions = release.getExtensions();
        Map<String, ReleaseExtensionView> extensionMap = new HashMap<>();
        extensions.forEach(extension -> {
            Optional<ReleaseExtension> match = releaseExtensions.stream().filter((releaseExtension -> Ids.getName(releaseExtension.getId()).equals(extension))).findFirst();
            match.ifPresent(releaseExtension -> {
                extensionMap.put(extension, releaseExtensionsViewConverter.toView(releaseExtension));
            });
        });
        view.setExtensions(extensionMap);
    }
}
