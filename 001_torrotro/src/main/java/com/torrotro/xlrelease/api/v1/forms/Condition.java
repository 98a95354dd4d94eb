/*
 * Public API form holding a condition's title and whether it is checked; a plain bean that starts
 * unchecked.
 */
package com.torrotro.xlrelease.api.v1.forms;

import com.torrotro.xlplatform.documentation.PublicApiRef;

@PublicApiRef
public class Condition {
    private String title;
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
