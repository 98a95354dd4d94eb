/*
 * Resolves a username to an email or full name through UserProfileService.discover. Returns null
 * for blank usernames and for users without a profile.
 */
package com.torrotro.xlrelease.service;

import com.codahale.metrics.annotation.Timed;
import com.google.common.base.Strings;
import com.torrotro.xlrelease.configuration.UserProfile;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import static com.torrotro.deployit.booter.local.utils.Strings.isEmpty;

@Service
public class UserInfoResolver {

    private UserProfileService userProfileService;

    @Autowired
    public UserInfoResolver(UserProfileService userProfileService) {
        this.userProfileService = userProfileService;
    }

    @Timed
    public String getNotificationEmailOf(String username) {
        if (isUndefined(username)) return null;
        // discover may create and save a profile when user data exists but no profile does, so
        // this lookup can write.
        UserProfile profile = userProfileService.discover(username);
        return profile == null ? null : profile.getEmail();
    }

    @Timed
    public String getFullNameOf(String username) {
        if (isUndefined(username)) return null;
        UserProfile profile = userProfileService.discover(username);
        return profile == null ? null : profile.getFullName();
    }

    @Timed
    public String getFullNameOrUsernameOf(String username) {
        // Falls back to the username, unchanged, when the full name is null, empty or only
        // whitespace.
        String fullName = getFullNameOf(username);
        return isUndefined(fullName) ? username : fullName;
    }

    /**
     * Null, empty and whitespace-only strings all count as undefined.
     */
    private boolean isUndefined(String name) {
        return isEmpty(Strings.nullToEmpty(name).trim());
    }

}
