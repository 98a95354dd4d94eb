// Replacement for the platform's role (the platform library is not available): a stored role with
// the principals assigned to it.
package com.torrotro.deployit.security;

import java.util.List;

public class Role {
    private final String id;
    private final String name;
    private final List<String> principals;

    public Role(String id, String name, List<String> principals) {
        this.id = id;
        this.name = name;
        this.principals = principals;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<String> getPrincipals() {
        return principals;
    }
}
