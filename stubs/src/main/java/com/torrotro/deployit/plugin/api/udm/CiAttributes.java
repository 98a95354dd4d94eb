// Replacement for the platform's configuration-item audit attributes (the platform library is not
// available): who created and last changed an item, and when.
package com.torrotro.deployit.plugin.api.udm;

import org.joda.time.DateTime;

public class CiAttributes {

    private final String createdBy;
    private final DateTime createdAt;
    private final String lastModifiedBy;
    private final DateTime lastModifiedAt;

    public CiAttributes(String createdBy, DateTime createdAt, String lastModifiedBy, DateTime lastModifiedAt) {
        this.createdBy = createdBy;
        this.createdAt = createdAt;
        this.lastModifiedBy = lastModifiedBy;
        this.lastModifiedAt = lastModifiedAt;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public DateTime getCreatedAt() {
        return createdAt;
    }

    public String getLastModifiedBy() {
        return lastModifiedBy;
    }

    public DateTime getLastModifiedAt() {
        return lastModifiedAt;
    }
}
