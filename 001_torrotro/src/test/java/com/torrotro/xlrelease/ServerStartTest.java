package com.torrotro.xlrelease;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.Scanner;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A start without configuration runs the wizard and then the server, which answers on
 * the configured port and context root.
 */
public class ServerStartTest {
    private static int port;
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        ServerHome.clean();
        port = ServerHome.freePort();
        base = "http://127.0.0.1:" + port + "/xlr/";
        ServerHome.main("no\nsecret\nsecret\nyes\n\n\nno\n127.0.0.1\n" + port + "\nxlr\nhttp://xlr.example.com/xlr/\n\n\nyes\n");
    }

    @Test
    public void startsOnTheConfiguredPortAndContextRootAndASecondStartRefuses() throws Exception {
        ServerHome.get(base + "server/host");

        Process second = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "--add-opens", "java.base/java.lang=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"),
                XLReleaseBootstrapper.class.getName()).redirectErrorStream(true).start();
        String output = new Scanner(second.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        assertEquals(1, second.waitFor());
        assertTrue(output, output.contains("Cannot start XL Release; port " + port + " already in use."));
    }

    @Test
    public void answersTheServerUrlAndTheLicence() throws Exception {
        ObjectMapper json = new ObjectMapper();
        assertEquals("http://xlr.example.com/xlr/", json.readTree(ServerHome.get(base + "server/host")).get("url").asText());
        JsonNode license = json.readTree(ServerHome.get(base + "server/license"));
        assertEquals(0, license.get("version").asInt());
        assertTrue(license.get("licensedTo").isNull());
    }
}
