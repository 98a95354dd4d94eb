/*
 * Converts create-release tasks to and from the full view, building on the base conversion. The
 * risk profile travels as a configuration id. Outward, a non-blank id is exposed. Inward, a
 * non-blank id is read from the repository and checked against the type the task's riskProfile
 * property references before being set. Both directions skip the risk profile when the task type
 * lacks that property.
 */
package com.torrotro.xlrelease.domain.tasks.createrelease;

import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.builder.TaskBuilder;
import com.torrotro.xlrelease.domain.BaseConfiguration;
import com.torrotro.xlrelease.domain.CreateReleaseTask;
import com.torrotro.xlrelease.repository.ConfigurationRepository;
import com.torrotro.xlrelease.views.TaskFullView;
import com.torrotro.xlrelease.views.converters.BaseTaskViewConverter;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class CreateReleaseTaskViewConverter extends BaseTaskViewConverter<CreateReleaseTask> {

    private final ConfigurationRepository configurationRepository;

    @Autowired
    public CreateReleaseTaskViewConverter(ConfigurationRepository configurationRepository) {
        this.configurationRepository = configurationRepository;
    }

    @Override
    public TaskFullView toFullView(CreateReleaseTask task, List<Type> allowedTaskTypesForAuthenticatedUser) {
        TaskFullView v = super.toFullView(task, allowedTaskTypesForAuthenticatedUser);
        v.setNewReleaseTitle(task.getNewReleaseTitle());
        v.setTemplateId(task.getTemplateId());
        v.setVariables(task.getTemplateVariables());
        v.setCreatedReleaseId(task.getCreatedReleaseId());
        v.setStartRelease(task.getStartRelease());
        v.setReleaseTags(task.getReleaseTags());

        if (task.hasProperty("riskProfile")) {
            setRiskProfileFromTask(task, v);
        }

        return v;
    }

    private void setRiskProfileFromTask(CreateReleaseTask task, TaskFullView view) {
        BaseConfiguration configuration = task.getProperty("riskProfile");
        // A null configuration or a blank id leaves the view's risk profile id unset.
        if(null != configuration && StringUtils.hasText(configuration.getId())) {
            view.setRiskProfileId(configuration.getId());
        }
    }

    @Override
    protected CreateReleaseTask fromView(TaskFullView view) {
        CreateReleaseTask task = TaskBuilder.newCreateReleaseTask().withNewReleaseTitle(view.getNewReleaseTitle())
                .withTemplateId(view.getTemplateId())
                .withVariables(view.getVariables())
                .withCreatedReleaseId(view.getCreatedReleaseId())
                .withStartRelease(view.getStartRelease())
                .withReleaseTags(view.getReleaseTags())
                .build();
        // The task is freshly built, so whether riskProfile exists depends only on its type.
        if (task.hasProperty("riskProfile")) {
            setRiskProfileFromView(view, task);
        }
        return task;
    }

    private void setRiskProfileFromView(TaskFullView view, CreateReleaseTask task) {
        String configurationId = view.getRiskProfileId();
        // A blank or null id leaves the task's risk profile as the builder produced it.
        if (StringUtils.hasText(configurationId)) {
            BaseConfiguration configuration = configurationRepository.read(configurationId);
            PropertyDescriptor riskProfilePD = task.getType().getDescriptor().getPropertyDescriptor("riskProfile");
            // Rejects a configuration whose type is not assignable to the property's referenced
            // type, naming both in the message.
            Checks.checkArgument(configuration.getType().getDescriptor().isAssignableTo(riskProfilePD.getReferencedType()), "Can't assign property of type " + configuration.getType().getName() + " to property " + riskProfilePD.getName());
            task.setProperty("riskProfile", configuration);
        }
    }

    @Override
    protected Class<CreateReleaseTask> getTaskClass() {
        return CreateReleaseTask.class;
    }

}
