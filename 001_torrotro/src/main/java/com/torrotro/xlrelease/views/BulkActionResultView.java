/*
 * Carries the ids changed by a bulk action. The list is kept by reference, not copied, so later
 * caller changes show through getUpdatedIds.
 */
package com.torrotro.xlrelease.views;

import java.util.List;

public class BulkActionResultView {

    private final List<String> updatedIds;

    public BulkActionResultView(List<String> updatedIds) {
        this.updatedIds = updatedIds;
    }

    public List<String> getUpdatedIds() {
        return updatedIds;
    }
}
