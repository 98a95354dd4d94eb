/*
 * Takes users through both address families on one server, in an order each step relies on. Bob is
 * created through api/v1/users, reads and updates his own record, gets a new password from the
 * admin and logs in with it. Carol is created through users, changed to refuse login and deleted.
 * Deleting bob ends his open session, and in the end only one user is left.
 */
package com.torrotro.xlrelease.security;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torrotro.xlrelease.ServerHome;
import com.torrotro.xlrelease.ServerHome.Answer;

import org.junit.BeforeClass;
import org.junit.Test;

import static com.torrotro.xlrelease.ServerHome.ADMIN;
import static com.torrotro.xlrelease.ServerHome.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Users created, found, read, updated, given a new password and deleted through api/v1/users
 * and users.
 */
public class UsersTest {
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        base = ServerHome.start(ServerHome.freePort());
    }

    @Test
    public void usersAreCreatedFoundUpdatedAndDeleted() throws Exception {
        ObjectMapper json = new ObjectMapper();
        String users = base + "api/v1/users";
        assertEquals(200, send("POST", users + "/bob", ADMIN, null, "{\"password\":\"pw1\",\"fullName\":\"Bob\",\"email\":\"bob@example.com\"}").status);
        JsonNode bob = json.readTree(send("GET", users + "/bob", "bob:pw1", null, null).body);
        assertEquals("Bob", bob.get("fullName").asText());
        // A user created here with a password is not external.
        assertFalse(bob.get("external").asBoolean());
        // The search matches on part of the full name: bo finds Bob.
        assertEquals("bob", json.readTree(ServerHome.get(users + "?fullName=bo")).get(0).get("username").asText());

        assertEquals(200, send("PUT", users + "/bob", "bob:pw1", null, "{\"fullName\":\"Robert\",\"email\":\"bob@example.com\"}").status);
        // The bulk update answers 204 and also changes admin's full name to Ada.
        assertEquals(204, send("PUT", users, ADMIN, null, "[{\"username\":\"bob\",\"fullName\":\"Rob\"},{\"username\":\"admin\",\"fullName\":\"Ada\"}]").status);
        assertEquals("Rob", json.readTree(ServerHome.get(users + "/bob")).get("fullName").asText());

        // The admin sets the password without giving the previous one.
        assertEquals(204, send("POST", users + "/bob/password", ADMIN, null, "{\"newPassword\":\"pw2\"}").status);
        assertEquals(401, send("GET", users + "/bob", "bob:pw1", null, null).status);
        Answer login = send("POST", base + "login", null, null, "{\"username\":\"bob\",\"password\":\"pw2\"}");
        assertEquals(200, send("GET", users + "/bob", null, login.cookie, null).status);

        assertEquals(204, send("POST", base + "users", ADMIN, null, "{\"username\":\"carol\",\"password\":\"pw\",\"fullName\":\"Carol\"}").status);
        // Carol differs from carol only in case and is still refused, so usernames clash
        // regardless of case.
        assertEquals(409, send("POST", base + "users", ADMIN, null, "{\"username\":\"Carol\",\"password\":\"pw\"}").status);
        assertTrue(ServerHome.get(base + "users/names").contains("\"Carol\""));
        assertEquals(200, send("PUT", base + "users/carol", ADMIN, null, "{\"fullName\":\"Caroline\",\"password\":\"pw3\",\"loginAllowed\":false}").status);
        // 403 with pw3 shows that both changes took effect: the new password checks out and the
        // login is refused.
        assertEquals(403, send("GET", base + "profile", "carol:pw3", null, null).status);
        assertEquals(204, send("DELETE", base + "users/carol", ADMIN, null, null).status);
        // After deletion the same credentials get 401: the user is unknown rather than refused.
        assertEquals(401, send("GET", base + "profile", "carol:pw3", null, null).status);

        assertEquals(204, send("DELETE", users + "/bob", ADMIN, null, null).status);
        assertEquals(404, send("GET", users + "/bob", ADMIN, null, null).status);
        // Deleting bob also ends the session he opened by form login.
        assertEquals(401, send("GET", base + "profile", null, login.cookie, null).status);
        assertEquals(1, json.readTree(ServerHome.get(base + "users")).size());
    }
}
