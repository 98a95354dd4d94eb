package com.torrotro.xlrelease;

import com.torrotro.deployit.util.DeployitKeys;
import com.torrotro.deployit.util.PasswordEncrypter;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Properties;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The setup wizard on the console, and reinitialize with a defaults file.
 */
public class SetupWizardTest {

    @Test
    public void wizardWritesTheConfigurationAndKeyStoreAndReinitializeWipesTheDatabases() throws Exception {
        ServerHome.clean();
        // Advanced setup; the port "abc" is refused and asked again.
        ServerHome.main("no\nsecret\nsecret\nyes\nkeypass\nkeypass\nno\n127.0.0.1\nabc\n4600\nxlr\n\n\n\nyes\n", "-setup");

        Properties conf = ServerHome.conf();
        assertEquals("4600", conf.getProperty("http.port"));
        assertEquals("/xlr", conf.getProperty("http.context.root"));
        PasswordEncrypter.init(DeployitKeys.getPasswordEncryptionKey("keypass"));
        assertEquals("secret", PasswordEncrypter.getInstance().decrypt(conf.getProperty("admin.password")));

        new File("repository/db").mkdirs();
        new File("archive").mkdirs();
        Files.write(new File("defaults.properties").toPath(), Collections.singletonList("http.context.root=/other"));
        ServerHome.main("", "-reinitialize", "-force", "-setup-defaults", "defaults.properties", "-repository-keystore-password", "newpass");

        conf = ServerHome.conf();
        assertEquals("/other", conf.getProperty("http.context.root"));
        assertFalse(new File("repository").exists());
        assertFalse(new File("archive").exists());
    }
}
