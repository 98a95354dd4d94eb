/*
 * Names the four sort keys for ordering releases.
 */
package com.torrotro.xlrelease.api.v1.forms;

import com.torrotro.xlplatform.documentation.PublicApiRef;

@PublicApiRef
public enum ReleaseOrderMode {
    risk,
    start_date,
    end_date,
    title
}
