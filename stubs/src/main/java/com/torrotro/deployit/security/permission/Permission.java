// Replacement for the platform's permission (the platform library is not available): a named
// permission that applies either at the global level or to the configuration items under a root.
// Every permission made is registered under its name.
package com.torrotro.deployit.security.permission;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Permission {
    public static final String GLOBAL = "global";
    private static final Map<String, Permission> BY_NAME = new ConcurrentHashMap<>();

    private final String permissionName;
    private final String root;

    public Permission(String permissionName, String root) {
        this.permissionName = permissionName;
        this.root = root;
        BY_NAME.put(permissionName, this);
    }

    public static Permission find(String permissionName) {
        return BY_NAME.get(permissionName);
    }

    public String getPermissionName() {
        return permissionName;
    }

    /**
     * A global permission applies to the "global" alias only; another one to its root and every id
     * under it.
     */
    public boolean isApplicableTo(String containerId) {
        if (GLOBAL.equals(root) || containerId == null) {
            return root.equals(containerId);
        }
        return containerId.equals(root) || containerId.startsWith(root + "/");
    }

    @Override
    public String toString() {
        return permissionName;
    }
}
