/*
 * Immutable pair of flag status and comment, built from a release with either its overall status
 * or the status set on it directly.
 */
package com.torrotro.xlrelease.views;

import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.status.FlagStatus;

/** A flag with its comment. */
public class Flag {
    /**
     * Both fields are final and set only by the constructor; both factories take the comment from
     * the release's flag comment.
     */
    private final FlagStatus status;
    private final String comment;

    public Flag(FlagStatus status, String comment) {
        this.status = status;
        this.comment = comment;
    }

    /** The release as a whole: its own flag raised to the most severe flag of its tasks. */
    public static Flag toFlag(Release release) {
        return new Flag(release.getRealFlagStatus(), release.getFlagComment());
    }

    /** The flag set on the release itself. */
    public static Flag toItemFlag(Release release) {
        return new Flag(release.getFlagStatus(), release.getFlagComment());
    }

    public FlagStatus getStatus() {
        return status;
    }

    public String getComment() {
        return comment;
    }
}
