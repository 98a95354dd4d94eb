/**
 * Test-only configuration-item types.
 */
@Prefix("test")
package com.torrotro.deployit.plumbing.xltype.serialization.json.types;

import com.torrotro.deployit.plugin.api.udm.Prefix;
