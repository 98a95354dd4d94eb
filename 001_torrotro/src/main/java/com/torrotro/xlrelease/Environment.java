/*
 * Resolves development paths and settings against the process working directory. It also picks the
 * run mode from one environment variable: isProduction is true only while RELEASEITDEVMODE is
 * unset, so any value, even an empty one, means development.
 */
package com.torrotro.xlrelease;

import java.io.File;

public class Environment {
    public static final String PLUGIN_WEB_FOLDER = "web/include";
    public static final File WEB_PATH_SRC = new File("../core/xlr-ui/app/");
    public static final File WEB_PATH_BUILD = new File("../core/xlr-ui/build/web/");
    public static final File SERVER_RESOURCES_PATH = new File("../core/xlr-ui/resources/");
    public static final File DEV_PLUGINS_PATH = new File("src/main/resources/web/");
    /**
     * These relative paths point into sibling plugin and module source trees, so they only reach
     * real folders when the process starts from the expected checkout location.
     */
    public static final File[] BUNDLED_PLUGIN_PATHS = new File[]{
            new File("../plugins/xlr-jira-plugin/src/main/resources/web/"),
            new File("../plugins/xlr-jenkins-plugin/src/main/resources/web/"),
            new File("../plugins/xlr-jenkins-plugin/src/main/resources/"),
            new File("../modules/xlr-release-summary-module/src/main/resources/web/"),
            new File("../modules/xlr-dashboard-module/src/main/resources/web/"),
            new File("../modules/xlr-groovy-module/src/main/resources/web/"),
            new File("../modules/xlr-external-script-module/src/main/resources/web/"),
            new File("../modules/xlr-activity-logs-module/src/main/resources/web/")
    };
    public static final File DEV_PLUGINS_CONVERTED_JS = new File("../core/xlr-ui/build/web/xlrelease-plugins.js");
    public static final File DEV_PLUGINS_CONVERTED_CSS = new File("../core/xlr-ui/build/web/xlrelease-plugins.css");
    /**
     * A comma-separated list of Spring locations; the classpath* prefix lets any number of
     * hotfix-context.xml files, including none, be loaded.
     */
    public static final String DEFAULT_SPRING_CONFIG = "classpath:spring" + "/xlrelease-context.xml,classpath*:hotfix-context.xml";
    public static final String DEVMODE = "RELEASEITDEVMODE";

    public static boolean isProduction() {
        return System.getenv(DEVMODE) == null;
    }
    
    public static boolean isDevelopment() {
        return !isProduction();
    }

    public static String getSpringConfig() {
        return DEFAULT_SPRING_CONFIG;
    }
}
