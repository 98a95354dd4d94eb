/*
 * Fills a release's internal metadata on request. The caller passes the names it wants, and each
 * Spring bean implementing Decorator whose name() is among them writes its own entry. Decorators
 * run in the order of the injected list, and each one is applied to every release before the next
 * decorator starts. Names that match no decorator are ignored.
 */
package com.torrotro.xlrelease.api.internal;

import com.torrotro.xlrelease.domain.Release;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Puts what a release's views need besides the release into its internal metadata, each kind by
 * the Decorator bean of that name; a name that no decorator has is left out.
 */
@Service
public class InternalMetadataDecoratorService {
    /**
     * This starts as an empty list so that decorate does nothing when no Decorator bean exists;
     * with required = false the setter is then never called.
     */
    private List<Decorator> decorators = new ArrayList<>();

    /** Puts one kind of metadata, under its name, into releases. */
    public interface Decorator {
        String name();

        void decorate(Release release);
    }

    @Autowired(required = false)
    public void setDecorators(List<Decorator> decorators) {
        this.decorators = decorators;
    }

    public void decorate(Release release, List<String> names) {
        decorate(Collections.singletonList(release), names);
    }

    public void decorate(List<Release> releases, List<String> names) {
        // The filter runs over the decorators, not over the names, so a name repeated in the
        // request still runs its decorator only once per release. An empty names list or an empty
        // releases list writes nothing.
        decorators.stream().filter(decorator -> names.contains(decorator.name()))
                .forEach(decorator -> releases.forEach(decorator::decorate));
    }
}
