/**
 * Applies the xlrelease prefix to the types declared in this package.
 */
@Prefix("xlrelease")
package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Prefix;
