/*
 * Drives folder, template, release, variable and team endpoints over HTTP against a server started
 * once for the class. Requests go through answer for raw status checks or call, which fails on any
 * status of 300 or more and parses the body; template creates a template and can move it into a
 * folder, returning its new full id. Some steps use the full id without the Applications prefix,
 * and one test adds a second user to check what team membership allows.
 */
package com.torrotro.xlrelease.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.torrotro.deployit.security.UserService;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xlrelease.ServerHome;
import com.torrotro.xlrelease.ServerHome.Answer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import static com.torrotro.xlrelease.ServerHome.ADMIN;
import static com.torrotro.xlrelease.ServerHome.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Folders, templates, creating releases, releases, variables and teams over
 * HTTP from the started server, as admin unless said.
 */
public class ReleaseJobsTest {
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Milliseconds in a day, 86,400,000; the long literal at the end makes the product long,
     * though the int part 24 * 3600 = 86,400 fits anyway.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        base = ServerHome.start(ServerHome.freePort());
    }

    private static Answer answer(String method, String path, String json) throws Exception {
        return send(method, base + path, ADMIN, null, json);
    }

    private static JsonNode call(String method, String path, String json) throws Exception {
        Answer answer = answer(method, path, json);
        assertTrue(method + " " + path + " answered " + answer.status + " " + answer.body, answer.status < 300);
        // Null on an empty body, so callers chain get only on calls that reply with content.
        return answer.body.isEmpty() ? null : JSON.readTree(answer.body);
    }

    /**
     * Moving into a folder keeps the last id segment: Applications/ReleaseX moved into
     * Applications/FolderY is then addressed as Applications/FolderY/ReleaseX, which is what gets
     * returned.
     */
    private static String template(String title, String folderId) throws Exception {
        String id = call("POST", "api/v1/templates", "{\"id\":null,\"type\":\"xlrelease.Release\",\"status\":\"TEMPLATE\",\"title\":\"" + title + "\"}").get("id").asText();
        if (folderId != null) {
            call("POST", "api/v1/folders/" + folderId + "/templates/" + id, null);
            id = folderId + "/" + id.substring(id.lastIndexOf('/') + 1);
        }
        return id;
    }

    /**
     * Reads one field from each element, in array order.
     */
    private static List<String> texts(JsonNode array, String field) {
        List<String> texts = new ArrayList<>();
        array.forEach(node -> texts.add(node.get(field).asText()));
        return texts;
    }

    @Test
    public void foldersAreMadeFoundRenamedMovedAndDeleted() throws Exception {
        String dept = call("POST", "api/v1/folders/Applications", "{\"id\":null,\"type\":\"xlrelease.Folder\",\"title\":\"Dept\"}").get("id").asText();
        String team = call("POST", "api/v1/folders/" + dept, "{\"id\":null,\"type\":\"xlrelease.Folder\",\"title\":\"Team\"}").get("id").asText();
        assertTrue(texts(call("GET", "api/v1/folders/list", null), "title").contains("Dept"));
        assertEquals("Team", call("GET", "api/v1/folders/" + dept + "/list", null).get(0).get("title").asText());
        // Folders are found by their title path from the root, not by id.
        assertEquals(team, call("GET", "api/v1/folders/find?byPath=Dept/Team", null).get("id").asText());

        call("POST", "api/v1/folders/" + team + "/rename?newName=Squad", null);
        call("POST", "api/v1/folders/" + team + "/move?newParentId=Applications", null);
        // A moved folder keeps its last id segment under the new parent, as templates do.
        String moved = "Applications/" + team.substring(team.lastIndexOf('/') + 1);
        assertEquals("Squad", call("GET", "api/v1/folders/" + moved, null).get("title").asText());
        // Dept is empty once Team has moved to the root.
        assertEquals(0, call("GET", "api/v1/folders/" + dept + "/list", null).size());

        String template = template("In a folder", moved);
        assertEquals(template, call("GET", "api/v1/folders/" + moved + "/templates", null).get(0).get("id").asText());
        JsonNode teams = call("GET", "api/v1/folders/" + dept + "/teams", null);
        // A new folder comes with these three default teams, in this order.
        assertEquals(Arrays.asList("Folder Owner", "Release Admin", "Template Owner"), texts(teams, "teamName"));
        String release = call("POST", "api/v1/templates/" + template("Dept template", dept) + "/create", "{\"releaseTitle\":\"Dept release\"}").get("id").asText();
        // A release's assignable teams leave out Template Owner; the release id is put in view
        // form by hand here.
        assertEquals(Arrays.asList("Folder Owner", "Release Admin"),
                texts(call("GET", "releases/" + release.substring("Applications/".length()).replace('/', '-') + "/teams/assignable", null), "teamName"));
        ((ObjectNode) teams.get(0)).putArray("members").addObject().put("name", "bob").put("type", "PRINCIPAL");
        call("POST", "api/v1/folders/" + dept + "/teams", teams.toString());
        assertTrue(call("GET", "api/v1/folders/" + dept + "/teams", null).toString().contains("\"bob\""));
        String crew = call("POST", "api/v1/folders/Applications", "{\"id\":null,\"type\":\"xlrelease.Folder\",\"title\":\"Crew\"}").get("id").asText();
        JsonNode owners = call("GET", "teams/" + crew.substring("Applications/".length()), null).get(0);
        String ownersId = owners.get("id").asText();
        ((ObjectNode) owners).put("id", call("GET", "teams/" + dept.substring("Applications/".length()), null).get(0).get("id").asText()).put("teamName", "Crew owners");
        assertEquals("Crew owners", call("PUT", "teams/" + ownersId, owners.toString()).get("teamName").asText());
        assertEquals(Arrays.asList("Folder Owner", "Release Admin", "Template Owner"), texts(call("GET", "api/v1/folders/" + dept + "/teams", null), "teamName"));

        call("DELETE", "api/v1/folders/" + moved, null);
        assertEquals(404, answer("GET", "api/v1/folders/" + moved, null).status);
        // Deleting the folder also removes the template it held.
        assertEquals(404, answer("GET", "api/v1/templates/" + template, null).status);
    }
    @Test
    public void templatesAreCreatedReadUpdatedSearchedAndDeleted() throws Exception {
        // A ${app} placeholder in the title is enough to create the app variable read below.
        String id = template("Web ${app}", null);
        JsonNode template = call("GET", "api/v1/templates/" + id, null);
        assertEquals("app", template.get("variables").get(0).get("key").asText());
        ((ObjectNode) template).put("description", "updated").putArray("tags").add("web");
        call("PUT", "api/v1/templates/" + id, template.toString());
        // The title filter ignores case, so WEB matches, and the tag must also match.
        assertEquals("updated", call("GET", "api/v1/templates?title=WEB&tag=web", null).get(0).get("description").asText());
        assertEquals(0, call("GET", "api/v1/templates?title=web&tag=other", null).size());
        assertEquals(2, call("GET", "api/v1/templates/" + id + "/teams", null).size());

        // This endpoint takes dates as milliseconds, and its returned id is used as is on the
        // releases/templates paths.
        String viewId = call("POST", "releases/templates", "{\"title\":\"Internal\",\"scheduledStartDate\":0,\"dueDate\":" + DAY + "}").get("id").asText();
        // Duration is in seconds: a DAY of 86,400,000 ms between start and due gives 86,400, the
        // expected 24 * 3600.
        assertEquals(24 * 3600, call("GET", "releases/templates/" + viewId + "/duration", null).asInt());
        call("PUT", "releases/templates/" + viewId, "{\"title\":\"Internal 2\"}");
        // Search results sit under cis and the title filter ignores case.
        assertEquals("Internal 2", call("POST", "releases/templates/search", "{\"title\":\"internal\"}").get("cis").get(0).get("title").asText());
        call("DELETE", "releases/templates/" + viewId, null);
        call("DELETE", "api/v1/templates/" + id, null);
        assertEquals(404, answer("GET", "api/v1/templates/" + id, null).status);
    }

    @Test
    public void releasesAreCreatedFromATemplateWithTheirVariablesAndWithoutOne() throws Exception {
        String template = template("Ship ${app}", null);
        // Values for template variables are passed by key in releaseVariables.
        JsonNode release = call("POST", "api/v1/templates/" + template + "/create", "{\"releaseTitle\":\"Ship shop\",\"releaseVariables\":{\"app\":\"shop\"}}");
        assertEquals("PLANNED", release.get("status").asText());
        assertEquals("shop", release.get("variables").get(0).get("value").asText());
        assertEquals(template, release.get("originTemplateId").asText());
        String dated = call("POST", "api/v1/templates", "{\"id\":null,\"type\":\"xlrelease.Release\",\"status\":\"TEMPLATE\",\"title\":\"Dated\","
                + "\"scheduledStartDate\":\"2030-01-10T09:00:00.000+0000\",\"dueDate\":\"2030-01-12T09:00:00.000+0000\"}").get("id").asText();
        // The template spans two days from start to due; creating with a new start keeps that
        // span, so the due date lands two days after the given start, written in UTC with a Z.
        assertEquals("2030-02-03T09:00:00.000Z", call("POST", "api/v1/templates/" + dated + "/create",
                "{\"releaseTitle\":\"Dated\",\"scheduledStartDate\":\"2030-02-01T09:00:00.000+0000\"}").get("dueDate").asText());

        JsonNode manual = call("POST", "releases", "{\"title\":\"Manual\",\"scheduledStartDate\":0,\"dueDate\":" + DAY + "}");
        // The id this endpoint returns is taken as is by the teams path; the first team of a
        // manually created release is Release Admin.
        assertEquals("Release Admin", call("GET", "teams/" + manual.get("id").asText(), null).get(0).get("teamName").asText());
        Answer refused = answer("POST", "releases", "{\"title\":\"Late\",\"scheduledStartDate\":" + DAY + ",\"dueDate\":0}");
        assertEquals(400, refused.status);
        // The error text comes back as the plain body.
        assertEquals("Scheduled start date must be before due date", refused.body);
    }

    @Test
    public void releasesAreListedSearchedReadUpdatedAndDeleted() throws Exception {
        String template = template("Search me", null);
        for (String title : new String[]{"Alpha one", "Alpha two", "Beta"}) {
            call("POST", "api/v1/templates/" + template + "/create", "{\"releaseTitle\":\"" + title + "\"}");
        }
        assertTrue(texts(call("GET", "api/v1/releases", null), "title").containsAll(Arrays.asList("Alpha one", "Beta")));
        // With one result per page, page 1 is expected to hold the second alpha match, so pages
        // count from zero; Beta is left out by the title filter.
        JsonNode page = call("POST", "releases/search?numberbypage=1&page=1", "{\"title\":\"alpha\",\"planned\":true}").get("cis");
        assertEquals("Alpha two", page.get(0).get("title").asText());
        assertEquals(0, call("POST", "releases/search", "{\"title\":\"alpha\",\"completed\":true}").get("cis").size());
        JsonNode beta = call("GET", "api/v1/releases/byTitle?releaseTitle=Beta", null).get(0);
        String id = beta.get("id").asText();

        ((ObjectNode) beta).put("description", "second").putArray("tags").add("beta");
        call("PUT", "api/v1/releases/" + id, beta.toString());
        assertEquals("second", call("GET", "api/v1/releases/" + id, null).get("description").asText());
        // The same release read through the other path, with the Applications prefix cut off.
        assertEquals("second", call("GET", "releases/" + id.substring("Applications/".length()), null).get("description").asText());
        assertTrue(call("GET", "releases/tags", null).toString().contains("\"beta\""));

        // A planned release cannot be deleted; aborting it first lets the delete go through.
        assertEquals(400, answer("DELETE", "api/v1/releases/" + id, null).status);
        call("POST", "api/v1/releases/" + id + "/abort", null);
        call("DELETE", "api/v1/releases/" + id, null);
        assertEquals(404, answer("GET", "api/v1/releases/" + id, null).status);
    }

    @Test
    public void variablesAreCreatedUsedReplacedAndDeletedAndPasswordsStayHidden() throws Exception {
        // Variables follow the placeholder order of the title, so index 0 is app and index 1 is
        // env.
        String template = template("Deploy ${app} to ${env}", null);
        JsonNode variables = call("GET", "api/v1/templates/" + template + "/variables", null);
        String env = variables.get(1).get("id").asText();
        assertTrue(call("GET", "api/v1/templates/" + env + "/used", null).asBoolean());
        // env is replaced by a reference to a new variable, stage, and app by a literal value;
        // both replacements are written into the title.
        call("POST", "api/v1/templates/" + env + "/replace", "{\"variable\":\"${stage}\"}");
        call("POST", "api/v1/templates/" + variables.get(0).get("id").asText() + "/replace", "{\"value\":\"shop\"}");
        assertEquals("Deploy shop to ${stage}", call("GET", "api/v1/templates/" + template, null).get("title").asText());
        call("DELETE", "api/v1/templates/" + env, null);

        // After env is deleted, stage sits at index 1.
        JsonNode stage = call("GET", "api/v1/templates/" + template + "/variables", null).get(1);
        ((ObjectNode) stage).put("key", "target").putObject("valueProvider").put("type", "xlrelease.ListOfStringValueProviderConfiguration")
                .putNull("id").putArray("values").add("qa").add("prod");
        call("PUT", "api/v1/templates/" + stage.get("id").asText(), stage.toString());
        assertEquals("Deploy shop to ${target}", call("GET", "api/v1/templates/" + template, null).get("title").asText());
        assertEquals("[\"qa\",\"prod\"]", call("GET", "api/v1/templates/" + stage.get("id").asText() + "/possibleValues", null).toString());

        JsonNode secret = call("POST", "api/v1/templates/" + template + "/variables", "{\"key\":\"pw\",\"type\":\"xlrelease.PasswordStringVariable\",\"value\":\"s3cr3t\"}");
        // A second variable with an existing key is refused with 409.
        assertEquals(409, answer("POST", "api/v1/templates/" + template + "/variables", "{\"key\":\"pw\"}").status);
        // Password values are stored encrypted and come back with an {aes} prefix, and the
        // template JSON does not contain the plain text.
        assertTrue(secret.get("value").asText().startsWith("{aes}"));
        assertTrue(!call("GET", "api/v1/templates/" + template, null).toString().contains("s3cr3t"));
        // The variables are put back exactly as read, encrypted values included; the decrypt below
        // shows the stored value was not encrypted a second time.
        call("PUT", "api/v1/templates/" + template + "/variables", call("GET", "api/v1/templates/" + template + "/variables", null).toString());
        assertEquals("s3cr3t", PasswordEncrypter.getInstance().decrypt(call("GET", "api/v1/templates/" + secret.get("id").asText(), null).get("value").asText()));

        call("POST", "api/v1/config/Configuration/variables/global", "{\"key\":\"global.region\",\"type\":\"xlrelease.StringVariable\",\"value\":\"eu-west\"}");
        JsonNode global = call("POST", "api/v1/config/Configuration/variables/global", "{\"key\":\"global.pw\",\"type\":\"xlrelease.PasswordStringVariable\",\"value\":\"s3cr3t\"}");
        String shipping = template("Shipping", null);
        // The task description uses a plain global and a password global, and the title uses a
        // release variable.
        call("POST", "api/v1/phases/" + call("GET", "api/v1/templates/" + shipping, null).at("/phases/0/id").asText() + "/tasks",
                "{\"id\":null,\"type\":\"xlrelease.Task\",\"title\":\"Ship ${app}\",\"description\":\"region ${global.region} ${global.pw}\",\"owner\":\"admin\"}");
        String shipped = call("POST", "api/v1/templates/" + shipping + "/create", "{\"releaseTitle\":\"Shipped\",\"releaseVariables\":{\"app\":\"shop\"}}").get("id").asText();
        call("POST", "api/v1/releases/" + shipped + "/start", null);
        JsonNode started = call("GET", "api/v1/releases/" + shipped, null).at("/phases/0/tasks/0");
        assertEquals("Ship shop", started.get("title").asText());
        // On start the string global and the release variable are filled in, while the password
        // global is left as its placeholder.
        assertEquals("region eu-west ${global.pw}", started.get("description").asText());
        assertTrue(!call("GET", "api/v1/config/Configuration/variables/global", null).toString().contains("s3cr3t"));
        ((ObjectNode) global).put("value", "other");
        call("PUT", "api/v1/config/" + global.get("id").asText(), global.toString());
        call("DELETE", "api/v1/config/" + global.get("id").asText(), null);
        // Only global.region is left once global.pw is deleted.
        assertEquals(1, call("GET", "api/v1/config/Configuration/variables/global", null).size());
    }

    @Test
    public void teamsAreAddedUpdatedAndDeletedAndDecideWhatAMemberMayDo() throws Exception {
        String id = call("POST", "api/v1/templates/" + template("Guarded", null) + "/create", "{\"releaseTitle\":\"Guarded\"}").get("id").asText();
        String viewId = id.substring("Applications/".length());
        // A second user with no team membership, created through the UserService bean of the
        // running server.
        ServerHome.context().getBean(UserService.class).create("bob", "pw");
        // Without a team, the second user is refused both the release and its task comments with
        // 403.
        assertEquals(403, send("GET", base + "api/v1/releases/" + id, "bob:pw", null, null).status);
        String task = call("POST", "api/v1/phases/" + call("GET", "api/v1/releases/" + id, null).at("/phases/0/id").asText() + "/tasks", "{\"id\":null,\"type\":\"xlrelease.Task\",\"title\":\"Hidden\"}").get("id").asText();
        String comments = base + "tasks/" + task.substring("Applications/".length()).replace('/', '-') + "/comments";
        assertEquals(403, send("GET", comments, "bob:pw", null, null).status);

        // A team with only the view permission opens reads but still not abort.
        JsonNode team = call("POST", "teams/" + viewId + "/new", "{\"teamName\":\"Viewers\",\"members\":[{\"username\":\"bob\"}],\"permissions\":[\"release#view\"]}");
        assertEquals(200, send("GET", base + "api/v1/releases/" + id, "bob:pw", null, null).status);
        assertEquals(200, send("GET", comments, "bob:pw", null, null).status);
        assertEquals(403, send("POST", base + "api/v1/releases/" + id + "/abort", "bob:pw", null, null).status);
        ((ObjectNode) team).putArray("permissions").add("release#view").add("release#abort");
        call("PUT", "teams/" + team.get("id").asText(), team.toString());
        // The release view reports the caller's permissions, which come back as abort then view
        // rather than in the order they were added.
        assertEquals("[\"release#abort\",\"release#view\"]", JSON.readTree(send("GET", base + "releases/" + viewId, "bob:pw", null, null).body).get("security").get("permissions").toString());

        // Deleting the team takes the user's access away again.
        call("DELETE", "teams/" + team.get("id").asText(), null);
        assertEquals(403, send("GET", base + "api/v1/releases/" + id, "bob:pw", null, null).status);
        JsonNode teams = call("GET", "api/v1/releases/" + id + "/teams", null);
        ((ObjectNode) teams.get(0)).putArray("members").addObject().put("name", "bob").put("type", "PRINCIPAL");
        // Membership in an existing release team, posted as the full team list, also grants
        // access.
        call("POST", "api/v1/releases/" + id + "/teams", teams.toString());
        assertEquals(200, send("GET", base + "api/v1/releases/" + id + "/teams", "bob:pw", null, null).status);
        // Deleting by the release's view id removes all of its teams, so afterwards the list is
        // empty and abort is forbidden again.
        call("DELETE", "teams/" + viewId, null);
        assertEquals(0, call("GET", "teams/" + viewId, null).size());
        assertEquals(403, send("POST", base + "api/v1/releases/" + id + "/abort", "bob:pw", null, null).status);
    }
}
