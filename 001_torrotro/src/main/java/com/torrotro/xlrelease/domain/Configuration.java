/*
 * Extends the base configuration with a title property and its accessors; ExportHook builds on
 * this type by extending it.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;

import static com.torrotro.deployit.plugin.api.udm.Metadata.ConfigurationItemRoot.CONFIGURATION;

/** A shared configuration (a server, credentials) that tasks and triggers of plugin types refer to; its types come from plugins. */
@Metadata(root = CONFIGURATION, virtual = true)
public class Configuration extends BaseConfiguration {

    /**
     * Declared without required = false, unlike most properties in this package.
     */
    @Property
    private String title;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
