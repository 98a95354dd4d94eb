/*
 * Pairs an average-duration series of Point values with a list of the longest ReleaseDuration
 * entries, both supplied by the constructor.
 */
package com.torrotro.xlrelease.reports;

import com.google.common.collect.Lists;
import com.torrotro.xlrelease.views.Point;

import java.util.List;

public class ReleasesDuration {

    /**
     * The empty-list defaults are always overwritten by the only constructor, so whatever
     * references are passed, null included, are what the getters return.
     */
    private List<Point> average = Lists.newArrayList();
    private List<ReleaseDuration> longestReleases = Lists.newArrayList();

    public ReleasesDuration(List<Point> average, List<ReleaseDuration> longestReleases) {
        this.average = average;
        this.longestReleases = longestReleases;
    }

    public List<Point> getAverage() {
        return this.average;
    }

    public List<ReleaseDuration> getLongestReleases() {
        return longestReleases;
    }
}
