/*
 * One page of release search results, holding the page number and the releases found on it.
 */
package com.torrotro.xlrelease.views;

import java.util.List;

public class ReleaseSearchView {
    private long page;
    private List<ReleaseFullView> cis;

    public ReleaseSearchView(long page, List<ReleaseFullView> releases) {
        this.page = page;
        // The releases are stored in the cis field, so they are exposed through getCis rather than
        // under a releases name.
        this.cis = releases;
    }

    public long getPage() {
        return page;
    }

    public List<ReleaseFullView> getCis() {
        return cis;
    }
}
