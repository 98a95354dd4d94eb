/*
 * Spring configuration that reads the repository configuration file named by XlrConfig as XML
 * properties. It builds two databases from the file's "repository.*" and "archive.*" keys. Each
 * database has schema initializers that run at bean creation, and the JdbcTemplates depend on them
 * so the tables exist before any query. The repository JdbcTemplate then backs version tracking,
 * initialization and upgrades, and the repository adapter resolves references through CiStorage
 * reads.
 */
package com.torrotro.xlrelease.spring.configuration;

import com.torrotro.deployit.core.rest.resteasy.WorkdirFilter;
import com.torrotro.deployit.engine.spi.services.RepositoryFactory;
import com.torrotro.deployit.plumbing.CurrentVersion;
import com.torrotro.deployit.repository.RepositoryAdapter;
import com.torrotro.deployit.repository.WorkDirContext;
import com.torrotro.deployit.upgrade.RepositoryInitializer;
import com.torrotro.deployit.upgrade.Upgrader;
import com.torrotro.xlplatform.repository.RepositoryConfigurationSource;
import com.torrotro.xlplatform.upgrade.RepositoryVersionService;
import com.torrotro.xlrelease.PlaceholderReplacingRepositoryConfigurationSource;
import com.torrotro.xlrelease.config.XlrConfig;
import com.torrotro.xlrelease.db.XLReleaseDbInitializer;
import com.torrotro.xlrelease.repository.CiStorage;
import com.torrotro.xlrelease.upgrade.XLReleaseUpgrader;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.Primary;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.util.ResourceUtils;

/**
 * Storage: the repository database (live data) and the archive database, as the repository
 * configuration names them; their schema initializers; the component versions, initializations
 * and upgrades; the repository that references resolve against; the work directories.
 */
@Configuration
public class RepositoryConfiguration {
    private static final Logger logger = LoggerFactory.getLogger(RepositoryConfiguration.class);

    @Bean
    public RepositoryConfigurationSource repositoryConfigurationSource(XlrConfig xlrConfig) throws IOException {
        // ResourceUtils.getFile accepts a "classpath:" location, a file URL or a plain path and
        // resolves it to a File.
        return new PlaceholderReplacingRepositoryConfigurationSource(ResourceUtils.getFile(xlrConfig.confFile_location()));
    }

    @Bean
    public Properties repositoryProperties(RepositoryConfigurationSource source) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = source.getInputStream()) {
            // loadFromXML expects the java.util.Properties XML format; try-with-resources closes
            // the stream even when parsing fails.
            properties.loadFromXML(in);
        }
        return properties;
    }

    @Bean
    @Primary
    public DataSource xlrRepositoryDataSource(@Qualifier("repositoryProperties") Properties properties) {
        return dataSource(properties, "repository");
    }

    @Bean
    public DataSource reportingDataSource(@Qualifier("repositoryProperties") Properties properties) {
        return dataSource(properties, "archive");
    }

    private static DataSource dataSource(Properties properties, String name) {
        // For name "archive" the keys read are archive.url, archive.username and archive.password,
        // and a missing key gives null. DriverManagerDataSource opens a new connection on each
        // request, without a pool.
        return new DriverManagerDataSource(properties.getProperty(name + ".url"), properties.getProperty(name + ".username"), properties.getProperty(name + ".password"));
    }

    @Bean
    @Primary
    @DependsOn({"xlrMigrationsDbInitializer", "xlrRepositoryDbInitializer"})
    public JdbcTemplate xlrRepositoryJdbcTemplate(@Qualifier("xlrRepositoryDataSource") DataSource dataSource) {
        return new JdbcTemplate(dataSource);
    }

    /**
     * Waits for the archive schema script before the template can be used.
     */
    @Bean
    @DependsOn("reportingDbInitializer")
    public JdbcTemplate reportingJdbcTemplate(@Qualifier("reportingDataSource") DataSource dataSource) {
        return new JdbcTemplate(dataSource);
    }

    /**
     * The schema initializers run as soon as they are made, before the JdbcTemplates that use the
     * tables; ServiceStarter's later calls find them done.
     */
    @Bean(initMethod = "init")
    public XLReleaseDbInitializer xlrMigrationsDbInitializer(@Qualifier("xlrRepositoryDataSource") DataSource dataSource) {
        return new XLReleaseDbInitializer(dataSource, "db/migrations.sql");
    }

    @Bean(initMethod = "init")
    public XLReleaseDbInitializer xlrRepositoryDbInitializer(@Qualifier("xlrRepositoryDataSource") DataSource dataSource) {
        return new XLReleaseDbInitializer(dataSource, "db/repository.sql");
    }

    @Bean(initMethod = "init")
    public XLReleaseDbInitializer reportingDbInitializer(@Qualifier("reportingDataSource") DataSource dataSource) {
        return new XLReleaseDbInitializer(dataSource, "db/reporting.sql");
    }

    @Bean
    public RepositoryVersionService repositoryVersionService(@Qualifier("xlrRepositoryJdbcTemplate") JdbcTemplate jdbcTemplate) {
        return new RepositoryVersionService(jdbcTemplate);
    }

    @Bean
    public RepositoryInitializer repositoryInitializer(RepositoryVersionService repositoryVersionService) {
        // The initializer and the upgrader below are both given CurrentVersion.getNoSnapshot(), so
        // they work against the same version.
        return new RepositoryInitializer(repositoryVersionService, CurrentVersion.getNoSnapshot());
    }

    /**
     * Upgrades run at start without asking: the server is started unattended.
     */
    @Bean
    public Upgrader upgrader(RepositoryVersionService repositoryVersionService) {
        // Confirmation callback that logs the pending upgrades and returns true every time.
        Upgrader upgrader = new XLReleaseUpgrader(pendingUpgrades -> {
            logger.info("Running upgrades {}", pendingUpgrades);
            return true;
        }, false, repositoryVersionService);
        upgrader.setCurrentVersion(CurrentVersion.getNoSnapshot());
        return upgrader;
    }

    /**
     * The repository that references of items read from requests or imports are resolved against.
     */
    @Bean
    public RepositoryAdapter repositoryAdapter(CiStorage ciStorage) {
        // References are resolved by passing their id to ciStorage::read.
        return new RepositoryAdapter(ciStorage::read);
    }

    @Bean
    public RepositoryFactory repositoryFactory(RepositoryAdapter repositoryAdapter) {
        // Every call returns the same adapter; the factory never creates a new one.
        return () -> repositoryAdapter;
    }

    @Bean
    public WorkDirContext workDirContext(XlrConfig xlrConfig) {
        // Work directories go under the configured repository workDir.
        return new WorkDirContext(xlrConfig.repository().workDir());
    }

    @Bean
    public WorkdirFilter workdirFilter() {
        return new WorkdirFilter();
    }
}
