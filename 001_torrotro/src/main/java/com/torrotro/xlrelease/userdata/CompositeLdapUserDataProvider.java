/*
 * Asks a list of LDAP user data providers in the order they were added and returns the first
 * answer other than NOT_FOUND.
 */
package com.torrotro.xlrelease.userdata;

import java.util.ArrayList;
import java.util.List;

class CompositeLdapUserDataProvider implements UserDataProvider {
    private List<LdapUserDataProvider> providers = new ArrayList<>();

    void addProvider(LdapUserDataProvider provider) {
        providers.add(provider);
    }

    @Override
    public UserData getUserData(String username) {
        for (LdapUserDataProvider provider : providers) {
            UserData userData = provider.getUserData(username);
            // Identity check against the shared NOT_FOUND instance; an empty providers list falls
            // straight through to it.
            if (userData != UserData.NOT_FOUND) {
                return userData;
            }
        }
        return UserData.NOT_FOUND;
    }
}
