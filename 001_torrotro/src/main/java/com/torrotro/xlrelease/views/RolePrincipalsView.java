/*
 * Pairs a role with principals shown as user views, and converts back to RolePrincipals, which
 * carries only user names.
 */
package com.torrotro.xlrelease.views;

import com.torrotro.deployit.core.api.dto.RolePrincipals;

import java.util.List;
import java.util.stream.Collectors;

/**
 * A global role with the users and groups assigned to it.
 */
public class RolePrincipalsView {
    private RoleView role;
    private List<UserView> principals;

    public RolePrincipalsView() {
    }

    public RolePrincipalsView(RoleView role, List<UserView> principals) {
        this.role = role;
        this.principals = principals;
    }

    public RolePrincipals toRolePrincipals() {
        // Keeps only each principal's user name, so [(ops1, Ops One)] becomes [ops1]; role and
        // principals must both be set, or this throws NullPointerException.
        return new RolePrincipals(role.toRole(), principals.stream().map(UserView::getUsername).collect(Collectors.toList()));
    }

    public RoleView getRole() {
        return role;
    }

    public void setRole(RoleView role) {
        this.role = role;
    }

    public List<UserView> getPrincipals() {
        return principals;
    }

    public void setPrincipals(List<UserView> principals) {
        this.principals = principals;
    }
}
