/*
 * Drives a running server over HTTP as the admin user to check shared configurations, settings and
 * release triggers end to end. One server is started for the whole class on a free port, and all
 * tests share its state. Every request goes through call, which asserts the expected status and
 * parses JSON bodies. Trigger tests write a file in the working directory and register a file
 * trigger that polls it every second. They then use awaitRelease to poll the release search until
 * the triggered release appears.
 */
package com.torrotro.xlrelease.config;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xlrelease.ServerHome;
import com.torrotro.xlrelease.script.EncryptionHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import static com.torrotro.xlrelease.ServerHome.ADMIN;
import static com.torrotro.xlrelease.ServerHome.get;
import static com.torrotro.xlrelease.ServerHome.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Shared configurations, settings and release triggers, over HTTP as admin.
 */
public class ConfigurationJobsTest {
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Set once before any test runs; every request path is appended directly to it.
     */
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        base = ServerHome.start(ServerHome.freePort());
    }

    /**
     * Sends the request as admin and fails with the response body as the message when the status
     * differs. Returns null for any expected status of 300 or above and for an empty body, such as
     * a 204 from DELETE, so callers must not read the result in those cases.
     */
    private static JsonNode call(String method, String path, String json, int status) throws Exception {
        ServerHome.Answer answer = send(method, base + path, ADMIN, null, json);
        assertEquals(answer.body, status, answer.status);
        return status >= 300 || answer.body.isEmpty() ? null : JSON.readTree(answer.body);
    }

    /**
     * Builds the JSON of an http.Server configuration with the title both at top level and in
     * properties, and a fixed username.
     */
    private static String server(String title, String url, String password) {
        return "{\"type\":\"http.Server\",\"title\":\"" + title + "\",\"properties\":{\"title\":\"" + title + "\",\"url\":\"" + url
                + "\",\"username\":\"admin\",\"password\":\"" + password + "\"}}";
    }

    @Test
    public void sharedConfigurationsAreKeptCheckedAndRemoved() throws Exception {
        // The descriptor list is expected to start with a type whose second property is url.
        assertEquals("url", call("GET", "configurations/descriptors", null, 200).get(0).get("properties").get(1).get("name").asText());
        // The url points back at this server's own server/host endpoint, so the status checks
        // below reach a real listener.
        JsonNode added = call("POST", "configurations", server("Local", base + "server/host", "secret"), 200);
        String id = added.get("id").asText();
        assertTrue(id.startsWith("Custom-Configuration"));
        // Reads the stored row directly. An id such as "Custom-Configuration1" loses its
        // 7-character "Custom-" prefix and becomes the key "Configuration/Custom/Configuration1".
        // The stored content must not hold the plain password.
        String stored = ServerHome.context().getBean("xlrRepositoryJdbcTemplate", JdbcTemplate.class)
                .queryForObject("SELECT CONTENT FROM XLR_CONFIGURATIONS WHERE ID = ?", String.class, "Configuration/Custom/" + id.substring(7));
        assertFalse(stored.contains("secret"));

        assertEquals("Local", call("GET", "configurations", null, 200).get(0).get("title").asText());
        // Reading one configuration also hides the plain password; the update below sends that
        // returned value back unchanged.
        assertFalse(call("GET", "configurations/" + id, null, 200).get("properties").get("password").asText().contains("secret"));
        call("PUT", "configurations/" + id, server("Renamed", base + "server/host", added.get("properties").get("password").asText()), 200);
        // The public API returns ids in path form and no password field.
        // "Configuration/Custom/Configuration1" maps back to "Custom-Configuration1" by dropping
        // "Configuration/" and turning slashes into dashes.
        JsonNode found = call("GET", "api/v1/config/byTypeAndTitle?configurationType=http.Server&title=Renamed", null, 200).get(0);
        assertFalse(found.has("password"));
        assertEquals(id, found.get("id").asText().replace("Configuration/", "").replace('/', '-'));

        // Connection checks always answer 200 and report the outcome in success. The right
        // password passes, a wrong one fails with an error text naming 401, and an unreachable url
        // fails.
        assertTrue(call("POST", "configurations/status", server("Local", base + "server/host", "secret"), 200).get("success").asBoolean());
        JsonNode refused = call("POST", "configurations/status", server("Local", base + "server/host", "wrong"), 200);
        assertFalse(refused.get("success").asBoolean());
        assertTrue(refused.get("errorText").asText().contains("401"));
        assertFalse(call("POST", "configurations/status", server("Local", "http://127.0.0.1:1/", "x"), 200).get("success").asBoolean());
        // hasScript answers for the type alone, so an empty url and password are enough.
        assertTrue(call("POST", "configurations/hasScript", server("Local", "", ""), 200).asBoolean());

        // The public config API takes flat JSON with properties at top level, unlike the endpoints
        // that nest them under properties.
        JsonNode viaApi = call("POST", "api/v1/config", "{\"id\":null,\"type\":\"http.Server\",\"title\":\"Api\",\"url\":\"http://example.com\"}", 200);
        String apiId = viaApi.get("id").asText();
        call("PUT", "api/v1/config/" + apiId, "{\"id\":\"" + apiId + "\",\"type\":\"http.Server\",\"title\":\"Api2\",\"url\":\"http://example.org\"}", 200);
        assertEquals("http://example.org", call("GET", "api/v1/config/" + apiId, null, 200).get("url").asText());
        // Deletes answer 204 with no body; afterwards the removed id answers 404.
        call("DELETE", "api/v1/config/" + apiId, null, 204);
        call("DELETE", "configurations/" + id, null, 204);
        call("GET", "configurations/" + id, null, 404);
    }

    @Test
    public void aScriptGetsThePlainPasswordOfTheConfigurationThatItsPropertyNames() {
        // Builds the items in memory without the server: a server configuration holding an
        // encrypted password, and a script item whose server property points to it.
        ConfigurationItem server = Type.valueOf("http.Server").getDescriptor().newInstance("Configuration/Custom/Configuration1");
        server.setProperty("password", PasswordEncrypter.getInstance().encrypt("secret"));
        ConfigurationItem script = Type.valueOf("test.Ping").getDescriptor().newInstance("Applications/Release1/Phase1/Task1/PythonScript");
        script.setProperty("server", server);
        // Decrypting the script reaches into the referenced configuration and replaces its
        // password in place with the plain text.
        EncryptionHelper.decrypt(script);
        assertEquals("secret", server.getProperty("password"));
    }

    @Test
    public void settingsAreReadAndChanged() throws Exception {
        // Defaults before any change: polling interval 5, archiving age 0 and no warning
        // threshold.
        assertEquals("5", get(base + "settings/polling-interval"));
        assertEquals(0, call("GET", "settings/archiving-settings", null, 200).get("releaseAgeToDeleteFromJcr").asInt());
        assertTrue(call("GET", "settings/reports", null, 200).get("warningThreshold").isNull());

        // Settings items are addressed by their repository id under settings/ci; the body carries
        // a placeholder id while the path names the item.
        String polling = "settings/ci/Configuration/settings/PollingSettings";
        call("PUT", polling, "{\"id\":\"x\",\"type\":\"xlrelease.PollingSettings\",\"pollingInterval\":10}", 200);
        assertEquals("10", get(base + "settings/polling-interval"));
        // An interval of 0 is refused with 400; send is used directly because only the status
        // matters here.
        assertEquals(400, send("PUT", base + polling, ADMIN, null, "{\"id\":\"x\",\"type\":\"xlrelease.PollingSettings\",\"pollingInterval\":0}").status);
        call("PUT", "settings/ci/Configuration/settings/ArchivingSettings", "{\"id\":\"x\",\"type\":\"xlrelease.ArchivingSettings\",\"releaseAgeToDeleteFromJcr\":7}", 200);
        assertEquals(7, call("GET", "settings/archiving-settings", null, 200).get("releaseAgeToDeleteFromJcr").asInt());
        call("PUT", "settings/ci/Configuration/reports/ReportsSettings", "{\"id\":\"x\",\"type\":\"xlrelease.ReportsSettings\",\"warningThreshold\":3}", 200);
        assertEquals(3, call("GET", "settings/reports", null, 200).get("warningThreshold").asInt());

        // POST creates another settings item of the same type at a new id, which can be read back
        // by its path.
        call("POST", "settings/ci/Configuration/settings/Other", "{\"id\":\"x\",\"type\":\"xlrelease.PollingSettings\",\"pollingInterval\":2}", 200);
        assertEquals(2, call("GET", "settings/ci/Configuration/settings/Other", null, 200).get("pollingInterval").asInt());
    }

    @Test
    public void anEnabledTriggerCreatesReleasesWhenItsScriptFires() throws Exception {
        assertEquals("file.FileTrigger", call("GET", "triggers/types", null, 200).get(0).get("type").asText());
        String templateId = call("POST", "api/v1/templates", "{\"id\":null,\"type\":\"xlrelease.Release\",\"title\":\"Watched\",\"status\":\"TEMPLATE\","
                + "\"scheduledStartDate\":\"2026-01-01T00:00:00.000+0000\"}", 200).get("id").asText();
        // The template variable version starts as "none"; a trigger may override it.
        JsonNode variable = call("POST", "api/v1/templates/" + templateId + "/variables", "{\"key\":\"version\",\"type\":\"xlrelease.StringVariable\",\"value\":\"none\"}", 200);
        // A relative path, so the file lands in the working directory; its content is what the
        // trigger exposes as ${content}.
        File file = new File("trigger.txt");
        Files.write(file.toPath(), "v1".getBytes(StandardCharsets.UTF_8));
        // "Applications/" is 13 characters long, so "Applications/Release1" gives
        // "releases/Release1/triggers".
        String triggers = "releases/" + templateId.substring(13) + "/triggers";
        // %s is filled with the enabled flag. Backslashes are doubled so a Windows path stays a
        // valid JSON string. Releases are titled "Build ${content}", and version becomes
        // "v-${content}".
        String trigger = "{\"type\":\"file.FileTrigger\",\"properties\":{\"title\":\"On file\",\"releaseTitle\":\"Build ${content}\",\"enabled\":%s,"
                + "\"periodicity\":\"1\",\"filePath\":\"" + file.getAbsolutePath().replace("\\", "\\\\") + "\"},\"variables\":[{\"id\":\"" + variable.get("id").asText()
                + "\",\"type\":\"xlrelease.StringVariable\",\"key\":\"version\",\"value\":\"v-${content}\"}],\"tags\":[]}";
        call("POST", triggers, String.format(trigger, "true"), 204);
        // A second trigger with no enabled flag, file path or variables, which must not create
        // releases.
        call("POST", triggers, "{\"type\":\"file.FileTrigger\",\"properties\":{\"title\":\"Off\",\"releaseTitle\":\"Off\",\"periodicity\":\"1\"}}", 204);
        JsonNode listed = call("GET", triggers, null, 200).get(0);
        // Index 1 is the second trigger; since it sets no variable, it shows the template's
        // default "none".
        assertEquals("none", call("GET", triggers, null, 200).get(1).at("/variables/0/value").asText());
        assertEquals("On file", listed.get("title").asText());
        String triggerPath = triggers + "/" + listed.get("id").asText();

        // With content "v1", the release is titled "Build v1" and version becomes "v-v1".
        JsonNode release = awaitRelease("Build v1");
        assertEquals("v-v1", release.get("variables").get(0).get("value").asText());
        assertTrue(release.get("createdFromTrigger").asBoolean());
        // Three seconds give the one-second trigger several more polls; unchanged content must not
        // start a second release.
        Thread.sleep(3000);
        assertEquals(1, call("GET", "api/v1/releases/byTitle?releaseTitle=Build%20v1", null, 200).size());
        Files.write(file.toPath(), "v2".getBytes(StandardCharsets.UTF_8));
        awaitRelease("Build v2");

        // Resends the same trigger as disabled. The id is inserted by replacing the only {"type"
        // opening, which is the outer object, because the variable entry starts with id.
        call("PUT", triggerPath, String.format(trigger, "false").replace("{\"type\"", "{\"id\":\"" + listed.get("id").asText() + "\",\"type\""), 204);
        assertFalse(call("GET", triggerPath, null, 200).get("properties").get("enabled").asBoolean());
        Files.write(file.toPath(), "v3".getBytes(StandardCharsets.UTF_8));
        // Waits past several polling periods, so a trigger that was still enabled would have
        // fired.
        Thread.sleep(3000);
        assertEquals(0, call("GET", "api/v1/releases/byTitle?releaseTitle=Build%20v3", null, 200).size());
        call("DELETE", triggerPath, null, 204);
        // Only the "Off" trigger remains.
        assertEquals(1, call("GET", triggers, null, 200).size());
    }

    @Test
    public void withoutConcurrentReleasesATriggerWaitsForItsRunningRelease() throws Exception {
        JsonNode template = call("POST", "api/v1/templates", "{\"id\":null,\"type\":\"xlrelease.Release\",\"title\":\"Serial\",\"status\":\"TEMPLATE\","
                + "\"allowConcurrentReleasesFromTrigger\":false,\"scheduledStartDate\":\"2026-01-01T00:00:00.000+0000\"}", 200);
        // A manual task owned by admin keeps the first release running until it is completed.
        call("POST", "api/v1/phases/" + template.get("phases").get(0).get("id").asText() + "/tasks", "{\"id\":null,\"type\":\"xlrelease.Task\",\"title\":\"Wait\",\"owner\":\"admin\"}", 200);
        File file = new File("serial.txt");
        Files.write(file.toPath(), "s1".getBytes(StandardCharsets.UTF_8));
        call("POST", "releases/" + template.get("id").asText().substring(13) + "/triggers", "{\"type\":\"file.FileTrigger\",\"properties\":{\"releaseTitle\":\"Serial ${content}\","
                + "\"enabled\":true,\"periodicity\":\"1\",\"filePath\":\"" + file.getAbsolutePath().replace("\\", "\\\\") + "\"}}", 204);
        JsonNode first = awaitRelease("Serial s1");
        Files.write(file.toPath(), "s2".getBytes(StandardCharsets.UTF_8));
        // While "Serial s1" is running, the changed content must not yet yield a release.
        Thread.sleep(3000);
        assertEquals(0, call("GET", "api/v1/releases/byTitle?releaseTitle=Serial%20s2", null, 200).size());
        // Completing the only task ends the first release, after which the waiting content
        // produces "Serial s2".
        call("POST", "api/v1/tasks/" + first.get("phases").get(0).get("tasks").get(0).get("id").asText() + "/complete", "{\"comment\":\"done\"}", 200);
        awaitRelease("Serial s2");
    }

    /**
     * Polls the title search every 500 ms for up to 60 tries, about 30 seconds, and returns the
     * first match. Spaces are encoded as %20 for the query.
     */
    private static JsonNode awaitRelease(String title) throws Exception {
        for (int i = 0; i < 60; i++) {
            JsonNode found = call("GET", "api/v1/releases/byTitle?releaseTitle=" + title.replace(" ", "%20"), null, 200);
            if (found.size() > 0) {
                return found.get(0);
            }
            Thread.sleep(500);
        }
        throw new AssertionError("No release " + title);
    }
}
