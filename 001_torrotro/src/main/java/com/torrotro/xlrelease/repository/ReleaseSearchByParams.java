/*
 * Holds the criteria of one release search in fields set once by the constructor and read back
 * only through the getters. The statuses array is kept as the caller passed it, with no copy made.
 */
package com.torrotro.xlrelease.repository;

import com.torrotro.xlrelease.domain.status.ReleaseStatus;

/**
 * What ReleaseRepository.search looks for; a null criterion does not filter. The parent takes the
 * releases of that folder and of its subfolders down to the page's depth; the title is matched
 * whole unless a partial match is asked for.
 */
public class ReleaseSearchByParams {
    private final Page page;
    private final String parentId;
    /**
     * Null means any status. The caller's array is stored itself, so later changes to it show
     * through getStatuses.
     */
    private final ReleaseStatus[] statuses;
    private final String title;
    private final String rootReleaseId;
    private final boolean partialTitle;

    public ReleaseSearchByParams(Page page, String parentId, ReleaseStatus[] statuses, String title, String rootReleaseId, boolean partialTitle) {
        this.page = page;
        this.parentId = parentId;
        this.statuses = statuses;
        this.title = title;
        this.rootReleaseId = rootReleaseId;
        this.partialTitle = partialTitle;
    }

    /**
     * Returns folderId unchanged. It builds no search of its own; callers pass its result as the
     * parentId argument.
     */
    public static String byParent(String folderId) {
        return folderId;
    }

    public Page getPage() {
        return page;
    }

    public String getParentId() {
        return parentId;
    }

    public ReleaseStatus[] getStatuses() {
        return statuses;
    }

    public String getTitle() {
        return title;
    }

    public String getRootReleaseId() {
        return rootReleaseId;
    }

    public boolean isPartialTitle() {
        return partialTitle;
    }
}
