package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;

import static com.torrotro.deployit.plugin.api.udm.Metadata.ConfigurationItemRoot.CONFIGURATION;

/** A shared configuration that exports data to another system; it has no connection check. */
@Metadata(root = CONFIGURATION, virtual = true)
public class ExportHook extends Configuration {
}
