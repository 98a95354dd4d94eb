/**
 * Sets xlrelease as the type prefix for the items declared in this package.
 */
@Prefix("xlrelease")
package com.torrotro.xlrelease.domain.variables;

import com.torrotro.deployit.plugin.api.udm.Prefix;
