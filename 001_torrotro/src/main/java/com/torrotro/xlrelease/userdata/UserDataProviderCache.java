/*
 * Memoizes each username's result from the wrapped provider for 30 minutes after it is loaded,
 * NOT_FOUND answers included, so a user added to LDAP can stay unknown until expiry or clearCache.
 */
package com.torrotro.xlrelease.userdata;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Caches all user data retrieved from an UserDataProvider.
 */
public class UserDataProviderCache implements UserDataProvider {
    private static final int EXPIRATION_DELAY_IN_MINUTES = 30;
    private UserDataProvider userDataProvider;

    UserDataProviderCache(UserDataProvider userDataProvider) {
        this.userDataProvider = userDataProvider;
    }

    public void clearCache() {
        userDataCache.invalidateAll();
    }

    /**
     * Although declared after the constructor, this initializer runs before the constructor body;
     * the loader reads userDataProvider only when a miss triggers load, and by then it is set.
     */
    private LoadingCache<String, UserData> userDataCache = CacheBuilder.newBuilder()
            .expireAfterWrite(EXPIRATION_DELAY_IN_MINUTES, TimeUnit.MINUTES)
            .build(new CacheLoader<String, UserData>() {
                @Override
                public UserData load(String username) throws Exception {
                    // A LoadingCache throws if load returns null, so the wrapped provider has to
                    // return NOT_FOUND for unknown users.
                    return userDataProvider.getUserData(username);
                }
            });

    @Override
    public UserData getUserData(String username) {
        try {
            return userDataCache .get(username);
        } catch (ExecutionException e) {
            throw new RuntimeException(e); // should never happen
        }
    }
}
