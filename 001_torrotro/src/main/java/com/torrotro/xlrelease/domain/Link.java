/*
 * Ties two tasks of one parallel group together as source and target; ParallelGroup sets the
 * back-reference to itself each time its links are read.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

/** In a parallel group, the target task starts only when the source task is done. */
@Metadata
public class Link extends BaseConfigurationItem {

    @Property
    private Task source;

    @Property
    private Task target;

    private ParallelGroup parallelGroup;

    public Task getSource() {
        return source;
    }

    public void setSource(Task source) {
        this.source = source;
    }

    public Task getTarget() {
        return target;
    }

    public void setTarget(Task target) {
        this.target = target;
    }

    public ParallelGroup getParallelGroup() {
        return parallelGroup;
    }

    public void setParallelGroup(ParallelGroup parallelGroup) {
        this.parallelGroup = parallelGroup;
    }
}
