/*
 * Runs an interactive console setup that builds, edits or resets a server configuration and saves
 * it to a config file. run chooses between two paths. The reinitialize path resets the settings to
 * defaults, keeping the HTTP port, and can overlay a properties file. It then writes and reloads
 * the file and deletes the repository and archive directories. The full setup path asks a series
 * of questions that change the shared ServerConfiguration and two generation flags. After the user
 * confirms, it sets up PasswordEncrypter with a key, writes the file, optionally runs keytool and
 * reloads. In both paths PasswordEncrypter.init runs before the configuration file is written.
 */
package com.torrotro.xlrelease;

import com.torrotro.deployit.ServerConfigFile;
import com.torrotro.deployit.ServerConfiguration;
import com.torrotro.deployit.booter.local.utils.Closeables;
import com.torrotro.deployit.setup.SetupHelperMethods;
import com.torrotro.deployit.util.DeployitKeyStore;
import com.torrotro.deployit.util.DeployitKeys;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.overthere.util.OverthereUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.Properties;

import javax.crypto.SecretKey;

import static com.torrotro.deployit.booter.local.utils.Strings.isEmpty;
import static com.torrotro.deployit.setup.SetupHelperMethods.printEmptyLine;
import static com.torrotro.overthere.util.OverthereUtils.checkState;

public class XLReleaseSetup {

    /**
     * Name shown in every prompt; it also becomes the O= part of the generated certificate's
     * distinguished name.
     */
    private final String serverName;

    /**
     * Target of every read and write; whether it exists decides if the edit-existing prompt
     * appears at all.
     */
    private final ServerConfigFile serverConfigFile;

    /**
     * Supplies the reinitialize and force switches, the repository keystore password and the
     * optional defaults file path.
     */
    private final XLReleaseServerLaunchOptions launchOptions;
    /**
     * Not final because it is replaced by serverConfigFile.loadConfig() after each write; until
     * then the question methods change this object in place.
     */
    private ServerConfiguration configuration;

    /**
     * Controls both the server URL question and its line in the review; this class never sets it
     * to false.
     */
    private boolean askServerUrl = true;
    /**
     * Set by askToGenerateKeys. When true, keytool runs only after the configuration is saved, and
     * the review shows "will be generated" instead of the keystore details. Its current value is
     * also the default answer for an existing configuration.
     */
    private boolean generateKeyStore;

    /**
     * Set by askToCreatePasswordEncryptionKey; when true, a new random keystore is created under
     * conf only after the user confirms the review.
     */
    private boolean generatePasswordEncryptionKey;
    /**
     * Stays null unless a new key is requested; once one is, it is passed as the keystore password
     * when the key is generated.
     */
    private String passwordEncryptionKeyPassword;


    /**
     * Only stores its arguments; nothing is prompted, read or written until run is called.
     */
    public XLReleaseSetup(final String serverName, final ServerConfigFile serverConfigFile, final XLReleaseServerLaunchOptions launchOptions, final ServerConfiguration serverConfiguration) {
        this.serverName = serverName;
        this.serverConfigFile = serverConfigFile;
        this.launchOptions = launchOptions;
        this.configuration = serverConfiguration;
    }

    public void run() {
        if (launchOptions.isReinitialize()) {
            reinitialize();
        } else {
            runComplete();
        }
    }

    /**
     * Unless force is set, the user must agree, with false as the default answer, before anything
     * is changed.
     */
    private void reinitialize() {
        if (!launchOptions.isForce()) {
            System.out.println("The -reinitialize will only work with a default repository setup and not when XL Release is configured with an external database.");
            System.out.println("Are you sure you want to continue (yes or no)?");
            if (!SetupHelperMethods.getBooleanResponse(false)) {
                return;
            }
        }
        String repositoryKeystorePassword = launchOptions.getRepositoryKeystorePassword();
        SecretKey passwordEncryptionKey = null;
        // A supplied keystore password means a fresh random keystore is generated in conf and its
        // key is used; otherwise the key comes from DeployitKeys using the null password.
        if (null != repositoryKeystorePassword) {
            DeployitKeyStore.generateRandomKeyStore(new File("conf"), repositoryKeystorePassword);
            passwordEncryptionKey = DeployitKeyStore.getPasswordEncryptionKey();
        } else {
            passwordEncryptionKey = DeployitKeys.getPasswordEncryptionKey(repositoryKeystorePassword);
        }
        PasswordEncrypter.init(passwordEncryptionKey);
        // Defaults are applied first, then written, then reloaded, so the repository is wiped only
        // after the reset configuration is on disk.
        useDefaultValues(launchOptions.getDefaultsFile());
        serverConfigFile.writeConfiguration(configuration);
        configuration = serverConfigFile.loadConfig();
        initializeRepository();
        System.out.println("Finished reinitialization.");

    }

    /**
     * Applies built-in defaults and then, optionally, property overrides from a file, keeping the
     * current HTTP port through the reset.
     */
    private void useDefaultValues(String defaultsFile) {
        int httpPort = configuration.getHttpPort();
        // setDefaults would also overwrite the port, so it is saved before and restored after; for
        // example, port 5516 is still 5516 afterwards.
        configuration.setDefaults();
        configuration.setHttpPort(httpPort);

        if (defaultsFile != null) {
            File file = new File(defaultsFile);
            // A missing defaults file stops reinitialization here through checkState, before any
            // file is written.
            checkState(file.exists(), "The given file [%s] with defaults does not exist.", defaultsFile);
            Properties properties = new Properties();
            FileInputStream inStream = null;
            try {
                inStream = new FileInputStream(file);
                properties.load(inStream);
            } catch (IOException e) {
                throw new RuntimeException("Cannot load [" + file + "] to read defaults from.");
            } finally {
                // Also handles a null stream, which is what remains when FileInputStream itself
                // throws.
                Closeables.closeQuietly(inStream);
            }
            // Loaded properties are applied after the defaults, so any key in the file overrides
            // the matching default.
            configuration.load(properties);
        }
    }

    /**
     * Guided setup. Nothing is written to disk until reviewAndConfirm returns true, so "Aborting
     * setup." leaves the existing files as they were.
     */
    private void runComplete() {
        System.out.println("\nWelcome to the " + serverName + " setup.");
        System.out.println("You can always exit by typing 'exitsetup'.");
        System.out.println("To re-run this setup and make changes to the " + serverName + " configuration you can run run.cmd -setup on Windows or run.sh -setup on Unix.");

        boolean editingExistingConfiguration = false;
        // The && means the edit question is asked only when a file exists. Answering no keeps the
        // configuration object as it was passed in, so setup starts fresh.
        if (serverConfigFile.exists() && askDoYouWantToEditTheExistingConfiguration()) {
            // The encrypter is set up before readIntoConfiguration so that stored values can be
            // read with the existing key.
            SecretKey passwordEncryptionKey = DeployitKeys.getPasswordEncryptionKey(launchOptions.getRepositoryKeystorePassword());
            PasswordEncrypter.init(passwordEncryptionKey);
            serverConfigFile.readIntoConfiguration(configuration);
            editingExistingConfiguration = true;
        }

        // Simple setup on a new configuration asks only for the admin password and key; on an
        // existing one it just fills thread counts that are 0. The advanced path never asks these
        // two questions for an existing configuration.
        if (askToUseSimpleSetup()) {
            if (!editingExistingConfiguration) {
                askAdminPassword();
                askToCreatePasswordEncryptionKey();
            } else {
                upgradeConfigurationWithDefaultValues();
            }
        } else {
            if (!editingExistingConfiguration) {
                askAdminPassword();
                askToCreatePasswordEncryptionKey();
            }

            // Keystore and mutual SSL questions are reached only when SSL is enabled, and
            // truststore questions only when mutual SSL is also enabled.
            if (askToEnableSsl()) {
                if (askToGenerateKeys()) {
                    setDefaultKeyStoreSettings();
                } else {
                    askKeyStoreSettings();
                }

                if (askToEnableMutualSsl()) {
                    askTrustStoreSettings();
                }
            }

            // The HTTP port question comes after the SSL question because its default depends on
            // whether SSL is on.
            askHttpBindAddressForJetty();

            askHttpPortForJetty();
            askWebContextRoot();
            askServerUrl();
            askMinumAmountOfThreads();
            askMaximumAmountOfThreads();
        }

        if (reviewAndConfirm()) {
            SecretKey passwordEncryptionKey = null;
            // The key is generated here rather than when asked for, so declining the review never
            // creates a keystore.
            if (generatePasswordEncryptionKey) {
                DeployitKeyStore.generateRandomKeyStore(new File("conf"), passwordEncryptionKeyPassword);
                passwordEncryptionKey = DeployitKeyStore.getPasswordEncryptionKey();
            } else {
                passwordEncryptionKey = DeployitKeys.getPasswordEncryptionKey(launchOptions.getRepositoryKeystorePassword());
            }
            PasswordEncrypter.init(passwordEncryptionKey);

            System.out.println("Saving to " + serverConfigFile);
            serverConfigFile.writeConfiguration(configuration);
            System.out.println("Configuration saved.");

            // keytool runs after the configuration is saved; if it fails, only a warning is
            // printed and the saved configuration stays.
            if (generateKeyStore) {
                generateKeyStore();
            }
            configuration = serverConfigFile.loadConfig();
            System.out.println("You can now start your " + serverName + " by executing the command run.cmd on Windows or run.sh on Unix.");
            System.out.println("Note: If your " + serverName + " is running please restart it.");
            System.out.println("Finished setup.");
        } else {
            System.out.println("Aborting setup.");
        }

    }

    /**
     * Prints a summary of the pending settings and returns the user's yes or no, with yes as the
     * default. The keystore lines appear only when SSL is on and no keystore is being generated.
     */
    private boolean reviewAndConfirm() {
        printEmptyLine();
        System.out.println("Do you agree with the following settings for " + serverName + " and would you like to save them?");
        System.out.println("Changes will be saved in " + serverConfigFile.getName());
        System.out.println("\tSSL will be " + (configuration.isSsl() ? "enabled" : "disabled"));
        if (configuration.isSsl()) {
            if (generateKeyStore) {
                System.out.println("\tKeystore will be generated");
            } else {
                System.out.println("\tKeystore path is " + configuration.getKeyStorePath());
                System.out.println("\tKeystore password is " + configuration.getKeyStorePassword());
                System.out.println("\tKeystore key password is " + configuration.getKeyStoreKeyPassword());
            }
        }
        System.out.println("\tHTTP bind address is " + configuration.getHttpBindAddress());
        System.out.println("\tHTTP port is " + configuration.getHttpPort());
        System.out.println("\tContext root is " + configuration.getWebContextRoot());
        if (askServerUrl) {
            System.out.println("\tPublic Server URL is " + configuration.getServerUrl());
        }
        System.out.println("\tHTTP server will use a minimum of " + configuration.getMinThreads() + " and a maximum of " + configuration.getMaxThreads() + " threads");
        if (generatePasswordEncryptionKey) {
            System.out.println("\tPassword encryption key will be generated.");
        }
        return SetupHelperMethods.getBooleanResponse(true);
    }

    /**
     * Defaults to yes; true means the saved file will be read into the configuration.
     */
    private boolean askDoYouWantToEditTheExistingConfiguration() {
        printEmptyLine();
        System.out.println("An existing " + serverName + " configuration was found. Do you want to edit it?");
        System.out.println("Options are yes or no. (selecting no will create an empty configuration)");
        boolean useOldConfig = SetupHelperMethods.getBooleanResponse(true);
        if (useOldConfig) {
            System.out.println("Editing the exisiting configuration.");
        } else {
            System.out.println("Starting configuration from scratch.");
        }
        return useOldConfig;
    }

    /**
     * Treats a thread count of 0 as unset. For example, min 0 and max 200 becomes min 30 and max
     * 200, and values that are already set are never changed.
     */
    private void upgradeConfigurationWithDefaultValues() {
        if (configuration.getMinThreads() == 0) {
            configuration.setMinThreads(30);
        }

        if (configuration.getMaxThreads() == 0) {
            configuration.setMaxThreads(150);
        }
    }

    /**
     * Defaults to yes; a password is asked for only when a new key is wanted, and per the prompt
     * it may be empty.
     */
    private void askToCreatePasswordEncryptionKey() {
        printEmptyLine();
        System.out.println("The password encryption key protects the passwords stored in the repository. ");
        System.out.println("Do you want to generate a new password encryption key?");
        System.out.println("Options are yes or no.");
        generatePasswordEncryptionKey = SetupHelperMethods.getBooleanResponse(true);
        if (generatePasswordEncryptionKey) {
            System.out.println("The password encryption key is optionally secured by a password.");
            System.out.println("Please enter the password you wish to use. (Use an empty password to avoid a password prompt when starting " + serverName + ".)");
            passwordEncryptionKeyPassword = SetupHelperMethods.getConfirmedPassword();
        }
    }

    /**
     * Defaults to yes; the answer alone picks between the short and the full question path.
     */
    private static boolean askToUseSimpleSetup() {
        printEmptyLine();
        System.out.println("Do you want to use the simple setup?");
        System.out.println("Default values are used for all properties. To make changes to the default properties, please answer no.");
        System.out.println("Options are yes or no.");
        return SetupHelperMethods.getBooleanResponse(true);
    }

    /**
     * An empty answer, as judged by isEmpty, falls back to "admin" instead of storing an empty
     * password.
     */
    private void askAdminPassword() {
        printEmptyLine();
        System.out.println("Please enter the admin password you wish to use for " + serverName);
        String password = SetupHelperMethods.getConfirmedPassword();
        if (isEmpty(password)) {
            System.out.println("Using default admin password.");
            configuration.setAdminPassword("admin");
        } else {
            configuration.setAdminPassword(password);
        }
    }

    /**
     * Adds a leading slash when it is missing: "release" becomes "/release", while the default "/"
     * stays as it is.
     */
    private void askWebContextRoot() {
        printEmptyLine();
        System.out.println("Enter the web context root where " + serverName + " will run");
        String contextRoot = SetupHelperMethods.getStringResponse("/");
        if (!contextRoot.startsWith("/")) {
            contextRoot = "/" + contextRoot;
        }
        configuration.setWebContextRoot(contextRoot);
    }

    /**
     * Offers the URL derived from the configuration as the default. It stores an answer only when
     * it differs, so accepting the default leaves the stored server URL unchanged.
     */
    private void askServerUrl() {
        if (!askServerUrl) {
            return;
        }

        printEmptyLine();
        System.out.println("Enter the public URL to access " + serverName);

        String derivedUrl = configuration.getDerivedServerUrl();
        String serverUrl = SetupHelperMethods.getStringResponse(derivedUrl);
        if (!derivedUrl.equals(serverUrl)) {
            configuration.setServerUrl(serverUrl);
        }
    }

    /**
     * The default is yes for a new configuration, otherwise the current SSL setting; the answer is
     * stored before it is returned.
     */
    private boolean askToEnableSsl() {
        printEmptyLine();
        System.out.println("Would you like to enable SSL?");
        System.out.println("Options are yes or no.");
        boolean suppliedSsl = configuration.isNewConfiguration() || configuration.isSsl();
        configuration.setSsl(SetupHelperMethods.getBooleanResponse(suppliedSsl));
        return configuration.isSsl();
    }

    /**
     * The default is yes for a new configuration, otherwise the flag's earlier value, which is
     * false on a new instance.
     */
    private boolean askToGenerateKeys() {
        printEmptyLine();
        System.out.println("Would you like to generate a keystore with a self-signed certificate for you?");
        System.out.println("N.B.: Self-signed certificates do not work correctly with some versions of the Flash Player and some browsers!");
        System.out.println("Options are yes or no.");
        boolean suppliedGenerateKeys = configuration.isNewConfiguration() || generateKeyStore;
        generateKeyStore = SetupHelperMethods.getBooleanResponse(suppliedGenerateKeys);
        return generateKeyStore;
    }

    /**
     * Fixed path and passwords that keytool later uses to create the self-signed keystore.
     */
    private void setDefaultKeyStoreSettings() {
        configuration.setKeyStorePath("conf/keystore.jks");
        configuration.setKeyStorePassword("storesecret");
        configuration.setKeyStoreKeyPassword("keysecret");
    }

    /**
     * For a new configuration each default is the empty string; otherwise the current value is
     * offered, so pressing enter keeps it.
     */
    private void askKeyStoreSettings() {
        printEmptyLine();
        System.out.println("What is the path to the keystore?");
        String suppliedKeyStorePath = configuration.isNewConfiguration() ? "" : configuration.getKeyStorePath();
        configuration.setKeyStorePath(SetupHelperMethods.getStringResponse(suppliedKeyStorePath));

        printEmptyLine();
        System.out.println("What is the password to the keystore?");
        String suppliedKeyStorePassword = configuration.isNewConfiguration() ? "" : configuration.getKeyStorePassword();
        configuration.setKeyStorePassword(SetupHelperMethods.getStringResponse(suppliedKeyStorePassword));

        printEmptyLine();
        System.out.println("What is the password to the key in the keystore?");
        String suppliedKeyStoreKeyPassword = configuration.isNewConfiguration() ? "" : configuration.getKeyStoreKeyPassword();
        configuration.setKeyStoreKeyPassword(SetupHelperMethods.getStringResponse(suppliedKeyStoreKeyPassword));
    }

    /**
     * Same default rule as the SSL question: yes when new, otherwise the stored mutual SSL
     * setting.
     */
    private boolean askToEnableMutualSsl() {
        printEmptyLine();
        System.out.println("Would you like to enable mutual SSL?");
        System.out.println("Options are yes or no.");
        boolean suppliedMutualSsl = configuration.isNewConfiguration() || configuration.isMutualSsl();
        configuration.setMutualSsl(SetupHelperMethods.getBooleanResponse(suppliedMutualSsl));
        return configuration.isMutualSsl();
    }

    /**
     * Same default rule as the keystore questions: empty when new, otherwise the stored truststore
     * values.
     */
    private void askTrustStoreSettings() {
        printEmptyLine();
        System.out.println("What is the path to the truststore?");
        String suppliedTrustStorePath = configuration.isNewConfiguration() ? "" : configuration.getTrustStorePath();
        configuration.setTrustStorePath(SetupHelperMethods.getStringResponse(suppliedTrustStorePath));

        printEmptyLine();
        System.out.println("What is the password to the truststore?");
        String suppliedTrustStorePassword = configuration.isNewConfiguration() ? "" : configuration.getTrustStorePassword();
        configuration.setTrustStorePassword(SetupHelperMethods.getStringResponse(suppliedTrustStorePassword));
    }


    private void askHttpBindAddressForJetty() {
        printEmptyLine();
        System.out.println("What http bind address would you like the server to listen on?");
        String defaultAddress = isEmpty(configuration.getHttpBindAddress()) ? "0.0.0.0" : configuration.getHttpBindAddress();
        configuration.setHttpBindAddress(SetupHelperMethods.getStringResponse(defaultAddress));
    }


    /**
     * A port of 0 counts as unset. In that case the default is 4517 with SSL or 4516 without;
     * otherwise the stored port is offered.
     */
    private void askHttpPortForJetty() {
        printEmptyLine();
        System.out.println("What http port number would you like the server to listen on?");
        int defaultPort = configuration.isSsl() ? 4517 : 4516;
        int suppliedPort = configuration.getHttpPort() == 0 ? defaultPort : configuration.getHttpPort();
        configuration.setHttpPort(SetupHelperMethods.getValidIntegerResponse(suppliedPort));
    }

    /**
     * A stored 0 counts as unset and is offered as 30.
     */
    private void askMinumAmountOfThreads() {
        printEmptyLine();
        System.out.println("Enter the minimum number of threads the HTTP server should use (recommended: 3 per client, so 30 for 10 concurrent users)");
        int minThreads = 30;
        int suppliedMinThreads = configuration.getMinThreads() == 0 ? minThreads : configuration.getMinThreads();
        configuration.setMinThreads(SetupHelperMethods.getValidIntegerResponse(suppliedMinThreads));
    }

    /**
     * A stored 0 counts as unset and is offered as 150; nothing here checks it against the
     * minimum.
     */
    private void askMaximumAmountOfThreads() {
        printEmptyLine();
        System.out.println("Enter the maximum number of threads the HTTP server should use (recommended :3 per client, so 150 for 50 concurrent users)");
        int maxThreads = 150;
        int suppliedMaxThreads = configuration.getMaxThreads() == 0 ? maxThreads : configuration.getMaxThreads();
        configuration.setMaxThreads(SetupHelperMethods.getValidIntegerResponse(suppliedMaxThreads));
    }


    /**
     * Replaces any file at the configured keystore path with a new self-signed RSA key in JKS
     * format, under alias jetty, by running keytool as a separate process. Every failure,
     * including a non-zero exit or an interruption, ends up as a warning on stderr and is not
     * rethrown.
     */
    private void generateKeyStore() {
        String keyAlgorithm = "RSA";
        String keyStoreKeyAlias = "jetty";
        String dname = "CN=localhost,O=" + serverName + ",C=NL";

        try {
            final File keyStoreFile = new File(configuration.getKeyStorePath());
            if (keyStoreFile.exists()) {
                System.out.println("Existing keystore " + configuration.getKeyStorePath() + " deleted.");
                keyStoreFile.delete();
            }

            System.out.println("Generating keystore...");
            String[] keytoolArgs = {"keytool", "-genkey", "-keyalg", keyAlgorithm, "-storetype", "JKS", "-keystore", configuration.getKeyStorePath(), "-storepass", configuration.getKeyStorePassword(), "-alias", keyStoreKeyAlias, "-keypass", configuration.getKeyStoreKeyPassword(), "-validity", "366", "-dname", dname};
            Process p = Runtime.getRuntime().exec(keytoolArgs);
            // The child's stdout and stderr are copied on separate threads, so keytool cannot
            // stall on a full output pipe while waitFor blocks.
            Thread outputThread = new Thread(new InputStreamToOutputStream(p.getInputStream(),
                    System.out));
            outputThread.start();
            Thread errorThread = new Thread(new InputStreamToOutputStream(p.getErrorStream(),
                    System.err));
            errorThread.start();
            int exitValue;
            try {
                exitValue = p.waitFor();
            } catch (InterruptedException exc) {
                // An interruption is turned into an IOException so that it reaches the single
                // warning handler below.
                throw new IOException(exc.toString());
            }
            if (exitValue != 0) {
                throw new IOException("keytool exited with status code " + exitValue);
            }

            System.out.println("Keystore generated.");
        } catch (IOException exc) {
            System.err.println("WARNING: Could not generate keystore " + configuration.getKeyStorePath() + ": " + exc.toString());
        }
    }

    /**
     * Removes the repository and archive directories, both relative to the working directory.
     */
    private void initializeRepository() {
        deleteDatabase("repository");
        deleteDatabase("archive");
    }

    /**
     * Deletes the whole tree at the given relative path if it exists. A missing path is skipped
     * silently, and a failure while walking is reported on stderr instead of thrown.
     */
    private void deleteDatabase(String database) {
        java.nio.file.Path databasePath = Paths.get(database);
        if (Files.exists(databasePath)) {

            try {
                // reverse order deletes children before their parent directories
                java.nio.file.Files.walk(databasePath)
                        .map(java.nio.file.Path::toFile)
                        .sorted(Comparator.reverseOrder())
                        .forEach(File::delete);
            } catch (IOException e) {
                System.err.println("ERROR: Could not delete " + database + " database. " + e.getMessage());
            }
        }
    }

    /**
     * Copies one stream to another; used so each process stream gets its own thread.
     */
    private static class InputStreamToOutputStream implements Runnable {
        private InputStream in;
        private OutputStream out;

        public InputStreamToOutputStream(InputStream in, OutputStream out) {
            this.in = in;
            this.out = out;
        }

        /**
         * Blocks until the input stream ends, copying everything read into the output via
         * OverthereUtils.write.
         */
        public void run() {
            OverthereUtils.write(in, out);
        }

    }

}
