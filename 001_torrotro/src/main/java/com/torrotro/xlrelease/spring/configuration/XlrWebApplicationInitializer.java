/*
 * Prepares the Spring environment before the context starts. It activates the sql profile plus
 * either the cluster profiles or the default one, installs a converter that decrypts encoded
 * String properties, and appends two classpath configuration files as the lowest-precedence
 * property sources. Last, it activates the oidc or ldap profiles when their keys are present. The
 * authentication check runs after the sources are added, so keys defined only in those files can
 * switch a profile on.
 */
package com.torrotro.xlrelease.spring.configuration;

import com.torrotro.deployit.spring.HoconPropertySourceFactory;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xlrelease.config.XlrConfig;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.convert.TypeDescriptor;
import org.springframework.core.convert.converter.ConditionalGenericConverter;
import org.springframework.core.convert.support.DefaultConversionService;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.PropertySource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.support.DefaultPropertySourceFactory;
import org.springframework.core.io.support.EncodedResource;

public class XlrWebApplicationInitializer implements ApplicationContextInitializer<ConfigurableApplicationContext> {
    private static final Logger LOGGER = LoggerFactory.getLogger(XlrWebApplicationInitializer.class);

    @Override
    public void initialize(ConfigurableApplicationContext ac) {
        ConfigurableEnvironment environment = ac.getEnvironment();
        addProfiles(environment);
        // The conversion service is installed before any property is read here, so values resolved
        // later pass through the password converter.
        addConverters(environment);
        addPropertySources(environment);
        addAuthenticationProfiles(environment);
    }

    /**
     * An authentication provider whose settings the configuration holds switches on its profile.
     */
    private void addAuthenticationProfiles(ConfigurableEnvironment environment) {
        if (environment.containsProperty("xl.security.auth.providers.oidc.clientId")) {
            environment.addActiveProfile(XlrProfiles.OIDC);
        }
        if (environment.containsProperty("xl.security.auth.providers.ldap.url")) {
            environment.addActiveProfile(XlrProfiles.LDAP);
        }
    }

    private void addPropertySources(ConfigurableEnvironment environment) {
        try {
            HoconPropertySourceFactory hoconPropertySourceFactory = new HoconPropertySourceFactory();
            PropertySource propertySource =
                    hoconPropertySourceFactory.createPropertySource(XlrConfig.defaultConfigName(), new EncodedResource(new ClassPathResource(XlrConfig.defaultConfigName())));
            // addLast puts the HOCON source after every existing source, so system properties and
            // environment variables already in the list override its values.
            environment.getPropertySources().addLast(propertySource);

            DefaultPropertySourceFactory defaultPropertySourceFactory = new DefaultPropertySourceFactory();
            PropertySource defaultPS = defaultPropertySourceFactory.createPropertySource("xl-release-server.conf", new EncodedResource(new ClassPathResource("xl-release-server.conf")));
            // Appended after the HOCON source, so for a key defined in both files the HOCON value
            // wins.
            environment.getPropertySources().addLast(defaultPS);

        } catch (IOException e) {
            // Both loads share this try, so if the first throws, the second file is never added
            // and startup continues with fewer properties.
            LOGGER.error("Some properties might not be loaded correctly, see following stacktrace", e);
        }
    }

    private void addProfiles(ConfigurableEnvironment environment) {
        final XlrConfig bootConfig = XlrConfig.getInstance();

        // sql is activated whether or not clustering is on.
        environment.addActiveProfile(XlrProfiles.SQL);

        if (bootConfig.isClusterEnabled()) {
            environment.addActiveProfile(XlrProfiles.CLUSTER);
            // Cluster mode supplies a second profile name of its own, so two profiles are added
            // here besides sql.
            environment.addActiveProfile(bootConfig.clusterMode().configOption());
        } else {
            // Spring falls back to its default profile only when no profile is active, and sql is
            // already active, so default must be added explicitly.
            environment.addActiveProfile(XlrProfiles.DEFAULT);
        }
    }

    private void addConverters(ConfigurableEnvironment environment) {
        DefaultConversionService conversionService = new DefaultConversionService();
        conversionService.addConverter(new PasswordConverter());
        // DefaultConversionService keeps Spring's standard converters, so only String-to-String
        // conversion gains the password step.
        environment.setConversionService(conversionService);
    }

    private class PasswordConverter implements ConditionalGenericConverter {
        private Set<ConvertiblePair> convertiblePairs = new HashSet<>();

        @Override
        public boolean matches(TypeDescriptor sourceType, TypeDescriptor targetType) {
            TypeDescriptor stringDescriptor = TypeDescriptor.valueOf(String.class);
            return sourceType == stringDescriptor && targetType == stringDescriptor;
        }

        @Override
        public Set<ConvertiblePair> getConvertibleTypes() {
            // ConvertiblePair defines equality by its two types, so repeated calls leave the set
            // with one entry.
            convertiblePairs.add(new ConvertiblePair(String.class, String.class));
            return convertiblePairs;
        }

        @Override
        public Object convert(Object source, TypeDescriptor sourceType, TypeDescriptor targetType) {
            if (source == null) {
                return null;
            }
            // Only values the encrypter recognises as encoded and decryptable are decrypted;
            // plain-text values are returned unchanged.
            if (PasswordEncrypter.getInstance().isEncodedAndDecryptable(source.toString())) {
                return PasswordEncrypter.getInstance().decrypt(source.toString());
            } else {
                return source;
            }
        }
    }

}
