/*
 * Drives one server, started once for the class, through both login ways in a fixed order. It
 * sends anonymous and wrong-password requests, then HTTP basic with ADMIN, then a form login whose
 * session cookie is used until logout. It ends with a user created through UserService whose
 * profile is then saved with login turned off, after which both his open session and fresh basic
 * credentials are refused.
 */
package com.torrotro.xlrelease.security;

import com.torrotro.deployit.security.UserService;
import com.torrotro.xlrelease.ServerHome;
import com.torrotro.xlrelease.ServerHome.Answer;
import com.torrotro.xlrelease.configuration.UserProfile;
import com.torrotro.xlrelease.service.UserProfileService;

import org.junit.BeforeClass;
import org.junit.Test;

import static com.torrotro.xlrelease.ServerHome.ADMIN;
import static com.torrotro.xlrelease.ServerHome.send;
import static org.junit.Assert.assertEquals;

/**
 * Every request needs a logged-in user, by HTTP basic or by the JSON login form, whose
 * profile allows login; logout ends the session, and so does turning off the user's login.
 */
public class LoginTest {
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        base = ServerHome.start(ServerHome.freePort());
    }

    @Test
    public void logsInByFormAndBasicAuthAndLogsOut() throws Exception {
        String hostUrl = base + "server/host";
        assertEquals(401, send("GET", hostUrl, null, null, null).status);
        assertEquals(401, send("GET", hostUrl, "admin:wrong", null, null).status);
        assertEquals(200, send("GET", hostUrl, ADMIN, null, null).status);

        assertEquals(401, send("POST", base + "login", null, null, "{\"username\":\"admin\",\"password\":\"wrong\"}").status);
        Answer login = send("POST", base + "login", null, null, "{\"username\":\"admin\",\"password\":\"secret\"}");
        // The session cookie alone, with no basic credentials, is enough.
        assertEquals(200, send("GET", hostUrl, null, login.cookie, null).status);

        assertEquals(200, send("POST", base + "logout", null, login.cookie, null).status);
        // The same cookie gets 401 after logout, so the session is gone on the server and not only
        // in the client.
        assertEquals(401, send("GET", hostUrl, null, login.cookie, null).status);

        ServerHome.context().getBean(UserService.class).create("bob", "pw");
        Answer bob = send("POST", base + "login", null, null, "{\"username\":\"bob\",\"password\":\"pw\"}");
        assertEquals(200, send("GET", hostUrl, null, bob.cookie, null).status);
        ServerHome.context().getBean(UserProfileService.class).updateProfile(new UserProfile("bob", null, null, false));
        assertEquals(401, send("GET", hostUrl, null, bob.cookie, null).status);
        // The session ends with 401, but correct basic credentials now get 403: the password still
        // checks out, and only the login is refused.
        assertEquals(403, send("GET", hostUrl, "bob:pw", null, null).status);
    }
}
