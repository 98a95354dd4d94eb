/*
 * A response and request body for a global role. The collections start empty, so a role with no
 * principals or permissions is not shown with null fields.
 */
package com.torrotro.xlrelease.api.v1.views;

import com.torrotro.xlplatform.documentation.PublicApiRef;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A global role by name, with its principals and the names of its global permissions.
 */
@PublicApiRef
public class RoleView {
    private String name;
    /**
     * Both collections start empty. The setters replace them outright, and a mapper or caller may
     * set them to null.
     */
    private List<PrincipalView> principals = new ArrayList<>();
    /**
     * This is a HashSet, so the permission names are unique and come out in no fixed order.
     */
    private Set<String> permissions = new HashSet<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<PrincipalView> getPrincipals() {
        return principals;
    }

    public void setPrincipals(List<PrincipalView> principals) {
        this.principals = principals;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    public void setPermissions(Set<String> permissions) {
        this.permissions = permissions;
    }
}
