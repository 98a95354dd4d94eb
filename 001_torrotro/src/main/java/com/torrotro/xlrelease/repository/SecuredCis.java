/*
 * Maps a release or folder id to the id that its teams' roles and permissions are stored on.
 * getSecuredCi takes the id as it is. getEffectiveSecuredCi walks up through the parent ids and
 * asks RoleService, at each level, whether any role assignments exist there.
 */
package com.torrotro.xlrelease.repository;

import com.torrotro.deployit.security.RoleService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The items that permissions are held on: a release or folder that has teams of its own secures
 * itself; one that has none takes the teams of the nearest folder above it that has some.
 */
@Component
public class SecuredCis {
    private final RoleService roleService;

    @Autowired
    public SecuredCis(RoleService roleService) {
        this.roleService = roleService;
    }

    public SecuredCi getSecuredCi(String containerId) {
        return new SecuredCi(containerId);
    }

    /**
     * The container itself when none of it and its folders has teams.
     */
    public SecuredCi getEffectiveSecuredCi(String containerId) {
        // The walk ends when Ids.getParentId returns null. For example, for a release in folder B
        // under folder A, with teams only on A, it checks the release, then B, then A, and returns
        // A.
        for (String id = containerId; id != null; id = Ids.getParentId(id)) {
            if (!roleService.readRoleAssignments(id).isEmpty()) {
                return new SecuredCi(id);
            }
        }
        return new SecuredCi(containerId);
    }

    public static class SecuredCi {
        private final String securityUid;

        SecuredCi(String securityUid) {
            this.securityUid = securityUid;
        }

        /**
         * The id of the secured item, which its teams' roles and permissions are stored on.
         */
        public String getSecurityUid() {
            return securityUid;
        }
    }
}
