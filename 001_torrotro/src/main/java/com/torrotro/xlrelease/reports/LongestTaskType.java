/*
 * Read-only record for one task type, holding its average duration and the number of releases that
 * contain it, all set by the constructor.
 */
package com.torrotro.xlrelease.reports;

public class LongestTaskType {

    private String taskType;
    private long averageDuration;
    private long containedInNumberOfReleases;

    public LongestTaskType(String taskType, long averageDuration, long containedInNumberOfReleases) {
        this.taskType = taskType;
        this.averageDuration = averageDuration;
        this.containedInNumberOfReleases = containedInNumberOfReleases;
    }

    public String getTaskType() {
        return taskType;
    }

    /**
     * The primitive long fields are autoboxed to Long on return, so this getter and the next never
     * return null.
     */
    public Long getAverageDuration() {
        return averageDuration;
    }

    public Long getContainedInNumberOfReleases() {
        return containedInNumberOfReleases;
    }
}
