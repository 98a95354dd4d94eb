/*
 * Runs one class-path SQL script against a data source the first time init is called. Later calls
 * return at once. The flag and the run are guarded by the object's lock, so concurrent callers
 * cannot run the script twice.
 */
package com.torrotro.xlrelease.db;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

/**
 * Brings a database's schema up to date by running a class path SQL script on it, once; the scripts
 * only create what is missing, so every start may run them.
 */
public class XLReleaseDbInitializer {
    private static final Logger logger = LoggerFactory.getLogger(XLReleaseDbInitializer.class);

    private final DataSource dataSource;
    private final String script;
    private boolean initialized;

    public XLReleaseDbInitializer(DataSource dataSource, String script) {
        this.dataSource = dataSource;
        this.script = script;
    }

    public synchronized void init() {
        if (initialized) {
            return;
        }
        // The flag is set before the script runs, so if the script throws, later calls still
        // return early and do not try again.
        initialized = true;
        logger.info("Initializing database schema from {}", script);
        // ResourceDatabasePopulator splits the script on ';' by default and stops at the first
        // failing statement.
        new ResourceDatabasePopulator(new ClassPathResource(script)).execute(dataSource);
    }
}
