/*
 * Carries a user between the API and the user profile. The constructor that takes a UserProfile
 * fills the form from stored data, and toUserProfile builds a new profile from the form. The
 * password fields are never copied in either direction; callers read them through hasPassword and
 * the getters.
 */
package com.torrotro.xlrelease.api.v1.forms;

import com.torrotro.xlplatform.documentation.PublicApiRef;
import com.torrotro.xlrelease.configuration.UserProfile;

import static com.torrotro.deployit.booter.local.utils.Strings.isNotBlank;

/**
 * A user as the API shows and takes it: the profile's data, whether the user is external (not
 * stored in the repository with a password), and the password when one is set. Login is allowed
 * unless the form says otherwise.
 */
@PublicApiRef
public class UserAccount {
    private String username;
    private String password;
    /**
     * Held only as sent. Nothing in this class reads it.
     */
    private String previousPassword;
    private String email;
    private String fullName;
    /**
     * This starts as true so that a request which leaves out loginAllowed still lets the user log
     * in.
     */
    private boolean loginAllowed = true;
    private boolean external;
    private String dateFormat;
    private String timeFormat;
    /**
     * This is an Integer, so it stays null when the profile or request gives no first day of week;
     * it is not forced to 0.
     */
    private Integer firstDayOfWeek;

    public UserAccount() {
    }

    /**
     * external is the opposite of the internal argument. For example, passing internal = true
     * gives external = false. The password fields stay null here because the profile does not
     * supply them.
     */
    public UserAccount(String username, UserProfile profile, boolean internal) {
        this.username = username;
        this.email = profile.getEmail();
        this.fullName = profile.getFullName();
        this.loginAllowed = profile.isLoginAllowed();
        this.external = !internal;
        this.dateFormat = profile.getDateFormat();
        this.timeFormat = profile.getTimeFormat();
        this.firstDayOfWeek = profile.getFirstDayOfWeek();
    }

    /**
     * The profile is built from the form's username, email, full name and login flag, and the
     * display formats are then set on it. The password, previous password and external flag are
     * not copied into the profile.
     */
    public UserProfile toUserProfile() {
        UserProfile profile = new UserProfile(username, email, fullName, loginAllowed);
        profile.setDateFormat(dateFormat);
        profile.setTimeFormat(timeFormat);
        profile.setFirstDayOfWeek(firstDayOfWeek);
        return profile;
    }

    /**
     * Returns false for null, for an empty string and for whitespace only. For example, "  " means
     * no password was set, so a blank password in a request is treated as absent.
     */
    public boolean hasPassword() {
        return isNotBlank(password);
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPreviousPassword() {
        return previousPassword;
    }

    public void setPreviousPassword(String previousPassword) {
        this.previousPassword = previousPassword;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public boolean isLoginAllowed() {
        return loginAllowed;
    }

    public void setLoginAllowed(boolean loginAllowed) {
        this.loginAllowed = loginAllowed;
    }

    public boolean isExternal() {
        return external;
    }

    public void setExternal(boolean external) {
        this.external = external;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public String getTimeFormat() {
        return timeFormat;
    }

    public void setTimeFormat(String timeFormat) {
        this.timeFormat = timeFormat;
    }

    public Integer getFirstDayOfWeek() {
        return firstDayOfWeek;
    }

    public void setFirstDayOfWeek(Integer firstDayOfWeek) {
        this.firstDayOfWeek = firstDayOfWeek;
    }
}
