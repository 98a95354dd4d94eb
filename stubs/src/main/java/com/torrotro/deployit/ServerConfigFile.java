// Replacement for the platform's server configuration file (the platform library is not
// available): reads and writes conf/xl-release-server.conf as Java properties, the passwords
// encrypted with the password encryption key.
package com.torrotro.deployit;

import com.torrotro.deployit.util.PasswordEncrypter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class ServerConfigFile {
    private final File file;

    public ServerConfigFile(File file) {
        this.file = file;
    }

    public boolean exists() {
        return file.exists();
    }

    public String getName() {
        return file.getName();
    }

    /**
     * Loads the file, decrypting the passwords and saving it back when that found some in clear.
     */
    public ServerConfiguration loadConfig() {
        return loadConfig(true, true);
    }

    public ServerConfiguration loadConfig(boolean loadEncryptedPasswords, boolean saveDirtyConfiguration) {
        ServerConfiguration configuration = new ServerConfiguration();
        configuration.values.clear();
        configuration.load(read());
        configuration.setNewConfiguration(false);
        if (loadEncryptedPasswords) {
            configuration.loadEncryptedPasswords();
        }
        if (saveDirtyConfiguration) {
            saveDirtyConfiguration(configuration);
        }
        return configuration;
    }

    /**
     * Reads the file over the given configuration; needs the password encrypter to be initialised.
     */
    public void readIntoConfiguration(ServerConfiguration configuration) {
        configuration.load(read());
        configuration.setNewConfiguration(false);
        configuration.loadEncryptedPasswords();
    }

    public void saveDirtyConfiguration(ServerConfiguration configuration) {
        if (configuration.isDirty()) {
            writeConfiguration(configuration);
        }
    }

    public void writeConfiguration(ServerConfiguration configuration) {
        Properties properties = new Properties();
        properties.putAll(configuration.values);
        for (String key : ServerConfiguration.ENCRYPTED) {
            String value = properties.getProperty(key);
            if (value != null) {
                properties.setProperty(key, PasswordEncrypter.getInstance().ensureEncrypted(value));
            }
        }
        File dir = file.getAbsoluteFile().getParentFile();
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, "Server configuration");
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
        configuration.setDirty(false);
    }

    private Properties read() {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
        return properties;
    }

    @Override
    public String toString() {
        return file.getPath();
    }
}
