/*
 * Walks one role through its whole life on a single server, checking after each change what the
 * user bob may do. Without a role he is refused the users list, a role giving him security#edit
 * lets him in, and moving the role's principals to carol shuts him out again. Along the way it
 * checks the refusals for an unknown permission, a duplicate name and an empty new name, and that
 * after a rename the role is read back by its new name.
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
import static org.junit.Assert.assertTrue;

/**
 * Roles created, listed, read, renamed, given principals and global permissions, deleted; a
 * user gets what the permissions of the roles allow, and the code's refusal otherwise.
 */
public class RolesTest {
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        base = ServerHome.start(ServerHome.freePort());
    }

    @Test
    public void rolesGrantGlobalPermissions() throws Exception {
        ObjectMapper json = new ObjectMapper();
        String roles = base + "api/v1/roles";
        assertEquals(200, send("POST", base + "api/v1/users/bob", ADMIN, null, "{\"password\":\"pw\"}").status);
        Answer refused = send("GET", base + "api/v1/users", "bob:pw", null, null);
        assertEquals(403, refused.status);
        assertEquals("Permission security#edit is not granted to you", refused.body);
        assertEquals(403, send("GET", base + "roles/principals", "bob:pw", null, null).status);

        assertEquals(204, send("POST", roles + "/devs", ADMIN, null, "{\"name\":\"devs\",\"principals\":[{\"username\":\"bob\"}],\"permissions\":[\"template#create\"]}").status);
        // 400 for the unknown permission fly, from a list body posted to the collection address.
        assertEquals(400, send("POST", roles, ADMIN, null, "[{\"name\":\"ops\",\"permissions\":[\"fly\"]}]").status);
        // 409, because a role named devs exists already.
        assertEquals(409, send("POST", roles + "/devs", ADMIN, null, "{\"name\":\"devs\"}").status);
        // The PUT sets principals and permissions to what the body holds: template#create is
        // replaced by security#edit, which opens the users list to bob.
        assertEquals(204, send("PUT", roles + "/devs", ADMIN, null, "{\"principals\":[{\"username\":\"bob\"}],\"permissions\":[\"security#edit\"]}").status);
        assertEquals(200, send("GET", base + "api/v1/users", "bob:pw", null, null).status);

        assertEquals(400, send("POST", roles + "/devs/rename?newName=", ADMIN, null, null).status);
        assertEquals(204, send("POST", roles + "/devs/rename?newName=ops", ADMIN, null, null).status);
        JsonNode role = json.readTree(ServerHome.get(roles + "/ops"));
        assertEquals("bob", role.get("principals").get(0).get("username").asText());
        assertEquals("security#edit", role.get("permissions").get(0).asText());
        assertEquals(1, json.readTree(ServerHome.get(roles)).size());
        assertEquals("[\"ops\"]", ServerHome.get(base + "roles/names"));

        JsonNode principals = json.readTree(ServerHome.get(base + "roles/principals"));
        assertEquals("ops", principals.get(0).get("role").get("name").asText());
        // The role is named by the id that the listing gave, and the principals list replaces bob
        // with carol, taking security#edit away from bob.
        assertEquals(204, send("PUT", base + "roles/principals", ADMIN, null,
                "[{\"role\":{\"id\":\"" + principals.get(0).get("role").get("id").asText() + "\",\"name\":\"ops\"},\"principals\":[{\"username\":\"carol\"}]}]").status);
        assertEquals(403, send("GET", base + "api/v1/users", "bob:pw", null, null).status);

        JsonNode global = json.readTree(ServerHome.get(base + "roles/permissions/global"));
        // The global listing holds the permission names under permissions, admin among them, and
        // each role's granted ones under rolePermissions.
        assertTrue(global.get("permissions").toString().contains("\"admin\""));
        assertEquals("security#edit", global.get("rolePermissions").get(0).get("permissions").get(0).asText());
        assertEquals(204, send("PUT", base + "roles/permissions/global", ADMIN, null,
                "[{\"role\":" + global.get("rolePermissions").get(0).get("role") + ",\"permissions\":[\"reports#view\"]}]").status);
        assertEquals("[\"reports#view\"]", json.readTree(ServerHome.get(roles + "/ops")).get("permissions").toString());
        // No role holds security#edit any more, yet it is listed, so this address lists the
        // permissions that exist rather than the ones granted.
        assertTrue(ServerHome.get(base + "api/v1/global-permissions").contains("\"security#edit\""));

        assertEquals(204, send("DELETE", roles + "/ops", ADMIN, null, null).status);
        assertEquals(404, send("GET", roles + "/ops", ADMIN, null, null).status);
    }
}
