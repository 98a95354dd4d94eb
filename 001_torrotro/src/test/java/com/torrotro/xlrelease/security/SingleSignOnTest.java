/*
 * Starts an OpenID Connect identity provider with fixed claims, and a small HTTP server that
 * serves the provider's keys with an extra key added. The server is then started with OIDC
 * settings in system properties that point at both. The browse helper follows a browser's
 * redirects, keeps cookies through the JVM-wide cookie handler and records every address visited,
 * so the test can check each hop of login and logout. Last, the provider is restarted on the same
 * port with the same claims, and the login that follows is refused.
 */
package com.torrotro.xlrelease.security;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import com.torrotro.deployit.core.api.dto.RolePermissions;
import com.torrotro.deployit.security.Role;
import com.torrotro.deployit.security.RoleService;
import com.torrotro.standin.oidc.IdentityProviderStandIn;
import com.torrotro.xlrelease.ServerHome;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * With OpenID Connect set, a browser is sent to the identity provider and back, and is logged
 * in as the ID token's user with the roles that its groups are principals of; logout sends it to the
 * provider's end-session address; a token signed with a key that the server does not know is refused.
 * The server reads the provider's keys with a non-signing key that has no key ID before them.
 */
public class SingleSignOnTest {
    /**
     * Shared by both provider starts, so the restarted provider issues tokens for the same user
     * and groups.
     */
    private static final Map<String, Object> CLAIMS = new LinkedHashMap<>();
    private static String base;
    private static IdentityProviderStandIn provider;
    private static HttpServer keySet;

    @BeforeClass
    public static void start() throws Exception {
        CLAIMS.put("preferred_username", "jdoe");
        CLAIMS.put("groups", Arrays.asList("release-admins", "viewers"));
        provider = new IdentityProviderStandIn(0, "xlr", "xlr-secret", CLAIMS).start();
        String issuer = provider.getIssuer();
        keySet = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The keys are fetched from the provider on each request, so the document served always
        // follows whichever provider is running.
        keySet.createContext("/", exchange -> {
            String keys = IOUtils.toString(new URL(issuer + "/jwks"), StandardCharsets.UTF_8);
            // String.replace puts the extra key after every opening bracket, so the keys array
            // starts with it.
            byte[] body = keys.replace("[", "[{\"kty\":\"RSA\",\"use\":\"enc\",\"e\":\"AQAB\",\"n\":\"AQAB\"},").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        keySet.start();
        int port = ServerHome.freePort();
        base = "http://127.0.0.1:" + port + "/";
        // redirectUri points back at the server's oidc-login address, which is why the port is
        // chosen before the server starts; keyRetrievalUri goes to the key server above, not to
        // the provider.
        String[][] settings = {{"clientId", "xlr"}, {"clientSecret", "xlr-secret"}, {"issuer", issuer},
                {"userAuthorizationUri", issuer + "/authorize"}, {"accessTokenUri", issuer + "/token"},
                {"keyRetrievalUri", "http://127.0.0.1:" + keySet.getAddress().getPort() + "/"}, {"logoutUri", issuer + "/logout"}, {"redirectUri", base + "oidc-login"},
                {"userNameClaim", "preferred_username"}, {"rolesClaim", "groups"}};
        for (String[] setting : settings) {
            System.setProperty("xl.security.auth.providers.oidc." + setting[0], setting[1]);
        }
        ServerHome.start(port);
        // Installed for the whole JVM; HttpURLConnection uses it, so browse carries the session
        // cookie from the login into later calls.
        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
    }

    @AfterClass
    public static void stop() {
        provider.stop();
        keySet.stop(0);
    }

    @Test
    public void logsInThroughTheIdentityProviderAndOut() throws Exception {
        RoleService roles = ServerHome.context().getBean(RoleService.class);
        roles.writeRoleAssignments(singletonList(new Role("r1", "security-editors", singletonList("release-admins"))));
        roles.writeRolePermissions("global", singletonList(new RolePermissions(new com.torrotro.deployit.engine.api.security.Role("r1", "security-editors"), singletonList("security#edit"))));
        String issuer = provider.getIssuer();

        String page = browse(base + "login");
        assertTrue(page.contains("<a href=\"/oidc-login\">"));
        assertTrue(page.contains("<form method=\"POST\" action=\"/login\">"));
        List<String> visited = new ArrayList<>();
        browse(base + "oidc-login", visited);
        // visited holds the start address, then the provider's authorize address, then the
        // server's oidc-login callback with the code, then any further addresses and last the
        // body.
        assertTrue(visited.get(1).startsWith(issuer + "/authorize?"));
        assertTrue(visited.get(2).startsWith(base + "oidc-login?code="));
        assertEquals("jdoe", new ObjectMapper().readTree(browse(base + "profile")).get("username").asText());
        assertTrue(browse(base + "users").contains("\"username\":\"jdoe\""));

        visited.clear();
        assertEquals(200, browse(base + "logout", visited));
        // Logout ends at 200 after the redirect to the provider's logout address, which carries
        // the ID token as a hint.
        assertTrue(visited.get(1).startsWith(issuer + "/logout?id_token_hint="));
        assertEquals(401, browse(base + "profile", new ArrayList<>()));

        // The provider's key changes under the same key id: its tokens no longer verify.
        provider.stop();
        // Same port, so the issuer and the addresses set in the properties still reach the new
        // provider.
        provider = new IdentityProviderStandIn(new URL(issuer).getPort(), "xlr", "xlr-secret", CLAIMS).start();
        assertEquals(401, browse(base + "oidc-login", new ArrayList<>()));
    }

    private static String browse(String url) throws Exception {
        List<String> visited = new ArrayList<>();
        assertEquals(200, browse(url, visited));
        return visited.get(visited.size() - 1);
    }

    /**
     * GETs the address and follows the redirects, with the cookies kept: adds the addresses visited
     * and then the last answer's body to the list, and returns the last answer's status.
     */
    private static int browse(String url, List<String> visited) throws Exception {
        HttpURLConnection connection;
        while (true) {
            visited.add(url);
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Redirects are followed by hand below, so that every hop is recorded in visited.
            connection.setInstanceFollowRedirects(false);
            if (connection.getResponseCode() != 302) {
                break;
            }
            // The Location header is resolved against the current address, so a relative one also
            // works.
            url = new URL(new URL(url), connection.getHeaderField("Location")).toString();
        }
        int status = connection.getResponseCode();
        // getInputStream throws for error statuses, so those are read from the error stream, which
        // can be null when there is no body.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        try (Scanner scanner = new Scanner(in == null ? new ByteArrayInputStream(new byte[0]) : in, "UTF-8")) {
            // With \\A as the delimiter the whole stream is one token; an empty stream adds an
            // empty string.
            visited.add(scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "");
        }
        return status;
    }
}
