/**
 * Marks this configuration package with the xlrelease prefix annotation.
 */
@Prefix("xlrelease")
package com.torrotro.xlrelease.configuration;

import com.torrotro.deployit.plugin.api.udm.Prefix;
