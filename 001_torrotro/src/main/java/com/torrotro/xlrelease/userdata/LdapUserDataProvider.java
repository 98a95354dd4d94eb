/*
 * Looks up a user's email and display name in an LDAP directory, after first deferring to the
 * default provider so administrators are answered without a directory query. The user search is
 * either given directly as an LdapUserSearch or pulled out of an LdapAuthenticationProvider by
 * reflection. getUserData runs the search, then reads the mail and displayName attributes, and
 * either of them may come back null.
 */
package com.torrotro.xlrelease.userdata;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.ldap.authentication.AbstractLdapAuthenticator;
import org.springframework.security.ldap.authentication.BindAuthenticator;
import org.springframework.security.ldap.authentication.LdapAuthenticationProvider;
import org.springframework.security.ldap.search.LdapUserSearch;

/**
 * Retrieves user data like email and full name from an LDAP directory.
 * Both email and full name are optional and may not be returned by the provider if LDAP does not hold this data for the current user.
 *
 * Obviously this works when an external LDAP directory is used for authentication.
 */
public class LdapUserDataProvider implements UserDataProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger(LdapUserDataProvider.class);
    /**
     * Not final because the reflective constructor assigns it inside a try; if that lookup fails
     * it stays null, and each later search then ends up in the generic catch of
     * getDirContextOperations.
     */
    private LdapUserSearch userSearch;
    private final DefaultUserDataProvider defaultUserDataProvider;

    LdapUserDataProvider(LdapAuthenticationProvider authProvider, DefaultUserDataProvider defaultUserDataProvider) {
        // The user search is only reachable through private methods of the provider and its authenticator.
        try {
            // The authenticator is cast to BindAuthenticator, and getUserSearch is looked up on
            // AbstractLdapAuthenticator because that is the class declaring it; getDeclaredMethod
            // does not find inherited methods.
            BindAuthenticator authenticator = invokePrivateMethod(authProvider, LdapAuthenticationProvider.class, "getAuthenticator", BindAuthenticator.class);
            userSearch = invokePrivateMethod(authenticator, AbstractLdapAuthenticator.class, "getUserSearch", LdapUserSearch.class);
        } catch (Exception ex) {
            LOGGER.warn("Error constructing LdapUserDataProvider", ex);
        }
        this.defaultUserDataProvider = defaultUserDataProvider;
    }

    LdapUserDataProvider(LdapUserSearch userSearch, DefaultUserDataProvider defaultUserDataProvider) {
        this.userSearch = userSearch;
        this.defaultUserDataProvider = defaultUserDataProvider;
    }

    @Override
    public UserData getUserData(String username) {
        UserData defaultUserData = defaultUserDataProvider.getUserData(username);
        // Admins return here, so an admin name never reaches LDAP.
        if (defaultUserData.isFound()) {
            return defaultUserData;
        }
        DirContextOperations data = getDirContextOperations(username);
        if (data == null) {
            return UserData.NOT_FOUND;
        }
        // The two reads are independent: a missing or non-string attribute gives null for that
        // field only, and the result still counts as found.
        String email = readAttribute(username, data, "mail");
        String fullName = readAttribute(username, data, "displayName");

        LOGGER.info("Email: {} and displayName: {} have been read from LDAP", email, fullName);
        return new UserData(email, fullName);
    }

    private DirContextOperations getDirContextOperations(String username) {
        try {
            return userSearch.searchForUser(username);
        } catch (UsernameNotFoundException e) {
            return null;
        } catch (Exception e) {
            LOGGER.warn("Error accessing LDAP server", e);
            return null;
        }
    }

    private String readAttribute(String username, DirContextOperations data, String attribute) {
        if (data == null) {
            return null;
        }
        if (data.attributeExists(attribute)) {
            try {
                return data.getStringAttribute(attribute);
            } catch (ClassCastException e) {
                LOGGER.warn("'{}' attribute of LDAP entry for user {} should be a String", attribute, username);
                return null;
            }
        } else {
            LOGGER.warn("LDAP entry for user {} has no '{}' attribute", username, attribute);
        }
        return null;
    }

    private static <T, R> R invokePrivateMethod(Object target, Class<T> targetClass, String methodName, Class<R> returnType) throws Exception {
        // Only methods without parameters are looked up; setAccessible opens the private method,
        // and cast turns an unexpected return type into a ClassCastException.
        Method method = targetClass.getDeclaredMethod(methodName);
        method.setAccessible(true);
        return returnType.cast(method.invoke(target));
    }
}
