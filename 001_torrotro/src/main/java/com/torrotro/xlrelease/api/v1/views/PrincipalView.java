/*
 * A response item for one principal of a role, giving the username and, when known, the full name.
 * fullname stays null when nothing sets it.
 */
package com.torrotro.xlrelease.api.v1.views;

import com.torrotro.xlplatform.documentation.PublicApiRef;

/**
 * A user or group assigned to a role, with the user's full name when known.
 */
@PublicApiRef
public class PrincipalView {
    private String username;
    private String fullname;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getFullname() {
        return fullname;
    }

    public void setFullname(String fullname) {
        this.fullname = fullname;
    }
}
