/*
 * Holds a release-duration average and longest value, both set by the constructor and exposed only
 * through getters, with no setters to change them later.
 */
package com.torrotro.xlrelease.reports;

public class AverageAndLongestReleaseDuration {

    private long averageReleaseDuration;
    private long longestReleaseDuration;

    public AverageAndLongestReleaseDuration(long averageReleaseDuration, long longestReleaseDuration) {
        this.averageReleaseDuration = averageReleaseDuration;
        this.longestReleaseDuration = longestReleaseDuration;
    }

    public long getAverageReleaseDuration() {
        return this.averageReleaseDuration;
    }

    public long getLongestReleaseDuration()  {
        return this.longestReleaseDuration;
    }
}
