// Replacement for the platform's server configuration (the platform library is not available):
// the settings of conf/xl-release-server.conf. Passwords are held in clear in memory and written
// encrypted by ServerConfigFile.
package com.torrotro.deployit;

import com.torrotro.deployit.util.PasswordEncrypter;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

public class ServerConfiguration {
    public static final String ADMIN_PASSWORD = "admin.password";
    public static final String HTTP_PORT = "http.port";
    public static final String HTTP_BIND_ADDRESS = "http.bind.address";
    public static final String HTTP_CONTEXT_ROOT = "http.context.root";
    public static final String SERVER_URL = "server.url";
    public static final String THREADS_MIN = "threads.min";
    public static final String THREADS_MAX = "threads.max";
    public static final String SSL = "ssl";
    public static final String SSL_MUTUAL = "ssl.mutual";
    public static final String KEYSTORE_PATH = "keystore.path";
    public static final String KEYSTORE_PASSWORD = "keystore.password";
    public static final String KEYSTORE_KEYPASSWORD = "keystore.keypassword";
    public static final String TRUSTSTORE_PATH = "truststore.path";
    public static final String TRUSTSTORE_PASSWORD = "truststore.password";
    /** Read in clear: it opens the key store that every other password needs. */
    public static final String REPOSITORY_KEYSTORE_PASSWORD = "repository.keystore.password";
    /** The live data's and the archive's databases (JDBC), H2 files under the server home by default. */
    public static final String DATABASE_URL = "database.url";
    public static final String DATABASE_USERNAME = "database.username";
    public static final String DATABASE_PASSWORD = "database.password";
    public static final String ARCHIVE_DATABASE_URL = "archive.database.url";
    public static final String ARCHIVE_DATABASE_USERNAME = "archive.database.username";
    public static final String ARCHIVE_DATABASE_PASSWORD = "archive.database.password";

    static final String[] ENCRYPTED = {ADMIN_PASSWORD, KEYSTORE_PASSWORD, KEYSTORE_KEYPASSWORD, TRUSTSTORE_PASSWORD, DATABASE_PASSWORD, ARCHIVE_DATABASE_PASSWORD};

    public static final int DEFAULT_HTTP_PORT = 5516;

    final Properties values = new Properties();
    private boolean newConfiguration = true;
    private boolean dirty;

    public ServerConfiguration() {
        setDefaults();
    }

    public void setDefaults() {
        values.clear();
        setAdminPassword("admin");
        setHttpPort(DEFAULT_HTTP_PORT);
        setHttpBindAddress("0.0.0.0");
        setWebContextRoot("/");
        setSsl(false);
        setMinThreads(30);
        setMaxThreads(150);
        set(DATABASE_URL, "jdbc:h2:./repository/xlrelease;DB_CLOSE_DELAY=-1");
        set(DATABASE_USERNAME, "sa");
        set(DATABASE_PASSWORD, "");
        set(ARCHIVE_DATABASE_URL, "jdbc:h2:./archive/xlrelease-archive;DB_CLOSE_DELAY=-1");
        set(ARCHIVE_DATABASE_USERNAME, "sa");
        set(ARCHIVE_DATABASE_PASSWORD, "");
    }

    /**
     * Takes every setting that the given properties hold; the others keep their values.
     */
    public void load(Properties properties) {
        values.putAll(properties);
    }

    /**
     * Decrypts the stored passwords now that the encrypter is ready; one found in clear marks the
     * configuration dirty, so that saving it writes it encrypted.
     */
    public void loadEncryptedPasswords() {
        PasswordEncrypter encrypter = PasswordEncrypter.getInstance();
        for (String key : ENCRYPTED) {
            String value = values.getProperty(key);
            if (value == null) {
                continue;
            }
            if (encrypter.isEncodedAndDecryptable(value)) {
                values.setProperty(key, encrypter.decrypt(value));
            } else {
                dirty = true;
            }
        }
    }

    public boolean isNewConfiguration() {
        return newConfiguration;
    }

    void setNewConfiguration(boolean newConfiguration) {
        this.newConfiguration = newConfiguration;
    }

    public boolean isDirty() {
        return dirty;
    }

    void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public String getAdminPassword() {
        return values.getProperty(ADMIN_PASSWORD);
    }

    public void setAdminPassword(String password) {
        set(ADMIN_PASSWORD, password);
    }

    public int getHttpPort() {
        return getInt(HTTP_PORT);
    }

    public void setHttpPort(int port) {
        set(HTTP_PORT, String.valueOf(port));
    }

    public String getHttpBindAddress() {
        return values.getProperty(HTTP_BIND_ADDRESS);
    }

    public void setHttpBindAddress(String address) {
        set(HTTP_BIND_ADDRESS, address);
    }

    public String getWebContextRoot() {
        return values.getProperty(HTTP_CONTEXT_ROOT);
    }

    public void setWebContextRoot(String contextRoot) {
        set(HTTP_CONTEXT_ROOT, contextRoot);
    }

    /**
     * The configured public URL, or the one derived from the other settings when none is set.
     */
    public String getServerUrl() {
        String url = values.getProperty(SERVER_URL);
        return url == null || url.isEmpty() ? getDerivedServerUrl() : url;
    }

    public void setServerUrl(String url) {
        set(SERVER_URL, url);
    }

    public String getDerivedServerUrl() {
        String host = getHttpBindAddress();
        if (host == null || host.isEmpty() || host.equals("0.0.0.0")) {
            try {
                host = InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException e) {
                host = "localhost";
            }
        }
        String contextRoot = getWebContextRoot() == null ? "/" : getWebContextRoot();
        return (isSsl() ? "https" : "http") + "://" + host + ":" + getHttpPort() + contextRoot + (contextRoot.endsWith("/") ? "" : "/");
    }

    public int getMinThreads() {
        return getInt(THREADS_MIN);
    }

    public void setMinThreads(int minThreads) {
        set(THREADS_MIN, String.valueOf(minThreads));
    }

    public int getMaxThreads() {
        return getInt(THREADS_MAX);
    }

    public void setMaxThreads(int maxThreads) {
        set(THREADS_MAX, String.valueOf(maxThreads));
    }

    public boolean isSsl() {
        return Boolean.parseBoolean(values.getProperty(SSL));
    }

    public void setSsl(boolean ssl) {
        set(SSL, String.valueOf(ssl));
    }

    public boolean isMutualSsl() {
        return Boolean.parseBoolean(values.getProperty(SSL_MUTUAL));
    }

    public void setMutualSsl(boolean mutualSsl) {
        set(SSL_MUTUAL, String.valueOf(mutualSsl));
    }

    public String getKeyStorePath() {
        return values.getProperty(KEYSTORE_PATH);
    }

    public void setKeyStorePath(String path) {
        set(KEYSTORE_PATH, path);
    }

    public String getKeyStorePassword() {
        return values.getProperty(KEYSTORE_PASSWORD);
    }

    public void setKeyStorePassword(String password) {
        set(KEYSTORE_PASSWORD, password);
    }

    public String getKeyStoreKeyPassword() {
        return values.getProperty(KEYSTORE_KEYPASSWORD);
    }

    public void setKeyStoreKeyPassword(String password) {
        set(KEYSTORE_KEYPASSWORD, password);
    }

    public String getTrustStorePath() {
        return values.getProperty(TRUSTSTORE_PATH);
    }

    public void setTrustStorePath(String path) {
        set(TRUSTSTORE_PATH, path);
    }

    public String getTrustStorePassword() {
        return values.getProperty(TRUSTSTORE_PASSWORD);
    }

    public void setTrustStorePassword(String password) {
        set(TRUSTSTORE_PASSWORD, password);
    }

    public String getRepositoryKeyStorePassword() {
        return values.getProperty(REPOSITORY_KEYSTORE_PASSWORD);
    }

    private int getInt(String key) {
        String value = values.getProperty(key);
        return value == null || value.trim().isEmpty() ? 0 : Integer.parseInt(value.trim());
    }

    private void set(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.setProperty(key, value);
        }
    }
}
