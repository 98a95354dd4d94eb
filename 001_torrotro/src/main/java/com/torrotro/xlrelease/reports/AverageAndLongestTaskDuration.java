/*
 * Holds a task-duration average and longest value, both fixed by the constructor and read back
 * through getters, with no way to change them afterwards.
 */
package com.torrotro.xlrelease.reports;

public class AverageAndLongestTaskDuration {

    private long averageTaskDuration;
    private long longestTaskDuration;

    public AverageAndLongestTaskDuration(long averageTaskDuration, long longestTaskDuration) {
        this.averageTaskDuration = averageTaskDuration;
        this.longestTaskDuration = longestTaskDuration;
    }

    public long getAverageTaskDuration() {
        return this.averageTaskDuration;
    }

    public long getLongestTaskDuration()  {
        return this.longestTaskDuration;
    }

}
