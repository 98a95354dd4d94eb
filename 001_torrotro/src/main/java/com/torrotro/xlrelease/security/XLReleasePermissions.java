/*
 * Defines the permission constants as static fields and lists their names by level: global,
 * folder, template and release. Each list method builds a new ArrayList on every call, so callers
 * may add to it, as getTemplatePermissions does. Every permission that is not global uses the root
 * node name of the Applications root as its level.
 */
package com.torrotro.xlrelease.security;

import com.torrotro.deployit.security.UserService;
import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.deployit.security.permission.PlatformPermissions;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static com.torrotro.deployit.plugin.api.udm.Metadata.ConfigurationItemRoot.APPLICATIONS;

/**
 * The server's permissions, defined when the class loads; init() loads it once at the start,
 * before the server runs. Global permissions apply at the "global" level, the others to the
 * folders, templates and releases under the Applications root.
 */
public class XLReleasePermissions {
    /**
     * All permissions that are not global are scoped to this root name rather than to one
     * particular item.
     */
    private static final String ITEMS = APPLICATIONS.getRootNodeName();

    /**
     * This is the platform's own object, not a new Permission.
     */
    public static final Permission EDIT_SECURITY = PlatformPermissions.EDIT_SECURITY;
    public static final Permission CREATE_RELEASE = new Permission("release#create", Permission.GLOBAL);
    public static final Permission CREATE_TEMPLATE = new Permission("template#create", Permission.GLOBAL);
    public static final Permission CREATE_TOP_LEVEL_FOLDER = new Permission("folder#create_top_level", Permission.GLOBAL);
    public static final Permission EDIT_GLOBAL_VARIABLES = new Permission("global_variables#edit", Permission.GLOBAL);
    public static final Permission VIEW_REPORTS = new Permission("reports#view", Permission.GLOBAL);

    public static final Permission VIEW_FOLDER = new Permission("folder#view", ITEMS);
    public static final Permission EDIT_FOLDER = new Permission("folder#edit", ITEMS);
    public static final Permission EDIT_FOLDER_SECURITY = new Permission("folder#edit_security", ITEMS);

    public static final Permission VIEW_TEMPLATE = new Permission("template#view", ITEMS);
    public static final Permission EDIT_TEMPLATE = new Permission("template#edit", ITEMS);
    public static final Permission EDIT_TEMPLATE_SECURITY = new Permission("template#edit_security", ITEMS);
    public static final Permission CREATE_RELEASE_FROM_TEMPLATE = new Permission("template#create_release", ITEMS);
    public static final Permission EDIT_TRIGGERS = new Permission("template#edit_triggers", ITEMS);

    public static final Permission VIEW_RELEASE = new Permission("release#view", ITEMS);
    public static final Permission EDIT_RELEASE = new Permission("release#edit", ITEMS);
    public static final Permission EDIT_RELEASE_SECURITY = new Permission("release#edit_security", ITEMS);
    public static final Permission START_RELEASE = new Permission("release#start", ITEMS);
    public static final Permission ABORT_RELEASE = new Permission("release#abort", ITEMS);
    public static final Permission EDIT_RELEASE_TASK = new Permission("release#edit_task", ITEMS);
    public static final Permission REASSIGN_RELEASE_TASK = new Permission("release#reassign_task", ITEMS);
    public static final Permission EDIT_BLACKOUT = new Permission("release#edit_blackout", ITEMS);

    public static void init() {
        // Loading the class is the work: its permission constants are defined on load.
    }

    /**
     * The built-in admin user, whatever the case of the name.
     */
    public static boolean isAdmin(String username) {
        // Calling the method on the constant means a null username gives false rather than an
        // exception.
        return UserService.ADMIN_USERNAME.equalsIgnoreCase(username);
    }

    public static List<String> getGlobalPermissions() {
        // ADMIN comes from the platform and is not one of this class's constants.
        return names(PlatformPermissions.ADMIN, EDIT_SECURITY, CREATE_RELEASE, CREATE_TEMPLATE, CREATE_TOP_LEVEL_FOLDER, EDIT_GLOBAL_VARIABLES, VIEW_REPORTS);
    }

    public static List<String> getFolderPermissions() {
        return names(VIEW_FOLDER, EDIT_FOLDER, EDIT_FOLDER_SECURITY);
    }

    public static List<String> getTemplateOnlyPermissions() {
        return names(VIEW_TEMPLATE, EDIT_TEMPLATE, EDIT_TEMPLATE_SECURITY, CREATE_RELEASE_FROM_TEMPLATE, EDIT_TRIGGERS);
    }

    /**
     * A template's teams carry the permissions of the releases made from it as well.
     */
    public static List<String> getTemplatePermissions() {
        List<String> permissions = getTemplateOnlyPermissions();
        // The result holds the five template names followed by the eight release names, thirteen
        // in all.
        permissions.addAll(getReleasePermissions());
        return permissions;
    }

    public static List<String> getReleasePermissions() {
        return names(VIEW_RELEASE, EDIT_RELEASE, EDIT_RELEASE_SECURITY, START_RELEASE, ABORT_RELEASE, EDIT_RELEASE_TASK, REASSIGN_RELEASE_TASK, EDIT_BLACKOUT);
    }

    private static List<String> names(Permission... permissions) {
        // toCollection(ArrayList::new) guarantees a list that accepts addAll, which
        // Collectors.toList does not promise.
        return Stream.of(permissions).map(Permission::getPermissionName).collect(Collectors.toCollection(ArrayList::new));
    }
}
