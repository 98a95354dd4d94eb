// Replacement for the platform's own permissions (the platform library is not available).
package com.torrotro.deployit.security.permission;

public final class PlatformPermissions {
    public static final Permission ADMIN = new Permission("admin", Permission.GLOBAL);
    public static final Permission EDIT_SECURITY = new Permission("security#edit", Permission.GLOBAL);

    private PlatformPermissions() {
    }
}
