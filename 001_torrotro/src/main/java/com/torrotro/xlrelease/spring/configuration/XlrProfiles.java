package com.torrotro.xlrelease.spring.configuration;

/**
 * Names of the Spring profiles that XlrWebApplicationInitializer activates at startup.
 */
public class XlrProfiles {
    /**
     * The default profile
     */
    public static final String DEFAULT = "default";

    /**
     * Spring profile that enables the cluster configuration
     */
    public static final String CLUSTER = "cluster";

    /**
     * Spring profile that enables relational database storage
     */
    public static final String SQL = "sql";

    /**
     * Spring profile that enables single sign-on through OpenID Connect
     */
    public static final String OIDC = "oidc";

    /**
     * Spring profile that enables login against an LDAP directory
     */
    public static final String LDAP = "ldap";
}
