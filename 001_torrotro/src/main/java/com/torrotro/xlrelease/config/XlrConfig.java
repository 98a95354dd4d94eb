/*
 * Holds the server settings as a single lazily built instance, and typed getters read fixed paths
 * from it. The file is parsed from the class path and passed through ConfigFactory.load, which
 * puts system properties above it. Because the Config is built only once, later changes to system
 * properties are not seen. A missing path or a value of the wrong type makes the getter throw a
 * Typesafe ConfigException.
 */
package com.torrotro.xlrelease.config;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.time.Duration;

/**
 * The server's settings: the HOCON defaults of {@link #defaultConfigName()} on the class path,
 * overridden by Java system properties of the same path (for example -Dxl.repository.workDir=...).
 */
public class XlrConfig {
    private static final String DEFAULT_CONFIG_NAME = "server-defaults.conf";
    /**
     * Set only inside the synchronized getInstance, so every caller shares the one object once it
     * exists.
     */
    private static XlrConfig instance;

    private final Config config;

    private XlrConfig(Config config) {
        this.config = config;
    }

    public static String defaultConfigName() {
        return DEFAULT_CONFIG_NAME;
    }

    /**
     * The synchronized check-then-create makes concurrent first calls build exactly one instance.
     * Every later call returns that same instance.
     */
    public static synchronized XlrConfig getInstance() {
        if (instance == null) {
            instance = new XlrConfig(ConfigFactory.load(ConfigFactory.parseResources(DEFAULT_CONFIG_NAME)));
        }
        return instance;
    }

    /**
     * The settings that the start reads before anything else.
     */
    public static XlrConfig bootConfig() {
        return getInstance();
    }

    public String confFile_location() {
        return config.getString("xl.confFile.location");
    }

    public ClusterMode clusterMode() {
        return ClusterMode.fromConfigOption(config.getString("xl.cluster.mode"));
    }

    public boolean isClusterEnabled() {
        // Every mode except "default" counts as clustered, which today means only hot-standby.
        return clusterMode() != ClusterMode.DEFAULT;
    }

    public Repository repository() {
        // Returns a new view each time. The view reads the enclosing config whenever it is called,
        // so it holds no state of its own.
        return new Repository();
    }

    public boolean repository_decryptPasswords() {
        return config.getBoolean("xl.repository.decryptPasswords");
    }

    public boolean initialization_createSampleTemplates() {
        return config.getBoolean("xl.initialization.createSampleTemplates");
    }

    public Duration durations_scriptOutputPollingInterval() {
        // getDuration accepts HOCON duration strings such as "5 seconds" or "500 ms".
        return config.getDuration("xl.durations.scriptOutputPollingInterval");
    }

    public Duration durations_customScriptTaskScheduleInterval() {
        return config.getDuration("xl.durations.customScriptTaskScheduleInterval");
    }

    public class Repository {
        public String workDir() {
            return config.getString("xl.repository.workDir");
        }
    }

    public enum ClusterMode {
        DEFAULT("default"), HOT_STANDBY("hot-standby");

        private final String configOption;

        ClusterMode(String configOption) {
            this.configOption = configOption;
        }

        public String configOption() {
            return configOption;
        }

        /**
         * The match is exact and case-sensitive, so "Hot-Standby" or a null option falls through
         * to the exception.
         */
        static ClusterMode fromConfigOption(String option) {
            for (ClusterMode mode : values()) {
                if (mode.configOption.equals(option)) {
                    return mode;
                }
            }
            throw new IllegalArgumentException("Unknown cluster mode: " + option);
        }
    }
}
