/*
 * Builds a link from a source task to a target task. build returns the same Link every time it is
 * called.
 */
package com.torrotro.xlrelease.builder;

import com.torrotro.xlrelease.domain.Link;
import com.torrotro.xlrelease.domain.Task;

public class LinkBuilder {

    private final Link link = new Link();

    private LinkBuilder() {
    }

    public static LinkBuilder newLink() {
        return new LinkBuilder();
    }

    public LinkBuilder withId(String id) {
        link.setId(id);
        return this;
    }

    /**
     * Only the link's own source and target are set; the tasks themselves are not changed here.
     */
    public LinkBuilder withSource(Task source) {
        link.setSource(source);
        return this;
    }

    public LinkBuilder withTarget(Task target) {
        link.setTarget(target);
        return this;
    }

    public Link build() {
        return link;
    }
}
