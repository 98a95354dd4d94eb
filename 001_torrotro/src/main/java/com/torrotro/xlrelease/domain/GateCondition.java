/*
 * A titled yes-or-no item stored as two optional properties; GateTask lets its gate complete only
 * when every one of its conditions reports checked.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

/** A condition of a gate, checked by a person. */
@Metadata
public class GateCondition extends BaseConfigurationItem {

    @Property(required = false)
    private String title;

    /**
     * A primitive boolean, so a new condition starts unchecked and holds back its gate until it is
     * set to true.
     */
    @Property(required = false)
    private boolean checked;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
