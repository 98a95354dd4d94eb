/*
 * Reads the product version from a properties file on the classpath, loading the file afresh on
 * every call.
 */
package com.torrotro.deployit.plumbing;

import com.google.common.base.Throwables;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.springframework.core.io.ClassPathResource;

public class CurrentVersion {
    private static final String RELEASE_PROPERTIES = "com/torrotro/deployit/release.properties";
    private static final String VERSION_PROPERTY = "version";

    public static String get() {
        ClassPathResource resource = new ClassPathResource(RELEASE_PROPERTIES);
        Properties properties = new Properties();
        try (InputStream in = resource.getInputStream()) {
            properties.load(in);
        } catch (IOException ioe) {
            // A missing file or a read failure is rethrown unchecked; a file without a version key
            // makes get() return null.
            throw Throwables.propagate(ioe);
        }
        return properties.getProperty(VERSION_PROPERTY);
    }

    public static String getNoSnapshot(){
        String version = get();
        if (version != null) {
            // Removes every "-SNAPSHOT" occurrence and leaves other text unchanged; a null version
            // stays null.
            version = version.replace("-SNAPSHOT", "");
        }
        return version;
    }
}
