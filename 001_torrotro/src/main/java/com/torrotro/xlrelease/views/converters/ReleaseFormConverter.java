package com.torrotro.xlrelease.views.converters;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.views.ReleaseForm;

import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class ReleaseFormConverter {

    /** A release that is not stored, holding what the form gives; variable keys lose their "${}". */
    public Release toRelease(ReleaseForm form) {
        Release release = Type.valueOf(Release.class).getDescriptor().newInstance(null);
        release.setTitle(form.getTitle());
        release.setDescription(form.getDescription());
        release.setOwner(form.getOwner() != null ? form.getOwner().getUsername() : null);
        release.setScheduledStartDate(form.getScheduledStartDate());
        release.setDueDate(form.getDueDate());
        release.setPlannedDuration(form.getPlannedDuration());
        release.setTags(form.getTags());
        release.setVariables(form.getVariables().stream().map(view -> {
            Variable variable = view.toReleaseVariable();
            variable.setKey(Variable.withoutSyntax(variable.getKey()));
            return variable;
        }).collect(Collectors.toList()));
        release.setFlagStatus(form.getFlagStatus());
        release.setFlagComment(form.getFlagComment());
        release.setAutoStart(form.isAutoStart());
        release.setAbortOnFailure(form.isAbortOnFailure());
        release.setAllowConcurrentReleasesFromTrigger(form.isAllowConcurrentReleasesFromTrigger());
        release.setCalendarPublished(form.isCalendarPublished());
        release.setScriptUsername(form.getScriptUsername() != null ? form.getScriptUsername().getUsername() : null);
        release.setScriptUserPassword(form.getScriptUserPassword());
        return release;
    }
}
