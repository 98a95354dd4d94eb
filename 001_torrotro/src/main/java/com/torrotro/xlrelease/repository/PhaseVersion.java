/*
 * Classifies phases as original, latest or all, and parses that choice from text.
 */
package com.torrotro.xlrelease.repository;

import com.torrotro.xlplatform.documentation.PublicApiRef;
import com.torrotro.xlrelease.domain.Phase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.util.StringUtils;

@PublicApiRef
public enum PhaseVersion {
    LATEST, ORIGINAL, ALL;

    public static PhaseVersion fromString(String s) {
        // Null or blank text means ALL; other text is upper-cased, so "latest" gives LATEST, while
        // an unknown name makes valueOf throw IllegalArgumentException.
        if (StringUtils.hasText(s)) {
            return PhaseVersion.valueOf(s.toUpperCase());
        }
        return ALL;
    }

    public static List<PhaseVersion> determinePhaseVersion(Phase phase) {
        if (phase == null) {
            return Arrays.asList(PhaseVersion.ALL);
        }

        List<PhaseVersion> phaseVersions = new ArrayList<>(2);

        if (phase.isOriginal()) {
            phaseVersions.add(PhaseVersion.ORIGINAL);
        }

        if (!phase.isPhaseCopied()) {
            phaseVersions.add(PhaseVersion.LATEST);
        }

        // A phase can match both: an original, never-copied phase yields [ORIGINAL, LATEST], while
        // a copied non-original phase matches neither and falls back to [ALL].
        if (!phaseVersions.isEmpty()) {
            return phaseVersions;
        } else {
            return Arrays.asList(PhaseVersion.ALL);
        }
    }

    public static boolean isPhaseVersion(Phase phase, PhaseVersion phaseVersion) {
        return determinePhaseVersion(phase).contains(phaseVersion);
    }
}
