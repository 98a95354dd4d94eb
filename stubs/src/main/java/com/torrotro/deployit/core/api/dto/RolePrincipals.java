// Replacement for the platform's transfer object (the platform library is not available): a global
// role and the principals (users or groups) assigned to it.
package com.torrotro.deployit.core.api.dto;

import com.torrotro.deployit.engine.api.security.Role;

import java.util.List;

public class RolePrincipals {
    private Role role;
    private List<String> principals;

    public RolePrincipals(Role role, List<String> principals) {
        this.role = role;
        this.principals = principals;
    }

    public Role getRole() {
        return role;
    }

    public List<String> getPrincipals() {
        return principals;
    }

    public void setPrincipals(List<String> principals) {
        this.principals = principals;
    }
}
