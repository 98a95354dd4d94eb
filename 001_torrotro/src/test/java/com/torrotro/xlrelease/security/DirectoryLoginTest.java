/*
 * Runs the server against an LDAP directory end to end. The in-memory directory is started first,
 * and its address and search settings go into system properties before the server starts, so the
 * server sees them when it starts. The test maps the directory group release-admins to a role with
 * the global security#edit permission. It then checks passwords, the profile fields read from the
 * directory and the users list; the assertions need alice, but not bob, to be allowed the users
 * list through that role.
 */
package com.torrotro.xlrelease.security;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torrotro.deployit.core.api.dto.RolePermissions;
import com.torrotro.deployit.security.Role;
import com.torrotro.deployit.security.RoleService;
import com.torrotro.standin.ldap.DirectoryStandIn;
import com.torrotro.xlrelease.ServerHome;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static com.torrotro.xlrelease.ServerHome.send;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;

/**
 * With a directory set, its users log in with their directory password, get the roles that
 * their groups are principals of, and their full name and e-mail come from the directory.
 */
public class DirectoryLoginTest {
    private static String base;
    private static InMemoryDirectoryServer directory;

    @BeforeClass
    public static void start() throws Exception {
        // The directory's port is read back with getListenPort below, so the URL always matches
        // where it listens.
        directory = DirectoryStandIn.start(0);
        String ldap = "xl.security.auth.providers.ldap.";
        System.setProperty(ldap + "url", "ldap://127.0.0.1:" + directory.getListenPort() + "/dc=example,dc=com");
        System.setProperty(ldap + "managerDn", "cn=manager");
        System.setProperty(ldap + "managerPassword", "manager-pw");
        System.setProperty(ldap + "userSearchBase", "ou=people");
        System.setProperty(ldap + "groupSearchBase", "ou=groups");
        base = ServerHome.start(ServerHome.freePort());
    }

    @AfterClass
    public static void stop() {
        // The true argument also closes connections still open to the directory.
        directory.shutDown(true);
    }

    @Test
    public void directoryUsersLogInWithTheirDirectoryData() throws Exception {
        RoleService roles = ServerHome.context().getBean(RoleService.class);
        // The security Role here carries the principals, and the engine Role below only an id and
        // a name; the shared id r1 ties the permission to this assignment.
        roles.writeRoleAssignments(singletonList(new Role("r1", "security-editors", singletonList("release-admins"))));
        roles.writeRolePermissions("global", singletonList(new RolePermissions(new com.torrotro.deployit.engine.api.security.Role("r1", "security-editors"), singletonList("security#edit"))));

        assertEquals(401, send("GET", base + "profile", "alice:wrong", null, null).status);
        ObjectMapper json = new ObjectMapper();
        JsonNode profile = json.readTree(send("GET", base + "profile", "alice:alice-pw", null, null).body);
        assertEquals("Alice Archer", profile.get("fullName").asText());
        assertEquals("alice@example.com", profile.get("email").asText());

        String login = send("POST", base + "login", null, null, "{\"username\":\"bob\",\"password\":\"bob-pw\"}").cookie;
        // 403, not 401: bob's form login worked, but nothing grants him security#edit.
        assertEquals(403, send("GET", base + "users", null, login, null).status);
        JsonNode users = json.readTree(send("GET", base + "users", "alice:alice-pw", null, null).body);
        // findValuesAsText gathers every username field in document order, so this also checks the
        // order, alice before bob, which index 1 below relies on.
        assertEquals("[alice, bob]", users.findValuesAsText("username").toString());
        assertEquals("Bob Baker", users.get(1).get("fullName").asText());
        assertEquals("bob@example.com", users.get(1).get("email").asText());
    }
}
