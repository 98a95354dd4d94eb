// Replacement for the platform's upgrade version (the platform library is not available): a
// component's version, ordered by its numeric parts ("3.10.0" after "3.9.1"); a "-SNAPSHOT" or
// other qualifier is left out of the order.
package com.torrotro.deployit.server.api.upgrade;

import java.util.Objects;

public class Version implements Comparable<Version> {
    private final String component;
    private final String version;

    private Version(String component, String version) {
        this.component = component;
        this.version = version;
    }

    public static Version valueOf(String component, String version) {
        if (version == null || !version.matches("\\d+(\\.\\d+)*(-.*)?")) {
            throw new IllegalArgumentException("Invalid version '" + version + "' of " + component);
        }
        return new Version(component, version);
    }

    public String getComponent() {
        return component;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public int compareTo(Version other) {
        String[] mine = version.split("-")[0].split("\\.");
        String[] theirs = other.version.split("-")[0].split("\\.");
        for (int i = 0; i < Math.max(mine.length, theirs.length); i++) {
            int a = i < mine.length ? Integer.parseInt(mine[i]) : 0;
            int b = i < theirs.length ? Integer.parseInt(theirs[i]) : 0;
            if (a != b) {
                return Integer.compare(a, b);
            }
        }
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Version && component.equals(((Version) o).component) && compareTo((Version) o) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(component, version.split("-")[0].replaceAll("(\\.0)+$", ""));
    }

    @Override
    public String toString() {
        return component + " " + version;
    }
}
