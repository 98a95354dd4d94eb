/*
 * The no-argument constructor and setters let Jackson build it from a request, and the
 * two-argument constructor is what TeamView uses to pair a name with its resolved full name.
 */
package com.torrotro.xlrelease.views;

/**
 * A user name with the user's full name, which may be null.
 */
public class UserView {
    private String username;
    private String fullName;

    public UserView() {
    }

    public UserView(String username, String fullName) {
        this.username = username;
        this.fullName = fullName;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }
}
