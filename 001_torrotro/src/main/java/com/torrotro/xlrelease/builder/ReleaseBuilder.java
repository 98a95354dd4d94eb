/*
 * Builds a domain Release step by step through chained setters. Only the variables are copied when
 * stored; the tags list and everything else are set as given. build returns the same instance, so
 * any later builder call also changes the release that was already returned.
 */
package com.torrotro.xlrelease.builder;

import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.repository.CiCloneHelper;

import java.util.List;

public class ReleaseBuilder {

    private final Release release = new Release();

    private ReleaseBuilder() {
    }

    public static ReleaseBuilder newRelease() {
        return new ReleaseBuilder();
    }

    public ReleaseBuilder withId(String id) {
        release.setId(id);
        return this;
    }

    public ReleaseBuilder withTitle(String title) {
        release.setTitle(title);
        return this;
    }

    public ReleaseBuilder withOwner(String owner) {
        release.setOwner(owner);
        return this;
    }

    /**
     * The list is stored as given, so later changes to the caller's list reach the release.
     */
    public ReleaseBuilder withTags(List<String> tags) {
        release.setTags(tags);
        return this;
    }

    /** The release holds copies of the given variables in a list of its own. */
    public ReleaseBuilder withVariables(List<Variable> variables) {
        // Because CiCloneHelper clones the variables, the same variable objects can be passed to
        // several builders without the releases sharing them.
        release.setVariables(CiCloneHelper.cloneCis(variables));
        return this;
    }

    public ReleaseBuilder withOriginTemplateId(String originTemplateId) {
        release.setOriginTemplateId(originTemplateId);
        return this;
    }

    public ReleaseBuilder withScriptUsername(String scriptUsername) {
        release.setScriptUsername(scriptUsername);
        return this;
    }

    /**
     * The value is set as given; the builder does nothing else to it.
     */
    public ReleaseBuilder withScriptUserPassword(String scriptUserPassword) {
        release.setScriptUserPassword(scriptUserPassword);
        return this;
    }

    public Release build() {
        return release;
    }
}
