/*
 * A configuration item that nests folders through a list of children. Its Property annotations
 * mark both the title and the children as optional. The children list starts out empty, so
 * getChildren returns null only after setChildren has been given null.
 */
package com.torrotro.xlrelease.domain.folder;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.util.ArrayList;
import java.util.List;

import static com.torrotro.deployit.plugin.api.udm.Metadata.ConfigurationItemRoot.APPLICATIONS;

/** A folder of templates, releases and other folders, below the root folder "Applications". */
@Metadata(root = APPLICATIONS)
public class Folder extends BaseConfigurationItem {

    public static final String ROOT_FOLDER_ID = "Applications";

    @Property(required = false)
    private String title;

    /**
     * getChildren returns this list directly, so callers can add to it in place; setChildren
     * replaces the reference without copying.
     */
    @Property(required = false, asContainment = true)
    private List<Folder> children = new ArrayList<>();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<Folder> getChildren() {
        return children;
    }

    public void setChildren(List<Folder> children) {
        this.children = children;
    }
}
