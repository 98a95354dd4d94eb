// Replacement for the platform's release information (the platform library is not available):
// version and build date read from a properties resource on the class path.
package com.torrotro.deployit;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ReleaseInfo {
    private final Properties properties = new Properties();

    public ReleaseInfo(String resource) {
        try (InputStream in = ReleaseInfo.class.getClassLoader().getResourceAsStream(resource)) {
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + resource, e);
        }
    }

    public String getVersion() {
        return properties.getProperty("version");
    }

    public String getDate() {
        return properties.getProperty("date");
    }
}
