/*
 * Carries, as an unchecked exception, where a release's phases restart: the release, phase and
 * task ids, the phase version to use, and whether the release resumes afterwards. All five values
 * are fixed at construction and only read back through the getters.
 */
package com.torrotro.xlrelease.service;

import com.torrotro.xlrelease.repository.PhaseVersion;

/**
 * Raised by a script to restart phases of a release: the script's task ends first, then the
 * phases are restarted from the given phase and task.
 */
public class RestartPhasesException extends RuntimeException {
    private final String releaseId;
    private final String phaseId;
    private final String taskId;
    private final PhaseVersion phaseVersion;
    private final boolean resumeRelease;

    public RestartPhasesException(String releaseId, String phaseId, String taskId, PhaseVersion phaseVersion, boolean resumeRelease) {
        // The message is built once from the three ids as given, so a null id prints as "null".
        super(String.format("Restart phases of release %s from phase %s and task %s", releaseId, phaseId, taskId));
        this.releaseId = releaseId;
        this.phaseId = phaseId;
        this.taskId = taskId;
        this.phaseVersion = phaseVersion;
        this.resumeRelease = resumeRelease;
    }

    public String getReleaseId() {
        return releaseId;
    }

    public String getPhaseId() {
        return phaseId;
    }

    public String getTaskId() {
        return taskId;
    }

    public PhaseVersion getPhaseVersion() {
        return phaseVersion;
    }

    public boolean isResumeRelease() {
        return resumeRelease;
    }
}
