/*
 * Runs on one server one step after another, so order matters. The admin's profile is read and
 * saved, and an unsupported date format is refused with a message. Then the password is changed,
 * which makes the ADMIN basic credentials fail for the rest of the test. Last, a licence allowing
 * one user is handed in, and a newly created user is refused and has login turned off in the
 * stored profile.
 */
package com.torrotro.xlrelease.security;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torrotro.deployit.security.UserService;
import com.torrotro.license.License;
import com.torrotro.license.LicenseProperty;
import com.torrotro.license.service.LicenseService;
import com.torrotro.xlrelease.ServerHome;
import com.torrotro.xlrelease.ServerHome.Answer;
import com.torrotro.xlrelease.service.UserProfileService;

import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static com.torrotro.xlrelease.ServerHome.ADMIN;
import static com.torrotro.xlrelease.ServerHome.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * A user's own profile read and saved with the accepted formats, the password changed with
 * the previous one; the licence user limit turning off the login of the next user.
 */
public class ProfileTest {
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        base = ServerHome.start(ServerHome.freePort());
    }

    @AfterClass
    public static void dummyLicence() {
        // The licence is handed in by a static call, so it is handed back after the class, keeping
        // the one-user limit from reaching test classes run later in the same JVM.
        LicenseService.handInForTest(null);
    }

    @Test
    public void profileIsReadAndSavedAndTheLicenceLimitsLogins() throws Exception {
        ObjectMapper json = new ObjectMapper();
        JsonNode profile = json.readTree(ServerHome.get(base + "profile"));
        assertEquals("admin", profile.get("username").asText());
        assertEquals("XL Release Administrator", profile.get("fullName").asText());

        // A body with only some fields is accepted; dd/MM/yy is one of the supported formats,
        // unlike yyyy-MM-dd below.
        assertEquals(200, send("PUT", base + "profile", ADMIN, null, "{\"fullName\":\"Ada\",\"dateFormat\":\"dd/MM/yy\",\"firstDayOfWeek\":1}").status);
        profile = json.readTree(ServerHome.get(base + "profile"));
        assertEquals("Ada", profile.get("fullName").asText());
        assertEquals("dd/MM/yy", profile.get("dateFormat").asText());
        Answer refused = send("PUT", base + "profile", ADMIN, null, "{\"dateFormat\":\"yyyy-MM-dd\"}");
        assertEquals(400, refused.status);
        assertEquals("Date format 'yyyy-MM-dd' is not supported", refused.body);

        // A wrong previous password gives 400, not 401, because the request itself is still made
        // with valid credentials.
        assertEquals(400, send("PUT", base + "profile", ADMIN, null, "{\"password\":\"new\",\"previousPassword\":\"wrong\"}").status);
        assertEquals(200, send("PUT", base + "profile", ADMIN, null, "{\"password\":\"new\",\"previousPassword\":\"secret\"}").status);
        assertEquals(401, send("GET", base + "profile", ADMIN, null, null).status);
        assertEquals(200, send("GET", base + "profile", "admin:new", null, null).status);

        // With a limit of 1 and admin already a user, carol, created after it, is over the limit.
        LicenseService.handInForTest(new License(1, Collections.singletonMap(LicenseProperty.MAX_NUMBER_OF_USERS, "1")));
        ServerHome.context().getBean(UserService.class).create("carol", "pw");
        assertEquals(403, send("GET", base + "profile", "carol:pw", null, null).status);
        assertFalse(ServerHome.context().getBean(UserProfileService.class).findByUsername("carol").isLoginAllowed());
    }
}
