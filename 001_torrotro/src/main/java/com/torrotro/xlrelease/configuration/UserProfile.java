/*
 * Stores a user's profile as a configuration item whose id ends in the username exactly as given.
 * getCanonicalId derives the lower-cased form, so "Alice" is stored under ROOT/Alice and has the
 * canonical id "alice". Two users whose names differ only in case therefore share a canonical id.
 * All preferences are optional: format strings and the first day of week are null until set.
 */
package com.torrotro.xlrelease.configuration;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.xlrelease.domain.BaseConfiguration;
import com.torrotro.xlrelease.service.UserProfileService;

import static com.torrotro.deployit.plugin.api.udm.Metadata.ConfigurationItemRoot.CONFIGURATION;

/**
 * A user's profile, stored under UserProfileService.ROOT + "/" + the username as first given; its name
 * is that username, and its canonical id the lower-cased one that lookups use.
 */
@Metadata(root = CONFIGURATION, versioned = false)
public class UserProfile extends BaseConfiguration {

    @Property(required = false, label = "Email")
    private String email;

    @Property(required = false, label = "Full name")
    private String fullName;

    /**
     * A primitive, so a profile made with the no-argument constructor starts with login not
     * allowed (false).
     */
    @Property(required = false, label = "Login allowed")
    private boolean loginAllowed;

    @Property(required = false, label = "Date format")
    private String dateFormat;

    @Property(required = false, label = "Time format")
    private String timeFormat;

    @Property(required = false, label = "First day of week")
    private Integer firstDayOfWeek;

    public UserProfile() {
    }

    /**
     * The username goes into the id unchanged. Lookups that work case-insensitively have to go
     * through getCanonicalId.
     */
    public UserProfile(String username, String email, String fullName, boolean loginAllowed) {
        this.id = UserProfileService.ROOT + "/" + username;
        this.email = email;
        this.fullName = fullName;
        this.loginAllowed = loginAllowed;
    }

    /**
     * Lower-cases the item name, not the full id. It uses toLowerCase with no explicit locale.
     */
    public String getCanonicalId() {
        return getName().toLowerCase();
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
