/*
 * Converts release triggers to and from views using the base property copying. Descriptors in the
 * "hidden" and "variables" categories are excluded, because variables are carried separately.
 * Going in, token data is erased from the view's variables before they are stored. Going out, the
 * trigger's template variables are copied into a temporary release with the trigger's stored
 * values applied, so the view lists every template variable with its current value.
 */
package com.torrotro.xlrelease.views.converters;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.builder.ReleaseBuilder;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.ReleaseTrigger;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.repository.CiHelper;
import com.torrotro.xlrelease.repository.ConfigurationRepository;
import com.torrotro.xlrelease.views.ReleaseTriggerView;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ReleaseTriggerViewConverter extends BaseConfigurationItemViewConverter {

    @Autowired
    public ReleaseTriggerViewConverter(ConfigurationRepository configurationRepository) {
        super(configurationRepository);
    }

    /**
     * The order matters because newInstance creates the typed trigger and fillItem sets the
     * generic properties and the id. Variables and tags are assigned afterwards because the
     * descriptor filter excludes them.
     */
    public ReleaseTrigger fromView(ReleaseTriggerView triggerView) {
        ReleaseTrigger trigger = newInstance(triggerView);
        fillItem(trigger, triggerView);
        // eraseTokens mutates each Variable in the view's list in place and returns that same
        // list. A null list would throw.
        trigger.setVariables(eraseTokens(triggerView.getVariables()));
        trigger.setTags(triggerView.getTags());

        return trigger;
    }

    /**
     * fillView writes id, type, title and filtered properties first, then the name, variables and
     * tags are added explicitly.
     */
    public ReleaseTriggerView toView(ReleaseTrigger trigger) {
        ReleaseTriggerView triggerView = new ReleaseTriggerView();
        fillView(triggerView, trigger);

        triggerView.setName(trigger.getName());
        triggerView.setVariables(getUpdatableVariables(trigger));
        triggerView.setTags(trigger.getTags());

        return triggerView;
    }

    @Override
    Stream<PropertyDescriptor> getPropertyDescriptors(Type type) {
        return super.getPropertyDescriptors(type).filter(pd -> !"hidden".equals(pd.getCategory()) && !"variables".equals(pd.getCategory()));
    }

    private List<Variable> eraseTokens(List<Variable> vars) {
        for (Variable v : vars) {
            CiHelper.eraseTokens(v);
        }
        return vars;
    }

    /**
     * The trigger's values are split into plain and password maps by the variables' isPassword
     * flag. They are applied to a temporary release built from the template's id and variable
     * list, and the variables read back from that release carry those values.
     */
    private List<Variable> getUpdatableVariables(ReleaseTrigger releaseTrigger) {
        Map<String, Object> values = releaseTrigger.getTemplateVariableValues(v -> !v.isPassword());
        Map<String, Object> passwordValues = releaseTrigger.getTemplateVariableValues(Variable::isPassword);

        // The template variables' current values are overwritten by setVariableValues on the
        // temporary release.
        List<Variable> variables = releaseTrigger.getTemplate().getVariables();
        Release dummy = ReleaseBuilder.newRelease().withId(releaseTrigger.getTemplate().getId()).withVariables(variables).build();
        dummy.setVariableValues(values);
        dummy.setPasswordVariableValues(passwordValues);

        return dummy.getVariables();
    }

}
