/*
 * Converts between the engine's Role and a bean Jackson can fill: the no-argument constructor and
 * setters serve requests, and the Role constructor and toRole serve the other direction.
 */
package com.torrotro.xlrelease.views;

import com.torrotro.deployit.engine.api.security.Role;

/**
 * A global role's id and name; a new role comes without an id.
 */
public class RoleView {
    private String id;
    private String name;

    public RoleView() {
    }

    public RoleView(Role role) {
        this.id = role.getId();
        this.name = role.getName();
    }

    public Role toRole() {
        return new Role(id, name);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
