/*
 * Starts the server from the command line: main parses the launch options, locates the server
 * configuration file and hands both to start. start logs release info, registers the BouncyCastle
 * provider, then runs the setup wizard, the server, or setup followed by the server when no
 * configuration file exists. Starting the server loads the configuration and encryption key, then
 * initializes permissions, checks the HTTP port and starts the server.
 */
package com.torrotro.xlrelease;

import com.torrotro.deployit.ReleaseInfo;
import com.torrotro.deployit.ServerConfigFile;
import com.torrotro.deployit.ServerConfiguration;
import com.torrotro.deployit.plumbing.RequestLocal;
import com.torrotro.deployit.util.DeployitKeyStoreException;
import com.torrotro.deployit.util.DeployitKeys;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xlrelease.config.XlrConfig;
import com.torrotro.xlrelease.security.XLReleasePermissions;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumSet;

import javax.crypto.SecretKey;
import javax.servlet.DispatcherType;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ResourceUtils;

public class XLReleaseBootstrapper {
    private final ServerConfigFile configFile;

    private final XLReleaseServerLaunchOptions launchOptions;

    /**
     * Only seeds the defaults offered by setup; a running server takes its port from the loaded
     * configuration.
     */
    private static final int DEFAULT_PORT = 5516;

    public XLReleaseBootstrapper(XLReleaseServerLaunchOptions launchOptions, ServerConfigFile configFile) {
        this.launchOptions = launchOptions;
        this.configFile = configFile;
    }

    public static void main(String[] args) {
        long startTimestamp = System.currentTimeMillis();
        XLReleaseServerLaunchOptions launchOptions = XLReleaseServerLaunchOptions.parseCommandLine(args);

        // A null parse result ends main without starting anything and without an error exit code.
        if (launchOptions == null) {
            return;
        }
        try {
            // ResourceUtils turns the boot-configured location, which may carry a classpath:
            // prefix, into a File.
            File serverConfFile = ResourceUtils.getFile(XlrConfig.bootConfig().confFile_location());
            ServerConfigFile confFile = new ServerConfigFile(serverConfFile);
            new XLReleaseBootstrapper(launchOptions, confFile).start(startTimestamp);

        } catch (Exception e) {
            logger.error("Could not start {}", "XL Release", e);
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }

    private void start(long startTimestamp) {
        outputReleaseInfo();
        Security.addProvider(new BouncyCastleProvider());

        logger.info("Reading configuration file from: " + configFile);
        if (launchOptions.isDoSetup()) {
            startSetup();
        } else {
            // With no configuration file, the setup wizard runs first and the server then starts
            // anyway.
            if (!configFile.exists()) {
                logger.warn("Configuration not found...");
                startSetup();
            }
            startServer(startTimestamp);
        }
    }

    private static void outputReleaseInfo() {
        ReleaseInfo releaseInfo = new ReleaseInfo("com/torrotro/deployit/release.properties");
        logger.info("{} version {} (built at {})", new Object[]{"XL Release", releaseInfo.getVersion(), releaseInfo.getDate()});
        logger.info("(c) 2012-{} Acme Software\n",
                new SimpleDateFormat("yyyy").format(new Date()));

        if(Environment.isDevelopment()) {
            logger.warn(" DEVELOPMENT MODE");
        }
    }

    private void startSetup() {
        ServerConfiguration serverDefaults = new ServerConfiguration();
        serverDefaults.setHttpPort(DEFAULT_PORT);

        logger.info("Initializing Repository");
        XLReleaseSetup setupWizard = new XLReleaseSetup("XL Release", configFile, launchOptions, serverDefaults);
        setupWizard.run();
    }

    private void startServer(long startTimestamp) {
        logger.info("Starting server...");
        try {

            ServerConfiguration config = loadConfigAndInitPasswordEncryptionKey();
            XLReleasePermissions.init();
            checkPortAvailable(config);
            XLReleaseServer server = new XLReleaseServer("XL Release", config, Environment.getSpringConfig(), config.getWebContextRoot(), launchOptions);
            // Registered on every path for plain requests only, and before start, so forwards and
            // includes bypass the RequestLocal filter.
            server.getContext().addFilter(RequestLocal.class, "*", EnumSet.of(DispatcherType.REQUEST));
            server.start(startTimestamp);
        } catch (Throwable e) {
            logger.error("Fatal error starting server", e);
        }
    }

    /**
     * Calls System.exit(1) on failure instead of throwing, so no caller's catch sees these errors.
     */
    private void checkPortAvailable(ServerConfiguration config) {
        InetAddress address = null;
        try {
            address = InetAddress.getByName(config.getHttpBindAddress());
        } catch (UnknownHostException e) {
            logger.error("Cannot start {}; invalid bind address: {}", "XL Release", config.getHttpBindAddress());
            System.exit(1);
        }
        if (!isPortAvailable(config.getHttpPort(), address)) {
            logger.error("Cannot start {}; port {} already in use.", "XL Release", config.getHttpPort());
            logger.error("Perhaps another instance of {} is running.", "XL Release");
            System.exit(1);
        }
    }

    private static boolean isPortAvailable(int port, InetAddress address) {
        try {
            // Probes the port by binding a socket with backlog 1 on the configured address and
            // closing it; any exception, not just a port clash, counts as unavailable.
            ServerSocket socket = new ServerSocket(port, 1, address);
            socket.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private ServerConfiguration loadConfigAndInitPasswordEncryptionKey() {
        ServerConfiguration config = configFile.loadConfig(false, false);
        String repositoryKeyStorePassword = null;
        // A keystore password given on the command line overrides the one stored in the
        // configuration.
        if (launchOptions.getRepositoryKeystorePassword() != null) {
            repositoryKeyStorePassword = launchOptions.getRepositoryKeystorePassword();
        } else {
            repositoryKeyStorePassword = config.getRepositoryKeyStorePassword();
        }

        try {
            SecretKey passwordEncryptionKey = DeployitKeys.getPasswordEncryptionKey(repositoryKeyStorePassword);
            PasswordEncrypter.init(passwordEncryptionKey);
        } catch (DeployitKeyStoreException e) {
            // The cause is dropped; only this message reaches the catch in startServer, which logs
            // it.
            throw new RuntimeException("Could not load the encryption key. The server will not start.");
        }

        config.loadEncryptedPasswords();
        configFile.saveDirtyConfiguration(config);
        return config;
    }

    private final static Logger logger = LoggerFactory.getLogger(XLReleaseBootstrapper.class);
}
