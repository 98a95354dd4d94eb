/*
 * Builds the single UserDataProvider bean once Spring has injected the application context. It
 * prefers LdapUserSearch beans, falls back to LdapAuthenticationProvider beans, and wraps
 * whichever LDAP composite it gets in a cache; with neither, the plain admin-only provider is
 * exposed uncached. Every LDAP provider shares one DefaultUserDataProvider, so administrators are
 * resolved before any directory lookup.
 */
package com.torrotro.xlrelease.userdata;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.security.ldap.authentication.LdapAuthenticationProvider;
import org.springframework.security.ldap.search.LdapUserSearch;
import org.springframework.stereotype.Service;

/**
 * Creates an UserDataProvider.
 * It intializes a LDAP provider if possible and falls back to {@link DefaultUserDataProvider} otherwise.
 *
 */
@Service
public class UserDataProviderFactoryBean implements FactoryBean<UserDataProvider>, ApplicationContextAware, InitializingBean {

    private static final Logger LOGGER = LoggerFactory.getLogger(UserDataProviderFactoryBean.class);

    private ApplicationContext context;
    private UserDataProvider provider;

    public void setApplicationContext(ApplicationContext context) throws BeansException {
        this.context = context;
    }

    /**
     * Spring calls setApplicationContext before this method, so context is set when the bean
     * lookups below run.
     */
    public void afterPropertiesSet() throws Exception {
        DefaultUserDataProvider defaultUserDataProvider = new DefaultUserDataProvider();
        CompositeLdapUserDataProvider ldapUserDataProvider = tryInitFromSpringLdapUserSearch(defaultUserDataProvider);
        // The provider-based path is tried only when no user search bean exists or building from
        // them threw; user search beans win when both kinds are present.
        if(ldapUserDataProvider == null) {
            ldapUserDataProvider = tryInitFromSpringLdapProvider(defaultUserDataProvider);
        }


        if (ldapUserDataProvider != null) {
            // Only the LDAP chain goes through the cache; the default provider answers from a
            // permission check on each call.
            provider =  new UserDataProviderCache(ldapUserDataProvider);
        } else {
            LOGGER.info("Defaulting to {}", DefaultUserDataProvider.class.getSimpleName());
            provider =  defaultUserDataProvider;
        }
    }

    @Override
    public UserDataProvider getObject() throws Exception {
        return provider;
    }

    @Override
    public Class<?> getObjectType() {
        return UserDataProvider.class;
    }

    /**
     * Returning true lets Spring hand the same provider instance to every consumer.
     */
    @Override
    public boolean isSingleton() {
        return true;
    }

    private CompositeLdapUserDataProvider tryInitFromSpringLdapProvider(DefaultUserDataProvider defaultUserDataProvider) {
        Map<String, LdapAuthenticationProvider> ldapProviders = context.getBeansOfType(LdapAuthenticationProvider.class);
        if (ldapProviders == null || ldapProviders.isEmpty()) {
            return null;
        }
        try {
            LOGGER.info("Found {} in spring context, initializing from LDAP", LdapAuthenticationProvider.class.getSimpleName());
            CompositeLdapUserDataProvider compositeLdapProvider = new CompositeLdapUserDataProvider();
            // One LdapUserDataProvider per bean, added in the map's iteration order, which sets
            // the order the composite asks them in; each constructor catches its own reflection
            // errors, so a provider is added even when its user search could not be found.
            ldapProviders.forEach((k, v) -> compositeLdapProvider.addProvider(new LdapUserDataProvider(v, defaultUserDataProvider)));
            return compositeLdapProvider;
        } catch (Exception e) {
            LOGGER.warn("Error initializing from {}", LdapAuthenticationProvider.class.getSimpleName(), e);
            return null;
        }
    }

    private CompositeLdapUserDataProvider tryInitFromSpringLdapUserSearch(DefaultUserDataProvider defaultUserDataProvider) {
        Map<String, LdapUserSearch> ldapUserSearches = context.getBeansOfType(LdapUserSearch.class);
        if (ldapUserSearches == null || ldapUserSearches.isEmpty()) {
            return null;
        }
        try {
            LOGGER.info("Found {} in spring context, initializing from LDAP", LdapUserSearch.class.getSimpleName());
            CompositeLdapUserDataProvider compositeLdapProvider = new CompositeLdapUserDataProvider();
            // Same pattern as the provider path, but each bean is used directly as the search,
            // with no reflection.
            ldapUserSearches.forEach((k,v) -> compositeLdapProvider.addProvider(new LdapUserDataProvider(v, defaultUserDataProvider)));
            return compositeLdapProvider;
        } catch (Exception e) {
            LOGGER.warn("Error initializing from {}", LdapUserSearch.class.getSimpleName(), e);
            return null;
        }
    }
}
