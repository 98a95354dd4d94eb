package com.torrotro.xlrelease;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A start on a fresh server home creates the repository and archive databases that the server
 * configuration names, with their schema, and loads the sample templates into their folder; a
 * restart finds them and what was stored again, and loads the samples no second time.
 */
public class RepositoryStartTest {

    @Test
    public void createsTheDatabasesAndKeepsWhatIsStoredOverARestart() throws Exception {
        ServerHome.clean();
        int port = ServerHome.freePort();
        String base = "http://127.0.0.1:" + port + "/xlr/";
        ServerHome.main("no\nsecret\nsecret\nyes\n\n\nno\n127.0.0.1\n" + port + "\nxlr\n\n\n\nyes\n", "-setup");

        Process server = start(base);
        assertTrue(ServerHome.get(base + "api/v1/folders/list").contains("\"id\":\"Applications/FolderSamplesAndTutorials\""));
        assertEquals(200, ServerHome.send("POST", base + "api/v1/templates", ServerHome.ADMIN, null,
                "{\"id\":null,\"type\":\"xlrelease.Release\",\"title\":\"Kept\",\"status\":\"TEMPLATE\"}").status);
        server.destroy();
        server.waitFor();

        server = start(base);
        String templates = ServerHome.get(base + "api/v1/templates");
        server.destroy();
        server.waitFor();
        assertEquals(5, new ObjectMapper().readTree(templates).size());
        assertTrue(templates.contains("\"title\":\"Kept\""));

        assertTrue(ServerHome.conf().getProperty("database.url").startsWith("jdbc:h2:./repository/"));
        assertTrue(new File("repository/xlrelease.mv.db").exists() && new File("archive/xlrelease-archive.mv.db").exists());
        assertTrue(hasTable("jdbc:h2:./repository/xlrelease", "XLR_RELEASES") && hasTable("jdbc:h2:./repository/xlrelease", "XLR_VERSIONS"));
        assertTrue(hasTable("jdbc:h2:./archive/xlrelease-archive", "XLR_ARCHIVED_RELEASES"));
    }

    /** The server in a JVM of its own, as bin/run.sh starts it, once it answers. */
    private static Process start(String base) throws Exception {
        Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "--add-opens", "java.base/java.lang=ALL-UNNAMED", "-cp", "conf" + File.pathSeparator + System.getProperty("java.class.path"),
                XLReleaseBootstrapper.class.getName()).redirectErrorStream(true).redirectOutput(new File("server.out")).start();
        for (int i = 0; i < 300 && server.isAlive(); i++) {
            try {
                if (ServerHome.send("GET", base + "server/host", ServerHome.ADMIN, null, null).status == 200) {
                    return server;
                }
            } catch (IOException notYet) {
                Thread.sleep(1000);
            }
        }
        server.destroy();
        throw new AssertionError("The server did not start; see server.out");
    }

    private static boolean hasTable(String url, String table) throws Exception {
        try (Connection connection = DriverManager.getConnection(url, "sa", ""); ResultSet tables = connection.getMetaData().getTables(null, null, table, null)) {
            return tables.next();
        }
    }
}
