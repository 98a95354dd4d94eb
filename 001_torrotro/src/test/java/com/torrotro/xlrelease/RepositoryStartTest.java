package com.torrotro.xlrelease;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

/**
 * J2: a start on a fresh server home creates the repository and archive databases that the server
 * configuration names, with their schema.
 */
public class RepositoryStartTest {

    @Test
    public void createsTheDatabasesWithTheirSchema() throws Exception {
        ServerHome.clean();
        int port = ServerHome.freePort();
        ServerHome.main("no\nsecret\nsecret\nyes\n\n\nno\n127.0.0.1\n" + port + "\nxlr\n\n\n\nyes\n");
        ServerHome.get("http://127.0.0.1:" + port + "/xlr/server/host");

        assertTrue(ServerHome.conf().getProperty("database.url").startsWith("jdbc:h2:./repository/"));
        assertTrue(new File("repository/xlrelease.mv.db").exists() && new File("archive/xlrelease-archive.mv.db").exists());
        assertTrue(hasTable("jdbc:h2:./repository/xlrelease", "XLR_RELEASES") && hasTable("jdbc:h2:./repository/xlrelease", "XLR_VERSIONS"));
        assertTrue(hasTable("jdbc:h2:./archive/xlrelease-archive", "XLR_ARCHIVED_RELEASES"));
    }

    private static boolean hasTable(String url, String table) throws Exception {
        try (Connection connection = DriverManager.getConnection(url, "sa", ""); ResultSet tables = connection.getMetaData().getTables(null, null, table, null)) {
            return tables.next();
        }
    }
}
