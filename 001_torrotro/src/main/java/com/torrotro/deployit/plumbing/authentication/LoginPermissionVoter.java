/*
 * Spring Security voter that decides whether an authenticated user may log in. It first makes sure
 * a profile exists for the name, then grants admins at once. Other users are granted only when
 * their profile allows login, and in that case the security context's authentication is replaced
 * by a token carrying the profile's name. Every other case is denied, and it never abstains.
 */
package com.torrotro.deployit.plumbing.authentication;

import com.torrotro.xlrelease.configuration.UserProfile;
import com.torrotro.xlrelease.security.XLReleasePermissions;
import com.torrotro.xlrelease.service.UserProfileService;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDecisionVoter;
import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public class LoginPermissionVoter implements AccessDecisionVoter<Object> {
    private static final Logger logger = LoggerFactory.getLogger(LoginPermissionVoter.class);

    private UserProfileService userProfileService;

    @Autowired
    public LoginPermissionVoter(UserProfileService userProfileService) {
        this.userProfileService = userProfileService;
    }

    @Override
    public boolean supports(ConfigAttribute attribute) {
        // Claims every attribute and, below, every secured class, so it votes on everything it is
        // asked about.
        return true;
    }

    @Override
    public boolean supports(Class<?> clazz) {
        return true;
    }

    @Override
    public int vote(Authentication authentication, Object object, Collection<ConfigAttribute> attributes) {
        String username = authentication.getName();
        logger.debug("Checking login permission for [{}]", username);
        // Runs before the admin check, so even admins get a profile created.
        userProfileService.ensureCreated(username);
        // allow anyone with the admin permission
        if (XLReleasePermissions.isAdmin(username)) {
            // Admins keep their original authentication; no replacement token is built for them.
            return ACCESS_GRANTED;
        }
        UserProfile userProfile = userProfileService.findByUsername(username);
        // A missing profile or one with login disallowed both end in ACCESS_DENIED.
        if (userProfile != null && userProfile.isLoginAllowed()) {
            logger.debug("User [{}] is authorized for login", username);

            // Preserve the details of the original authentication
            Object details = authentication.getDetails();
            String realUserName = userProfile.getName();
            // Change the principal name to the user name stored in the profile
            UsernamePasswordAuthenticationToken token = new UsernamePasswordAuthenticationToken(
                    realUserName, authentication.getCredentials(), authentication.getAuthorities());
            token.setDetails(details);

            // Side effect of voting: the current thread's authentication now reports the profile
            // name, not the name typed at login.
            SecurityContextHolder.getContext().setAuthentication(token);
            return ACCESS_GRANTED;
        } else {
            logger.error("User [{}] is not authorized for login", username);
            return ACCESS_DENIED;
        }
    }
}
