/*
 * An immutable pair of a page number and the releases on that page. The list is kept as it was
 * passed, with no copy made.
 */
package com.torrotro.xlrelease.search;

import com.torrotro.xlrelease.domain.Release;

import java.util.List;

/** One page of the releases or templates that a search found. */
public class ReleaseSearchResult {
    private final long page;
    private final List<Release> releases;

    public ReleaseSearchResult(long page, List<Release> releases) {
        this.page = page;
        this.releases = releases;
    }

    public long getPage() {
        return page;
    }

    public List<Release> getReleases() {
        return releases;
    }
}
