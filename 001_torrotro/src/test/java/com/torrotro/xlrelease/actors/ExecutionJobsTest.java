package com.torrotro.xlrelease.actors;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torrotro.xlrelease.ServerHome;
import com.torrotro.xlrelease.ServerHome.Answer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.BeforeClass;
import org.junit.Test;

import static com.torrotro.xlrelease.ServerHome.ADMIN;
import static com.torrotro.xlrelease.ServerHome.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The release lifecycle, task execution, script tasks, gates and dependencies,
 * create-release tasks, the welcome release and the script API, over HTTP from the started
 * server as admin.
 */
public class ExecutionJobsTest {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static String base;

    /** P1: a manual task, then a script that sets a variable from another and reads its release through the API; P2: a manual task. */
    private static final String FLOW = "{'id':'Applications/Release9001','type':'xlrelease.Release','title':'Flow','status':'TEMPLATE','scriptUsername':'admin','scriptUserPassword':'secret',"
            + "'variables':[{'id':'Applications/Release9001/Variable1','type':'xlrelease.StringVariable','key':'name','value':'world'}],"
            + "'phases':[{'id':'Applications/Release9001/Phase1','type':'xlrelease.Phase','title':'P1','tasks':["
            + "{'id':'Applications/Release9001/Phase1/Task1','type':'xlrelease.Task','title':'manual','owner':'admin'},"
            + "{'id':'Applications/Release9001/Phase1/Task2','type':'xlrelease.ScriptTask','title':'script',"
            + "'script':'releaseVariables[\\'greeting\\'] = \\'hello \\' + releaseVariables[\\'name\\']\\nprint releaseApi.getRelease(release.id).title'}]},"
            + "{'id':'Applications/Release9001/Phase2','type':'xlrelease.Phase','title':'P2','tasks':["
            + "{'id':'Applications/Release9001/Phase2/Task1','type':'xlrelease.Task','title':'manual','owner':'admin'}]}]}";

    /** A custom script task of the shipped type, a script that raises and a gate with a condition. */
    private static final String SCRIPTS = "{'id':'Applications/Release9002','type':'xlrelease.Release','title':'Scripts','status':'TEMPLATE','scriptUsername':'admin','scriptUserPassword':'secret',"
            + "'variables':[{'id':'Applications/Release9002/Variable1','type':'xlrelease.StringVariable','key':'greeting','requiresValue':false,'showOnReleaseStart':false},"
            + "{'id':'Applications/Release9002/Variable2','type':'xlrelease.StringVariable','key':'kid','requiresValue':false,'showOnReleaseStart':false},"
            + "{'id':'Applications/Release9002/Variable3','type':'xlrelease.StringVariable','key':'made','requiresValue':false,'showOnReleaseStart':false}],"
            + "'phases':[{'id':'Applications/Release9002/Phase1','type':'xlrelease.Phase','title':'P1','tasks':["
            + "{'id':'Applications/Release9002/Phase1/Task1','type':'xlrelease.CustomScriptTask','title':'greet','variableMapping':{'pythonScript.greeting':'${greeting}'},"
            + "'pythonScript':{'id':'Applications/Release9002/Phase1/Task1/PythonScript','type':'example.Greeting','name':'Ada'}},"
            + "{'id':'Applications/Release9002/Phase1/Task2','type':'xlrelease.ScriptTask','title':'raises','script':'raise Exception(\\'boom\\')'},"
            + "{'id':'Applications/Release9002/Phase1/Task3','type':'xlrelease.GateTask','title':'gate','owner':'admin',"
            + "'conditions':[{'id':'Applications/Release9002/Phase1/Task3/GateCondition1','type':'xlrelease.GateCondition','title':'ready'}]},"
            + "{'id':'Applications/Release9002/Phase1/Task4','type':'xlrelease.CreateReleaseTask','title':'create','newReleaseTitle':'Child',"
            + "'templateId':'Applications/Release9001','startRelease':true,'variableMapping':{'createdReleaseId':'${kid}'}},"
            + "{'id':'Applications/Release9002/Phase1/Task5','type':'xlrelease.CreateReleaseTask','title':'made','newReleaseTitle':'Made',"
            + "'templateId':'Applications/Release9001','createdReleaseId':'${made}'}]}]}";

    /** Scripts that end with exit 0, with a precondition that gives nothing, with exit 1, and asking for a restart of their phase. */
    private static final String ENDINGS = "{'id':'Applications/Release9003','type':'xlrelease.Release','title':'Endings','status':'TEMPLATE','scriptUsername':'admin','scriptUserPassword':'secret',"
            + "'phases':[{'id':'Applications/Release9003/Phase1','type':'xlrelease.Phase','title':'P1','tasks':["
            + "{'id':'Applications/Release9003/Phase1/Task1','type':'xlrelease.ScriptTask','title':'exit0','script':'import sys\\nsys.exit(0)'},"
            + "{'id':'Applications/Release9003/Phase1/Task2','type':'xlrelease.ScriptTask','title':'none','precondition':'None','script':'print 1'},"
            + "{'id':'Applications/Release9003/Phase1/Task3','type':'xlrelease.ScriptTask','title':'exit1','script':'import sys\\nsys.exit(1)'},"
            + "{'id':'Applications/Release9003/Phase1/Task4','type':'xlrelease.ScriptTask','title':'restart','script':'restartPhases(release.id, phase.id, phase.tasks[1].id)'}]}]}";

    /** With a task due half an hour after the start. */
    private static final String DUE = "{'id':'Applications/Release9004','type':'xlrelease.Release','title':'Due','status':'TEMPLATE',"
            + "'scheduledStartDate':'2026-01-01T00:00:00.000+0000','dueDate':'2026-01-01T01:00:00.000+0000',"
            + "'phases':[{'id':'Applications/Release9004/Phase1','type':'xlrelease.Phase','title':'P1','tasks':["
            + "{'id':'Applications/Release9004/Phase1/Task1','type':'xlrelease.Task','title':'late','owner':'admin','dueDate':'2026-01-01T00:30:00.000+0000'}]}]}";

    @BeforeClass
    public static void start() throws Exception {
        base = ServerHome.start(ServerHome.freePort());
        call("POST", "api/v1/templates/import", "[" + FLOW.replace('\'', '"') + "]");
        for (String template : new String[]{SCRIPTS, ENDINGS, DUE}) {
            call("POST", "api/v1/templates/import", "[" + template.replace('\'', '"') + "]");
        }
    }

    private static JsonNode call(String method, String path, String json) throws Exception {
        Answer answer = send(method, base + path, ADMIN, null, json);
        assertTrue(method + " " + path + " answered " + answer.status + " " + answer.body, answer.status < 300);
        return answer.body.isEmpty() ? null : JSON.readTree(answer.body);
    }

    private static String create(String templateId, String title) throws Exception {
        return call("POST", "api/v1/templates/" + templateId + "/create", "{\"releaseTitle\":\"" + title + "\"}").get("id").asText();
    }

    private static JsonNode release(String id) throws Exception {
        return call("GET", "api/v1/releases/" + id, null);
    }

    /** The release once the condition holds, within 20 seconds. */
    private static JsonNode await(String id, Predicate<JsonNode> condition) throws Exception {
        for (int i = 0; i < 100; i++) {
            JsonNode release = release(id);
            if (condition.test(release)) {
                return release;
            }
            Thread.sleep(200);
        }
        throw new AssertionError("Release " + id + " stayed " + release(id));
    }

    private static String status(JsonNode release, int phase, int task) {
        return task < 0 ? release.at("/phases/" + phase + "/status").asText() : release.at("/phases/" + phase + "/tasks/" + task + "/status").asText();
    }

    private static List<String> comments(JsonNode task) {
        List<String> texts = new ArrayList<>();
        task.get("comments").forEach(comment -> texts.add(comment.get("text").asText()));
        return texts;
    }

    private static String comment(String text) {
        return "{\"comment\":\"" + text + "\"}";
    }

    @Test
    public void releaseStartsIsAbortedAndIsRestartedFromAPhase() throws Exception {
        String aborted = create("Applications/Release9001", "Aborted");
        assertEquals("IN_PROGRESS", call("POST", "api/v1/releases/" + aborted + "/start", null).get("status").asText());
        assertEquals("IN_PROGRESS", status(release(aborted), 0, 0));
        assertEquals("ABORTED", call("POST", "api/v1/releases/" + aborted + "/abort", null).get("status").asText());

        String restarted = create("Applications/Release9001", "Restarted");
        call("POST", "api/v1/releases/" + restarted + "/start", null);
        call("POST", "api/v1/tasks/" + restarted + "/Phase1/Task1/complete", comment("done"));
        await(restarted, r -> "IN_PROGRESS".equals(status(r, 1, 0)));
        JsonNode paused = call("POST", "api/v1/releases/" + restarted + "/restart?fromPhaseId=" + restarted + "/Phase1&fromTaskId="
                + restarted + "/Phase1/Task2&phaseVersion=LATEST", null);
        assertEquals("PAUSED", paused.get("status").asText());
        assertEquals("SKIPPED", status(paused, 1, -1));
        assertEquals("COMPLETED_IN_ADVANCE", status(paused, 2, 0));
        call("POST", "api/v1/releases/" + restarted + "/resume", null);
        JsonNode resumed = await(restarted, r -> "IN_PROGRESS".equals(status(r, 3, 0)));
        assertEquals("COMPLETED", status(resumed, 2, 1));
    }

    @Test
    public void tasksMoveOnAndTheReleaseCompletes() throws Exception {
        String id = create("Applications/Release9001", "Tasks");
        call("POST", "api/v1/releases/" + id + "/start", null);
        String manual = id + "/Phase1/Task1";
        assertEquals("COMPLETED_IN_ADVANCE", call("POST", "api/v1/tasks/" + id + "/Phase2/Task1/complete", comment("early")).get("status").asText());
        assertEquals(400, send("POST", base + "tasks/reopen", ADMIN, null, "{\"taskIds\":[\"" + id + "/Phase2/Task1\"],\"commentText\":\"\"}").status);
        assertEquals("PLANNED", call("POST", "api/v1/tasks/" + id + "/Phase2/Task1/reopen", comment("not yet")).get("status").asText());
        assertEquals("FAILED", call("POST", "api/v1/tasks/" + manual + "/fail", comment("broken")).get("status").asText());
        assertEquals("FAILED", release(id).get("status").asText());
        assertEquals("IN_PROGRESS", call("POST", "api/v1/tasks/" + manual + "/retry", comment("again")).get("status").asText());
        assertEquals("SKIPPED", call("POST", "api/v1/tasks/" + manual + "/skip", comment("not needed")).get("status").asText());
        String last = id.substring(id.indexOf('/') + 1).replace('/', '-') + "-Phase2-Task1";
        await(id, r -> "IN_PROGRESS".equals(status(r, 1, 0)));
        JsonNode polled = call("POST", "tasks/poll", "{\"ids\":[\"" + last + "\"]}");
        assertEquals("IN_PROGRESS", polled.at("/0/status").asText());
        call("POST", "tasks/complete", "{\"taskIds\":[\"" + id + "/Phase2/Task1\"],\"commentText\":\"all done\"}");
        assertEquals("COMPLETED", await(id, r -> "COMPLETED".equals(r.get("status").asText())).get("status").asText());
    }

    @Test
    public void scriptsRunAndReachTheApi() throws Exception {
        String id = create("Applications/Release9001", "Scripted");
        call("POST", "api/v1/releases/" + id + "/start", null);
        call("POST", "api/v1/tasks/" + id + "/Phase1/Task1/complete", comment("done"));
        JsonNode done = await(id, r -> "COMPLETED".equals(status(r, 0, 1)));
        assertEquals("hello world", done.at("/variables/1/value").asText());
        assertTrue(comments(done.at("/phases/0/tasks/1")).contains("Scripted\n"));

        String scripts = create("Applications/Release9002", "Custom");
        call("POST", "api/v1/releases/" + scripts + "/start", null);
        JsonNode failed = await(scripts, r -> "FAILED".equals(status(r, 0, 1)));
        assertEquals("Hello, Ada!", failed.at("/phases/0/tasks/0/pythonScript/greeting").asText());
        assertEquals("Hello, Ada!", failed.at("/variables/0/value").asText());
        assertTrue(comments(failed.at("/phases/0/tasks/1")).get(0).contains("Exception: boom"));

        assertTrue(call("GET", "tasks/task-definitions", null).toString().contains("example.Greeting"));
        JsonNode accesses = call("GET", "tasks/types-access", null);
        call("PUT", "tasks/types-access", "[{\"taskType\":\"xlrelease.NotificationTask\",\"allowedToAll\":false,\"roles\":[\"Mailers\"]}]");
        assertTrue(call("GET", "tasks/types-access", null).toString().contains("\"roles\":[\"Mailers\"]"));
        assertEquals(accesses.size(), call("GET", "tasks/types-access", null).size());
    }

    @Test
    public void gatesWaitForConditionsAndReleasesAndCreateReleaseTasksStartReleases() throws Exception {
        String id = create("Applications/Release9002", "Gated");
        String target = create("Applications/Release9001", "Target");
        String gate = id.substring(id.indexOf('/') + 1) + "-Phase1-Task3";
        String viewTarget = target.substring(target.indexOf('/') + 1);
        String dependency = call("POST", "gates/" + gate + "/dependencies", "{\"target\":{\"variable\":\"${other}\"}}").get("id").asText();
        assertEquals(viewTarget, call("PUT", "dependencies/" + dependency, "{\"target\":{\"value\":{\"releaseId\":\"" + viewTarget + "\"}}}").at("/target/value/releaseId").asText());
        assertEquals(gate, call("GET", "dependencies/" + viewTarget, null).at("/incomingDependencies/0/taskId").asText());
        assertEquals(viewTarget, call("GET", "dependencies/" + gate.substring(0, gate.indexOf('-')) + "/tree", null).at("/dependencies/0/id").asText());
        call("POST", "api/v1/releases/" + id + "/start", null);
        await(id, r -> "FAILED".equals(status(r, 0, 1)));
        call("POST", "api/v1/tasks/" + id + "/Phase1/Task2/skip", comment("skip the failure"));
        await(id, r -> "IN_PROGRESS".equals(status(r, 0, 2)));
        call("PUT", "gates/conditions/" + gate + "-GateCondition1", "{\"title\":\"ready\",\"checked\":true}");
        Thread.sleep(500);
        assertEquals("IN_PROGRESS", status(release(id), 0, 2));

        call("POST", "api/v1/releases/" + target + "/start", null);
        call("POST", "api/v1/tasks/" + target + "/Phase1/Task1/skip", comment("skip"));
        await(target, r -> "IN_PROGRESS".equals(status(r, 1, 0)));
        call("POST", "api/v1/tasks/" + target + "/Phase2/Task1/complete", comment("done"));
        JsonNode completed = await(id, r -> "COMPLETED".equals(r.get("status").asText()));
        String child = completed.at("/phases/0/tasks/3/createdReleaseId").asText();
        assertEquals("IN_PROGRESS", release(child).get("status").asText());
        assertEquals(child, completed.at("/variables/1/value").asText());
        assertEquals(completed.at("/phases/0/tasks/4/createdReleaseId").asText(), completed.at("/variables/2/value").asText());

        String failing = create("Applications/Release9002", "Failing gate");
        String aborted = create("Applications/Release9001", "Aborted target");
        call("POST", "gates/" + failing.substring(failing.indexOf('/') + 1) + "-Phase1-Task3/dependencies", "{\"target\":{\"value\":{\"releaseId\":\"" + aborted + "\"}}}");
        call("POST", "api/v1/releases/" + failing + "/start", null);
        await(failing, r -> "FAILED".equals(status(r, 0, 1)));
        call("POST", "api/v1/tasks/" + failing + "/Phase1/Task2/skip", comment("skip the failure"));
        await(failing, r -> "IN_PROGRESS".equals(status(r, 0, 2)));
        call("POST", "api/v1/releases/" + aborted + "/start", null);
        call("POST", "api/v1/releases/" + aborted + "/abort", null);
        JsonNode gateFailed = await(failing, r -> "FAILED".equals(status(r, 0, 2)));
        assertTrue(comments(gateFailed.at("/phases/0/tasks/2")).contains("Gate failed because it depends on an aborted release: Aborted target"));
    }

    @Test
    public void firstProfileStartsTheWelcomeReleaseAndForAnAdminTheConfigureRelease() throws Exception {
        call("POST", "users", "{\"username\":\"dave\",\"password\":\"pw\",\"fullName\":\"Dave\"}");
        assertEquals(200, send("GET", base + "profile", "dave:pw", null, null).status);
        call("GET", "profile", null);
        for (String title : new String[]{"Welcome Dave", "Welcome XL Release Administrator", "Configure XL Release"}) {
            JsonNode found = null;
            for (int i = 0; i < 100 && (found == null || found.size() == 0); i++) {
                Thread.sleep(200);
                found = call("GET", "api/v1/releases/byTitle?releaseTitle=" + title.replace(" ", "%20"), null);
            }
            assertEquals(1, found.size());
            assertEquals("IN_PROGRESS", found.at("/0/status").asText());
        }
        JsonNode mine = JSON.readTree(send("POST", base + "tasks/search", "dave:pw", null, "{\"active\":true,\"assignedToMe\":true}").body);
        assertEquals("Welcome Dave", mine.at("/releaseTasks/0/title").asText());
        assertEquals("Look at your tasks", mine.at("/releaseTasks/0/tasks/0/title").asText());
    }

    @Test
    public void scriptEndingsAndPreconditionsDecideTheTaskAndAScriptRestartsItsPhase() throws Exception {
        String id = create("Applications/Release9003", "Endings");
        call("POST", "api/v1/releases/" + id + "/start", null);
        JsonNode noPrecondition = await(id, r -> "FAILED".equals(status(r, 0, 1)));
        assertEquals("COMPLETED", status(noPrecondition, 0, 0));
        assertEquals("Precondition did not return anything\n", comments(noPrecondition.at("/phases/0/tasks/1")).get(0));
        call("POST", "api/v1/tasks/" + id + "/Phase1/Task2/skip", comment("skip"));
        assertTrue(comments(await(id, r -> "FAILED".equals(status(r, 0, 2))).at("/phases/0/tasks/2")).get(0).contains("SystemExit: 1"));
        call("POST", "api/v1/tasks/" + id + "/Phase1/Task3/skip", comment("skip"));
        JsonNode restarted = await(id, r -> "PAUSED".equals(r.get("status").asText()));
        assertEquals("ABORTED", status(restarted, 0, 3));
        assertEquals("COMPLETED_IN_ADVANCE", status(restarted, 1, 0));
        assertEquals("PLANNED", status(restarted, 1, 1));
    }

    @Test
    public void aReleaseThatStartsAutomaticallyStartsAndItsLateTaskIsNotifiedOnce() throws Exception {
        long started = System.currentTimeMillis() - 2 * 3600 * 1000L;
        String id = call("POST", "api/v1/templates/Applications/Release9004/create",
                "{\"releaseTitle\":\"Late\",\"autoStart\":true,\"scheduledStartDate\":" + started + "}").get("id").asText();
        JsonNode notified = await(id, r -> r.at("/phases/0/tasks/0/overdueNotified").asBoolean());
        assertEquals("IN_PROGRESS", notified.get("status").asText());
        Thread.sleep(6000);
        assertFalse(release(id).at("/phases/0/tasks/0/dueSoonNotified").asBoolean());
    }
}
