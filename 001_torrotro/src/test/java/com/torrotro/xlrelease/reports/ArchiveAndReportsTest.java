/*
 * Starts a server once and covers four areas: archiving of finished releases by
 * ArchivingService.archiveReleases, report endpoints over archived releases filtered by tags, the
 * support zip, and the JMX CacheControl bean over the reports cache. Releases are built in memory
 * with exact start and end dates through ran, stored with ReleaseRepository, archived, then read
 * back through the archiving service and the report URLs. Every expected duration is therefore a
 * whole number of HOURs.
 */
package com.torrotro.xlrelease.reports;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torrotro.xlrelease.ServerHome;
import com.torrotro.xlrelease.ServerHome.Answer;
import com.torrotro.overthere.local.LocalFile;
import com.torrotro.xlrelease.domain.Attachment;
import com.torrotro.xlrelease.domain.Dependency;
import com.torrotro.xlrelease.domain.GateTask;
import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.PlanItem;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;
import com.torrotro.xlrelease.repository.ReleaseRepository;
import com.torrotro.xlrelease.service.ArchivingService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.lang.management.ManagementFactory;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.joda.time.DateTime;
import org.junit.BeforeClass;
import org.junit.Test;

import static com.torrotro.xlrelease.builder.PhaseBuilder.newPhase;
import static com.torrotro.xlrelease.builder.ReleaseBuilder.newRelease;
import static com.torrotro.xlrelease.builder.TaskBuilder.newGateTask;
import static com.torrotro.xlrelease.builder.TaskBuilder.newScriptTask;
import static com.torrotro.xlrelease.builder.TaskBuilder.newTask;
import static com.torrotro.xlrelease.ServerHome.ADMIN;
import static com.torrotro.xlrelease.ServerHome.send;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Archiving and reports, the support zip and the cache control, on a started server.
 */
public class ArchiveAndReportsTest {
    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 3600000L;
    private static String base;
    private static final ObjectMapper json = new ObjectMapper();

    @BeforeClass
    public static void start() throws Exception {
        base = ServerHome.start(ServerHome.freePort());
    }

    /**
     * The path includes the query, whose tags pick the releases a report counts.
     */
    private static JsonNode report(String path) throws Exception {
        return json.readTree(ServerHome.get(base + "reports/" + path));
    }

    /**
     * Sets the start through setProperty and the end to start + hours * HOUR; hours 3 from t0 ends
     * at t0 + 10800000. Returns the same item, keeping its type, so calls nest.
     */
    private static <T extends PlanItem> T ran(T item, long start, long hours) {
        item.setProperty("startDate", new Date(start));
        item.setEndDate(new Date(start + hours * HOUR));
        return item;
    }

    /** A phase with one task of admin's, both run from start for the hours. */
    private static Phase ran(String id, String title, Task task, String taskTitle, long start, long hours) {
        // Phase and task share start and hours, so a phase lasts as long as its one task.
        Phase phase = ran(newPhase().withId(id).withTitle(title).build(), start, hours);
        task.setId(id + "/Task1");
        task.setTitle(taskTitle);
        // Every task belongs to admin, so the people reports credit admin for all of them.
        task.setOwner("admin");
        phase.addTask(ran(task, start, hours), 0);
        return phase;
    }

    private static Release release(String id, String title, ReleaseStatus status, Phase... phases) {
        Release release = newRelease().withId(id).withTitle(title).build();
        release.setStatus(status);
        release.getPhases().addAll(asList(phases));
        return release;
    }

    /**
     * A release started from a template and run to its end through the API is archived by
     * the archiving job, then read from the archive and counted by the reports.
     */
    @Test
    public void aReleaseRunToTheEndIsArchivedAndReported() throws Exception {
        Answer started = send("POST", base + "api/v1/templates/Applications/ReleaseTemplate_tour/start", ADMIN, null, "{\"releaseTitle\":\"Ran\"}");
        assertEquals(200, started.status);
        String id = json.readTree(started.body).get("id").asText();
        // At most 50 rounds, 100 ms apart. Each round assigns to admin and completes every task
        // active at that moment, and the loop stops once the status reads COMPLETED. Running out
        // of rounds doesn't fail here; the assertions below do.
        for (int i = 0; i < 50 && !"COMPLETED".equals(json.readTree(ServerHome.get(base + "api/v1/releases/" + id)).get("status").asText()); i++) {
            for (JsonNode task : json.readTree(ServerHome.get(base + "api/v1/releases/" + id + "/active-tasks"))) {
                send("POST", base + "api/v1/tasks/" + task.get("id").asText() + "/assign/admin", ADMIN, null, null);
                send("POST", base + "api/v1/tasks/" + task.get("id").asText() + "/complete", ADMIN, null, "{\"comment\":\"done\"}");
            }
            Thread.sleep(100);
        }
        // Runs the archiving job directly instead of waiting for it to be scheduled.
        ServerHome.context().getBean(ArchivingService.class).archiveReleases();

        // Once archived, the live API answers 404, while the archived endpoint still returns the
        // release, marked archived.
        assertEquals(404, send("GET", base + "api/v1/releases/" + id, ADMIN, null, null).status);
        JsonNode archived = json.readTree(ServerHome.get(base + "api/v1/releases/archived/" + id));
        assertEquals("COMPLETED", archived.get("status").asText());
        assertTrue(archived.get("archived").asBoolean());
        assertEquals(1, report("release/completed?tags=tutorial").get("completedReleases").asInt());
        // Expects admin first among the people of the tutorial tag, with the 4 tasks completed
        // above.
        assertEquals(4, report("most-involved-people?tags=tutorial").get(0).get("tasksHandled").asInt());
    }

    /**
     * Two completed releases (one from a template, tagged a) and an aborted one are archived; the
     * reports count the completed ones; a gate of a live release that waits for an archived phase
     * keeps its id and counts it as done.
     */
    @Test
    public void archivedReleasesAreReadAndReported() throws Exception {
        ReleaseRepository releases = ServerHome.context().getBean(ReleaseRepository.class);
        ArchivingService archiving = ServerHome.context().getBean(ArchivingService.class);
        // 08:00 on the 10th of last month, computed from today, so all these releases fall in one
        // month.
        long t0 = new DateTime().minusMonths(1).withDayOfMonth(10).withTimeAtStartOfDay().plusHours(8).getMillis();
        // First runs Build for 1 h from t0, then Deploy for 3 h from t0 + 1 h. Its script task is
        // the only automated task here.
        Release first = release("Applications/Release901", "First", ReleaseStatus.COMPLETED,
                ran("Applications/Release901/Phase1", "Build", newTask().build(), "Check", t0, 1),
                ran("Applications/Release901/Phase2", "Deploy", newScriptTask().build(), "Run", t0 + HOUR, 3));
        first.setTags(asList("a", "rules"));
        // The origin template makes First count as created from a template.
        first.setOriginTemplateId("Applications/Release900");
        Release second = release("Applications/Release902", "Second", ReleaseStatus.COMPLETED,
                ran("Applications/Release902/Phase1", "Only", newTask().build(), "Sign", t0, 2));
        second.setTags(asList("rules"));
        // No phases; it holds an attachment on a temporary file, used to check that attachment
        // content survives archiving.
        Release aborted = release("Applications/Release903", "Aborted", ReleaseStatus.ABORTED);
        File notes = File.createTempFile("notes", ".txt");
        Files.write(notes.toPath(), "kept".getBytes("UTF-8"));
        Attachment attachment = new Attachment(new LocalFile(notes), "text/plain");
        attachment.setId("Applications/Release903/Attachment1");
        aborted.getAttachments().add(attachment);
        Dependency dependency = new Dependency();
        dependency.setId("Applications/Release904/Phase1/Task1/Dependency1");
        GateTask gate = newGateTask().build();
        gate.setId("Applications/Release904/Phase1/Task1");
        gate.getDependencies().add(dependency);
        Release waiting = release("Applications/Release904", "Waiting", ReleaseStatus.PLANNED, newPhase().withId("Applications/Release904/Phase1").build());
        waiting.getPhase(0).addTask(gate, 0);
        // Release durations are set here: First 4 h, Second 2 h, Aborted 1 h.
        for (Release release : asList(ran(first, t0, 4), ran(second, t0, 2), ran(aborted, t0, 1))) {
            releases.create(release, null);
        }
        // Points the gate at the stored copy of First's Deploy phase, which exists only after the
        // loop above. Waiting is therefore created after that.
        dependency.setTarget(releases.findById("Applications/Release901").getPhases().get(1));
        releases.create(waiting, null);

        // The three finished releases leave the live repository, while the planned Waiting is
        // still read from it below.
        archiving.archiveReleases();
        for (String id : asList("Applications/Release901", "Applications/Release902", "Applications/Release903")) {
            assertFalse(releases.exists(id));
        }
        Release archived = archiving.getRelease("Applications/Release901");
        assertTrue(archived.isArchived());
        assertEquals("Run", archiving.getTask("Applications/Release901/Phase2/Task1").getTitle());
        assertTrue(archiving.existsByName("Release903"));
        try (InputStream in = archiving.getAttachment("Applications/Release903/Attachment1").getFile().getInputStream()) {
            assertEquals("kept", new String(com.google.common.io.ByteStreams.toByteArray(in), "UTF-8"));
        }
        Dependency kept = releases.findById("Applications/Release904").getAllGates().get(0).getDependencies().get(0);
        // The dependency on an archived phase is marked archived and keeps the phase id as its
        // target.
        assertTrue(kept.isArchived());
        assertEquals("Applications/Release901/Phase2", kept.getTargetId());

        // First and Second both carry rules; the aborted release is not counted.
        assertEquals(2, report("release/completed?tags=rules").get("completedReleases").asInt());
        assertEquals(1, report("release/completed?tags=rules").get("createdFromTemplates").asInt());
        // Only First carries both a and rules, so a release must match every listed tag.
        assertEquals(1, report("release/completed?tags=a,rules").get("completedReleases").asInt());
        JsonNode durations = report("release/average-and-longest-release-duration?tags=rules");
        // Average (4 h + 2 h) / 2 = 3 h; the longest is First's 4 h.
        assertEquals(3 * HOUR, durations.get("averageReleaseDuration").asLong());
        assertEquals(4 * HOUR, durations.get("longestReleaseDuration").asLong());
        assertEquals("First", report("releases/duration?tags=rules").get("longestReleases").get(0).get("releaseTitle").asText());
        // Both releases fall in the same month, so its bucket holds 2.
        assertEquals(2, report("releases/number-by-month?tags=rules").get(0).get("y").asInt());
        assertEquals("Deploy", report("longest-phases?tags=rules").get(0).get("phaseTitle").asText());
        assertEquals(3 * HOUR, report("longest-tasks?tags=rules").get(0).get("duration").asLong());
        // Two task types: the plain tasks and the script task.
        assertEquals(2, report("longest-task-types?tags=rules").size());
        // Check 1 h, Run 3 h and Sign 2 h average 2 h.
        assertEquals(2 * HOUR, report("average-and-longest-task-duration?tags=rules").get("averageTaskDuration").asLong());
        JsonNode people = report("most-involved-people?tags=rules").get(0);
        assertEquals("admin", people.get("user").get("username").asText());
        // 2 tasks and 3 h match the manual tasks Check (1 h) and Sign (2 h); the script task Run
        // is not counted.
        assertEquals(2, people.get("tasksHandled").asInt());
        assertEquals(3 * HOUR, people.get("timeSpent").asLong());
        JsonNode automation = report("releases/automation?tags=rules");
        // First automates 1 of 2 tasks (50 %) and Second 0 of 1 (0 %), averaging 25.
        assertEquals(25, automation.get("averageAutomationPercentage").get(0).get("y").asInt());
        assertEquals(1, automation.get("releaseEfficiency").get("totalAutomatedTasks").asInt());
        // Manual time is Check's 1 h plus Sign's 2 h.
        assertEquals(3 * HOUR, automation.get("releaseEfficiency").get("totalManualTimeSpent").asLong());
        // Both start at t0, but First ends later (t0 + 4 h against t0 + 2 h).
        assertEquals("First", report("releases/most-recent/1?tags=rules").get(0).get("releaseTitle").asText());
    }

    @Test
    public void supportZipHoldsTheConfigurationAndLogsWithoutPasswords() throws Exception {
        // Each flag starts false and is set only when its entry is found, so a missing entry fails
        // the test.
        boolean conf = false;
        boolean log = false;
        boolean xml = false;
        // Writes an ssl.xml holding a password, relative to the working directory, before the zip
        // is built.
        java.nio.file.Files.write(java.nio.file.Paths.get("conf/ssl.xml"), "<keyStorePassword>hunter2</keyStorePassword>".getBytes("UTF-8"));
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(ServerHome.download(base + "support/zip")))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                String content = new String(com.google.common.io.ByteStreams.toByteArray(zip), "UTF-8");
                if (entry.getName().equals("conf/xl-release-server.conf")) {
                    // The config must keep the port setting, show the marker where a password line
                    // was removed, and hold no "password=" line.
                    conf = content.contains("<line contained a password and was removed>") && content.contains("http.port") && !content.contains("password=");
                }
                log |= entry.getName().startsWith("log/");
                // |= keeps a flag true once any entry has matched it.
                xml |= entry.getName().equals("conf/ssl.xml") && !content.contains("hunter2");
            }
        }
        assertTrue(conf);
        assertTrue(log);
        assertTrue(xml);
    }

    @SuppressWarnings("unchecked")
    private static long[] hitsAndRequests(MBeanServer server, ObjectName cacheControl) throws Exception {
        java.util.Map<String, String> stats = ((List<java.util.Map<String, String>>) server.invoke(cacheControl, "cacheStats", new Object[]{"reports"},
                new String[]{String.class.getName()})).get(0);
        return new long[]{Long.parseLong(stats.get("hitCount")), Long.parseLong(stats.get("requestCount"))};
    }

    @Test
    public void cacheControlListsMeasuresAndClearsTheReportsCache() throws Exception {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName cacheControl = new ObjectName("com.torrotro.xlrelease.settings:name=CacheControl");
        // The bean lists only the reports cache.
        assertEquals(asList("reports"), server.invoke(cacheControl, "listCaches", null, null));
        long[] before = hitsAndRequests(server, cacheControl);
        // The tag jmx is used by no other test, so the first request misses and the identical
        // second one hits.
        report("longest-phases?tags=jmx");
        report("longest-phases?tags=jmx");
        // After the clear, the third request misses again.
        server.invoke(cacheControl, "clearCache", new Object[]{"reports"}, new String[]{String.class.getName()});
        report("longest-phases?tags=jmx");
        long[] after = hitsAndRequests(server, cacheControl);
        // Checked as differences, because other tests on the same server also use the cache: 1 hit
        // out of 3 requests.
        assertEquals(before[0] + 1, after[0]);
        assertEquals(before[1] + 3, after[1]);
    }
}
