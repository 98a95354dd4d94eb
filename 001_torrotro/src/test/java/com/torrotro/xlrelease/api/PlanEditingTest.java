/*
 * Exercises phase, task, comment and attachment endpoints against a server started once for the
 * class, each test building its own template or release. Every request goes through call or ok,
 * which send as admin; ok also fails on any status of 300 or more and parses the body. Two id
 * forms are in play: full ids with the Applications prefix and slashes for api/v1 paths, and view
 * ids for the other paths, converted by view and viewToId.
 */
package com.torrotro.xlrelease.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.torrotro.xlrelease.ServerHome;
import com.torrotro.xlrelease.ServerHome.Answer;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

import static com.torrotro.xlrelease.ServerHome.ADMIN;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Phases, task editing, comments and attachments over HTTP, on templates and
 * releases that each test makes.
 */
public class PlanEditingTest {
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Base URL from the server start, shared by every test; request paths are appended to it
     * directly, so they carry no leading slash.
     */
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        base = ServerHome.start(ServerHome.freePort());
    }

    @Test
    public void phasesAreAddedReadUpdatedCopiedDuplicatedMovedSearchedAndDeleted() throws Exception {
        // The create endpoint answers with a view id, so it is turned back into a full id before
        // use with api/v1 paths.
        String template = viewToId(ok("POST", "releases/templates", "{\"title\":\"Phases\"}").get("id").asText());
        String first = firstPhase(template);
        String phase = ok("POST", "api/v1/phases/" + template + "/phase", "{\"id\":null,\"type\":\"xlrelease.Phase\",\"title\":\"Build\"}").get("id").asText();
        assertEquals("Build", ok("GET", "api/v1/phases/" + phase, null).get("title").asText());
        ok("PUT", "api/v1/phases/" + phase, "{\"id\":\"" + phase + "\",\"type\":\"xlrelease.Phase\",\"title\":\"Test\",\"color\":\"#00ff00\"}");
        assertEquals("#00ff00", ok("GET", "api/v1/phases/" + phase, null).get("color").asText());

        // The copy is placed at position 0, ahead of every other phase, and gets a copy suffix on
        // its title.
        assertEquals("Test (copy)", ok("POST", "api/v1/phases/" + phase + "/copy?targetPosition=0", null).get("title").asText());
        JsonNode duplicate = ok("PUT", "releases/" + view(template) + "/phases/duplicate/" + view(phase), null);
        assertEquals("Test", duplicate.get("title").asText());
        // Moving index 0 to index 3 takes the copy out of the first slot, which is why the
        // original first phase is back at index 0 at the end.
        ok("POST", "releases/" + view(template) + "/phases/move", "{\"originIndex\":0,\"targetIndex\":3}");
        JsonNode added = ok("POST", "releases/" + view(template) + "/phases/add", null);
        assertEquals("New Phase", added.get("title").asText());
        assertTrue(added.get("startGatesOpen").asBoolean());

        // Two matches at this point: the updated phase and its duplicate, both titled Test; the
        // copy's suffix keeps it out.
        assertEquals(2, ok("GET", "api/v1/phases/byTitle?phaseTitle=Test&releaseId=" + template, null).size());
        ok("DELETE", "api/v1/phases/" + viewToId(duplicate.get("id").asText()), null);
        assertEquals("[New Phase, Test (copy), Test, New Phase]", titles(ok("GET", "api/v1/phases/search?releaseId=" + template, null)));
        assertEquals(first, viewToId(ok("GET", "releases/" + view(template), null).get("phases").get(0).get("id").asText()));
    }

    @Test
    public void tasksAreEditedAndAnUpdateThatTheStatusForbidsIsRefused() throws Exception {
        String template = viewToId(ok("POST", "releases/templates", "{\"title\":\"Tasks\"}").get("id").asText());
        String phase = firstPhase(template);
        String other = ok("POST", "api/v1/phases/" + template + "/phase", "{\"id\":null,\"type\":\"xlrelease.Phase\",\"title\":\"Other\"}").get("id").asText();
        String task = ok("POST", "api/v1/phases/" + phase + "/tasks", "{\"id\":null,\"type\":\"xlrelease.Task\",\"title\":\"Manual\"}").get("id").asText();
        // Groups are created through the view-form endpoint with a taskType, and its reply carries
        // a view id.
        String group = viewToId(ok("POST", "tasks/" + view(phase), "{\"title\":\"Group\",\"taskType\":\"xlrelease.ParallelGroup\"}").get("id").asText());
        ok("POST", "api/v1/tasks/" + group + "/tasks", "{\"id\":null,\"type\":\"xlrelease.NotificationTask\",\"title\":\"Mail\",\"subject\":\"Hi\"}");
        JsonNode groupView = ok("GET", "tasks/" + view(group), null);
        assertEquals("Hi", groupView.get("tasks").get(0).get("subject").asText());

        JsonNode taskView = ok("GET", "tasks/" + view(task), null);
        ((ObjectNode) taskView).put("title", "Manual step");
        assertEquals("Manual step", ok("PUT", "tasks/" + view(task), taskView.toString()).get("title").asText());
        assertEquals("Manual step (copy)", ok("POST", "api/v1/tasks/" + task + "/copy?targetContainerId=" + other + "&targetPosition=0", null).get("title").asText());
        String duplicate = viewToId(ok("PUT", "releases/" + view(template) + "/tasks/duplicate/" + view(task), null).get("id").asText());
        // Container ids here are in view form; the task moves from its phase to index 1 of the
        // other phase, behind the copy already at index 0.
        JsonNode moved = ok("POST", "releases/" + view(template) + "/tasks/move",
                "{\"originIndex\":0,\"targetIndex\":1,\"originContainerId\":\"" + view(phase) + "\",\"targetContainerId\":\"" + view(other) + "\"}");
        assertEquals("Manual step", moved.get("title").asText());
        // The moved task comes back with a new id under its new phase, so the old id is dropped
        // and later calls use this one.
        task = viewToId(moved.get("id").asText());
        assertEquals("xlrelease.ScriptTask", ok("POST", "api/v1/tasks/" + task + "/changeType?targetType=xlrelease.ScriptTask", null).get("type").asText());
        JsonNode script = ok("GET", "tasks/" + view(task), null);
        assertEquals("Manual step", script.get("title").asText());
        ((ObjectNode) script).put("script", "print 1");
        assertEquals("print 1", ok("PUT", "tasks/" + view(task), script.toString()).get("script").asText());
        // Refused because the group still holds the Mail task; call is used instead of ok so the
        // error body can be checked.
        assertEquals("Can't change the type of task group 'Group' because it has tasks.", call("POST", "tasks/" + view(group) + "/changeType?targetType=xlrelease.Task", null).body);
        assertEquals(1, ok("GET", "api/v1/tasks/byTitle?taskTitle=Mail&releaseId=" + template, null).size());
        assertEquals("Tasks", ok("GET", "tasks/" + view(task) + "/release", null).get("releaseTitle").asText());

        ok("PUT", "tasks/" + view(task) + "/owner", "{\"owner\":{\"username\":\"admin\"}}");
        ok("PUT", "tasks/" + view(task) + "/team", "{\"team\":\"Template Owner\"}");
        assertEquals("admin", ok("GET", "api/v1/tasks/" + task, null).get("owner").asText());
        ok("DELETE", "tasks/" + view(task) + "/owner", null);
        ok("DELETE", "tasks/" + view(task) + "/team", null);
        // With the team cleared the field is absent from the JSON, so path gives a missing node
        // where get would give null.
        assertTrue(ok("GET", "api/v1/tasks/" + task, null).path("team").isMissingNode());
        assertEquals("admin", ok("POST", "api/v1/tasks/" + duplicate + "/assign/admin", null).get("owner").asText());
        // One id is in view form and the other in full form, and both tasks are reassigned.
        ok("PUT", "tasks/reassign", "{\"taskIds\":[\"" + view(task) + "\",\"" + duplicate + "\"],\"team\":\"Template Owner\",\"owner\":\"admin\"}");
        assertEquals("Template Owner", ok("GET", "api/v1/tasks/" + task, null).get("team").asText());

        ok("DELETE", "api/v1/tasks/" + duplicate, null);
        // Bulk delete takes full ids; the two updated ids are the moved task and the group.
        assertEquals(2, ok("DELETE", "tasks", "[\"" + task + "\",\"" + group + "\"]").get("updatedIds").size());
        assertEquals("[Manual step (copy)]", titles(ok("GET", "api/v1/phases/" + other, null).get("tasks")));

        // A release rather than a template, so it can be started; its title is matched later by a
        // lower-case filter.
        String release = viewToId(ok("POST", "releases", "{\"title\":\"Zqx\",\"scheduledStartDate\":\"2020-01-01T00:00:00Z\",\"dueDate\":\"2040-01-01T00:00:00Z\"}").get("id").asText());
        String step = ok("POST", "api/v1/phases/" + firstPhase(release) + "/tasks", "{\"id\":null,\"type\":\"xlrelease.Task\",\"title\":\"Step\",\"owner\":\"admin\"}").get("id").asText();
        ok("POST", "api/v1/phases/" + firstPhase(release) + "/tasks", "{\"id\":null,\"type\":\"xlrelease.Task\",\"title\":\"Next\"}");
        ok("POST", "releases/" + view(release) + "/start", null);
        ok("POST", "api/v1/tasks/" + step + "/complete", "{\"comment\":\"done\"}");
        // Once completed, the task refuses updates with 400 and a message naming its state.
        Answer refused = call("PUT", "api/v1/tasks/" + step, "{\"id\":\"" + step + "\",\"type\":\"xlrelease.Task\",\"title\":\"Late\",\"flagStatus\":\"OK\"}");
        assertEquals(400, refused.status);
        assertEquals("Can't update task 'Step' because it is in state COMPLETED", refused.body);
        // Step is completed, so only Next is still active in the release found by the
        // case-insensitive title filter.
        assertEquals("[Next]", titles(ok("POST", "tasks/search", "{\"active\":true,\"filter\":\"zqx\"}").get("releaseTasks").get(0).get("tasks")));
        // Next has no owner, so nothing is assigned to admin and no release group comes back.
        assertEquals(0, ok("POST", "tasks/search", "{\"active\":true,\"assignedToMe\":true,\"filter\":\"zqx\"}").get("releaseTasks").size());
    }

    @Test
    public void commentsAreAddedListedAndUpdatedWithTheirMarkdownRendered() throws Exception {
        String template = viewToId(ok("POST", "releases/templates", "{\"title\":\"Comments\"}").get("id").asText());
        String phase = firstPhase(template);
        String task = ok("POST", "api/v1/phases/" + phase + "/tasks", "{\"id\":null,\"type\":\"xlrelease.Task\",\"title\":\"A\"}").get("id").asText();
        String other = ok("POST", "api/v1/phases/" + phase + "/tasks", "{\"id\":null,\"type\":\"xlrelease.Task\",\"title\":\"B\"}").get("id").asText();

        JsonNode comment = ok("POST", "tasks/" + view(task) + "/comments", "{\"text\":\"**bold**\"}");
        // Markdown is rendered to HTML when the comment is stored, with a trailing newline.
        assertEquals("<p><strong>bold</strong></p>\n", comment.get("renderedText").asText());
        ok("POST", "api/v1/tasks/" + task + "/comment", "{\"comment\":\"plain\"}");
        ok("POST", "tasks/comments", "{\"taskIds\":[\"" + task + "\",\"" + other + "\"],\"commentText\":\"both\"}");
        ok("PUT", "comments/" + comment.get("id").asText(), "{\"text\":\"~~gone~~\"}");

        JsonNode comments = ok("GET", "tasks/" + view(task) + "/comments", null);
        // Three comments on A: the Markdown one, the plain one and the shared one; the edit did
        // not add a fourth.
        assertEquals(3, comments.size());
        // The edited comment keeps its first place and its new strikethrough Markdown is rendered
        // again.
        assertEquals("<p><del>gone</del></p>\n", comments.get(0).get("renderedText").asText());
        assertEquals("admin", comments.get(1).get("author").asText());
        assertEquals("both", ok("GET", "tasks/" + view(other) + "/comments", null).get(0).get("text").asText());
    }

    @Test
    public void filesAreUploadedDownloadedByteForByteAndDeleted() throws Exception {
        String template = viewToId(ok("POST", "releases/templates", "{\"title\":\"Files\"}").get("id").asText());
        String task = ok("POST", "api/v1/phases/" + firstPhase(template) + "/tasks", "{\"id\":null,\"type\":\"xlrelease.Task\",\"title\":\"A\"}").get("id").asText();
        byte[] content = new byte[5000];
        // A fixed seed gives the same 5000 bytes on every run, so the downloads can be compared
        // exactly.
        new Random(7).nextBytes(content);

        // Upload replies are JSON arrays whose first element is the stored attachment; on this
        // path its id comes in view form, on the api/v1 path in full form.
        String onRelease = viewToId(JSON.readTree(upload("upload/attachment/" + view(template), content)).get(0).get("id").asText());
        String onTask = JSON.readTree(upload("api/v1/tasks/" + task + "/attachments", content)).get(0).get("id").asText();
        assertArrayEquals(content, ServerHome.download(base + "api/v1/releases/attachments/" + onRelease));
        assertArrayEquals(content, ServerHome.download(base + "export/attachments/" + view(onTask)));

        ok("DELETE", "releases/" + view(template) + "/attachments/" + view(onRelease), null);
        ok("DELETE", "api/v1/tasks/" + task + "/attachments/" + onTask, null);
        assertEquals(404, call("GET", "api/v1/releases/attachments/" + onRelease, null).status);
        assertEquals(0, ok("GET", "api/v1/tasks/" + task, null).get("attachments").size());
    }

    /**
     * Full id of the first phase listed by the phase search of the given release.
     */
    private static String firstPhase(String releaseId) throws Exception {
        return ok("GET", "api/v1/phases/search?releaseId=" + releaseId, null).get(0).get("id").asText();
    }

    /**
     * Joins titles with List.toString, giving strings such as [Next] that keep the order and
     * compare in one assertion.
     */
    private static String titles(JsonNode items) {
        List<String> titles = new ArrayList<>();
        items.forEach(item -> titles.add(item.get("title").asText()));
        return titles.toString();
    }

    private static String view(String id) {
        return id.replace("Applications/", "").replace('/', '-');
    }

    /**
     * Inverse of view; it turns every dash into a slash, so the round trip holds only while no id
     * segment contains a dash.
     */
    private static String viewToId(String viewId) {
        return "Applications/" + viewId.replace('-', '/');
    }

    private static Answer call(String method, String path, String json) throws Exception {
        return ServerHome.send(method, base + path, ADMIN, null, json);
    }

    /**
     * An empty body gives null rather than a parse error, so callers chain get only on calls whose
     * reply has content.
     */
    private static JsonNode ok(String method, String path, String json) throws Exception {
        Answer answer = call(method, path, json);
        assertTrue(method + " " + path + " answered " + answer.status + ": " + answer.body, answer.status < 300);
        return answer.body.isEmpty() ? null : JSON.readTree(answer.body);
    }

    /**
     * Sends the bytes as a file named data.bin and fails unless the status is exactly 200; returns
     * the raw body.
     */
    private static String upload(String path, byte[] content) throws Exception {
        Answer answer = ServerHome.upload(base + path, "data.bin", content);
        assertEquals(200, answer.status);
        return answer.body;
    }
}
