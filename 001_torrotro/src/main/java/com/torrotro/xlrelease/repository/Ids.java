/*
 * Applies string rules to hierarchical ids split on "/". getName and getParentId cut at the last
 * slash. upTo cuts at the first part after the root that starts with a kind prefix, which is how
 * release and phase ids are found from any id below them. The is… checks combine these with prefix
 * tests on the last part.
 */
package com.torrotro.xlrelease.repository;

import com.google.common.base.Strings;
import com.torrotro.xlrelease.domain.folder.Folder;

/**
 * The rules of ids. An id is a path below a root: "Applications" for folders, templates and
 * releases ("Applications/Folder1/Release2"), "Configuration" for settings and shared
 * configurations ("Configuration/Custom/Configuration3"). What a release holds is below it:
 * ".../Release2/Phase4/Task5", tasks of a group below the group (".../Task5/Task6"), and their
 * comments, conditions and dependencies below the task. The last part of an id starts with the
 * name of its kind.
 */
public final class Ids {

    public static final String ROOT_FOLDER_ID = Folder.ROOT_FOLDER_ID;

    public static final String CUSTOM_CONFIGURATION_ROOT = "Configuration/Custom";

    private static final String SEPARATOR = "/";

    private Ids() {
    }

    public static boolean isNullId(String id) {
        return Strings.isNullOrEmpty(id);
    }

    public static boolean isRoot(String id) {
        return ROOT_FOLDER_ID.equals(id);
    }

    /** The last part of the id. */
    public static String getName(String id) {
        // An id without a slash is returned whole.
        return id.substring(id.lastIndexOf(SEPARATOR) + 1);
    }

    /** The id without its last part; null for a root. */
    public static String getParentId(String id) {
        int separator = id.lastIndexOf(SEPARATOR);
        // "A/B/C" gives "A/B"; an id without a slash gives null.
        return separator < 0 ? null : id.substring(0, separator);
    }

    /** A release or template: the first part of the id that names a release is its last part. */
    public static boolean isReleaseId(String id) {
        // "Applications/Folder1/Release2" is a release id, because upTo returns it unchanged;
        // ".../Release2/Phase4" is not, because upTo stops at "Release2".
        return !isNullId(id) && id.equals(upTo(id, "Release"));
    }

    public static boolean isPhaseId(String id) {
        return !isNullId(id) && getName(id).startsWith("Phase");
    }

    public static boolean isTaskId(String id) {
        return !isNullId(id) && getName(id).startsWith("Task");
    }

    /** A folder, the root folder included. */
    public static boolean isFolderId(String id) {
        // && binds tighter than ||, so the root matches on its own. Any other id needs the root
        // prefix and a last part starting with "Folder".
        return isRoot(id) || !isNullId(id) && id.startsWith(ROOT_FOLDER_ID + SEPARATOR) && getName(id).startsWith("Folder");
    }

    /** The release that holds the item with this id (or the release itself). */
    public static String releaseIdFrom(String id) {
        return required(upTo(id, "Release"), id, "a release");
    }

    /** The phase that holds the item with this id (or the phase itself). */
    public static String phaseIdFrom(String id) {
        return required(upTo(id, "Phase"), id, "a phase");
    }

    /** Directly in the root folder. */
    public static boolean isInRootFolder(String id) {
        return ROOT_FOLDER_ID.equals(getParentId(id));
    }

    /** The release (or template) of the id sits in a folder other than the root folder. */
    public static boolean isInFolder(String id) {
        // Throws IllegalArgumentException, through releaseIdFrom, for an id that holds no release.
        String parentId = getParentId(releaseIdFrom(id));
        return isFolderId(parentId) && !isRoot(parentId);
    }

    public static boolean isCustomConfigurationId(String id) {
        // Requires the trailing slash, so the custom root itself is not a custom configuration id.
        return id != null && id.startsWith(CUSTOM_CONFIGURATION_ROOT + SEPARATOR);
    }

    /** The id up to and including its first part that starts with the kind, or null. */
    private static String upTo(String id, String kind) {
        if (id == null) {
            return null;
        }
        // The first part is never tested, so an id of one part gives null. Any later part that
        // merely starts with the kind counts. upTo("A/Folder1/Release2/Phase4", "Release") gives
        // "A/Folder1/Release2".
        String[] parts = id.split(SEPARATOR);
        StringBuilder result = new StringBuilder(parts[0]);
        for (int i = 1; i < parts.length; i++) {
            result.append(SEPARATOR).append(parts[i]);
            if (parts[i].startsWith(kind)) {
                return result.toString();
            }
        }
        return null;
    }

    private static String required(String result, String id, String kind) {
        if (result == null) {
            throw new IllegalArgumentException(String.format("[%s] is not an id in %s", id, kind));
        }
        return result;
    }
}
