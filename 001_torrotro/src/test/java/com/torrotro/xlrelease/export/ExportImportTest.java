/*
 * Drives a server, started once on a free port, over HTTP. It exports a release to iCalendar and
 * Excel, a report to Excel and a template to a zip, then imports the zip and a JSON form back and
 * compares the re-exported template JSON with the original. templateOf normalises both sides
 * before they are compared. Also covers import of an unknown task type, gate dependencies on
 * releases the server doesn't hold, a non-zip upload and an empty JSON array.
 */
package com.torrotro.xlrelease.export;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.io.ByteStreams;
import com.torrotro.xlrelease.ServerHome;
import com.torrotro.xlrelease.ServerHome.Answer;
import com.torrotro.xlrelease.service.AttachmentService;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.BeforeClass;
import org.junit.Test;

import static com.torrotro.xlrelease.ServerHome.ADMIN;
import static com.torrotro.xlrelease.ServerHome.download;
import static com.torrotro.xlrelease.ServerHome.send;
import static com.torrotro.xlrelease.ServerHome.upload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Exports of a release, a template and a report; imports of the exported zip and of JSON,
 * on a started server with its sample templates.
 */
public class ExportImportTest {
    /**
     * Full id of a sample template. The export URLs take it without the "Applications/" prefix,
     * while the template API takes it whole.
     */
    private static final String TOUR = "Applications/ReleaseTemplate_tour";
    private static final ObjectMapper json = new ObjectMapper();
    /**
     * Set once for the class, so every test shares one server and sees what earlier tests stored,
     * such as the attachment added to TOUR.
     */
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        base = ServerHome.start(ServerHome.freePort());
    }

    /**
     * Works because ZipInputStream reports end of stream at each entry's boundary, so toByteArray
     * reads exactly the current entry. A repeated entry name keeps the last content.
     */
    private static Map<String, byte[]> unzip(byte[] zip) throws Exception {
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                entries.put(entry.getName(), ByteStreams.toByteArray(in));
            }
        }
        return entries;
    }

    /** The template JSON of an export with its own id and title left out. */
    private static ObjectNode templateOf(Map<String, byte[]> export, String id) throws Exception {
        // The id is replaced as plain text, so child ids that start with it change too:
        // "Applications/ReleaseTemplate_tour/Phase1" becomes "ID/Phase1". Two templates that
        // differ only in id then compare equal. Fails with a NullPointerException if the export
        // has no release-template.json entry.
        ObjectNode template = (ObjectNode) json.readTree(new String(export.get("release-template.json"), StandardCharsets.UTF_8).replace(id, "ID"));
        // With the title gone, only the remaining fields and the structure take part in the
        // equality.
        template.remove("title");
        return template;
    }

    @Test
    public void releaseExportsToCalendarAndExcelAndReportsToExcel() throws Exception {
        // The request body sets the release title that the calendar and Excel assertions look for.
        Answer started = send("POST", base + "api/v1/templates/" + TOUR + "/start", ADMIN, null, "{\"releaseTitle\":\"Export me\"}");
        assertEquals(200, started.status);
        JsonNode release = json.readTree(started.body);
        // The export URLs want the id without its prefix, e.g. "Applications/ReleaseX" gives
        // "ReleaseX".
        String viewId = release.get("id").asText().substring("Applications/".length());

        String calendar = new String(download(base + "export/calendar/" + viewId), StandardCharsets.UTF_8);
        // The calendar uses CRLF line ends. Besides the release summary, each phase becomes an
        // event whose UID is the phase id and whose summary is "<release> - <phase>".
        assertTrue(calendar.startsWith("BEGIN:VCALENDAR\r\nVERSION:2.0\r\n"));
        assertTrue(calendar.endsWith("END:VCALENDAR\r\n"));
        assertTrue(calendar.contains("SUMMARY:Export me\r\n"));
        for (JsonNode phase : release.get("phases")) {
            assertTrue(calendar.contains("UID:" + phase.get("id").asText() + "\r\n"));
            assertTrue(calendar.contains("SUMMARY:Export me - " + phase.get("title").asText() + "\r\n"));
        }

        try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(download(base + "export/excel/" + viewId)))) {
            String firstTask = release.get("phases").get(0).get("tasks").get(0).get("title").asText();
            // Rows are zero-based: the release title sits in the first cell of the third row, and
            // the first task's title in the sixth row.
            assertEquals("Export me", workbook.getSheetAt(0).getRow(2).getCell(0).getStringCellValue());
            assertEquals(firstTask, workbook.getSheetAt(0).getRow(5).getCell(0).getStringCellValue());
        }
        try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(download(base + "export/report?report=TOP_LONGEST_TASK")))) {
            assertEquals("Task", workbook.getSheetAt(0).getRow(0).getCell(0).getStringCellValue());
        }
    }

    @Test
    public void templateZipAndJsonImportBackAsEqualTemplates() throws Exception {
        Map<String, byte[]> exported = unzip(download(base + "export/zip/ReleaseTemplate_tour"));
        assertTrue(new String(exported.get("manifest.json"), StandardCharsets.UTF_8).contains("\"xlr-data-model-version\":\"9.0.0\""));
        // The import endpoint takes a JSON array of templates, so the single exported object is
        // wrapped in brackets. The response is an array whose first entry carries the new id.
        String template = "[" + new String(exported.get("release-template.json"), StandardCharsets.UTF_8) + "]";
        Answer fromJson = send("POST", base + "api/v1/templates/import", ADMIN, null, template);
        assertEquals(200, fromJson.status);
        String jsonId = json.readTree(fromJson.body).get(0).get("id").asText();
        // The new id is used bare in the export URL, but with the prefix when it is replaced in
        // the JSON.
        assertEquals(templateOf(exported, TOUR), templateOf(unzip(download(base + "export/zip/" + jsonId)), "Applications/" + jsonId));

        // Attaches a file through the service bean rather than HTTP, so the next export carries an
        // "attachments/" entry. Its full name is found by prefix because the stored name isn't set
        // here.
        ServerHome.context().getBean(AttachmentService.class).attach(TOUR, "notes.txt", "text/plain", new ByteArrayInputStream("my notes".getBytes(StandardCharsets.UTF_8)));
        byte[] zip = download(base + "export/zip/ReleaseTemplate_tour");
        exported = unzip(zip);
        String attachment = exported.keySet().stream().filter(name -> name.startsWith("attachments/")).findFirst().get();
        assertEquals("my notes", new String(exported.get(attachment), StandardCharsets.UTF_8));
        // Uploads the whole zip as a file. After the round trip the re-export must hold the
        // attachment under the same entry name and content.
        Answer imported = upload(base + "upload/templates/zip", "tour.xlr", zip);
        assertEquals(200, imported.status);
        String zipId = json.readTree(imported.body).get(0).get("id").asText();
        Map<String, byte[]> reexported = unzip(download(base + "export/zip/" + zipId));
        assertEquals(templateOf(exported, TOUR), templateOf(reexported, "Applications/" + zipId));
        assertEquals("my notes", new String(reexported.get(attachment), StandardCharsets.UTF_8));
    }

    @Test
    public void unknownTaskTypesBecomeManualTasksAndBrokenFilesAreRefused() throws Exception {
        // A custom script task whose script type nowhere.Deploy is known to no plugin.
        String template = "[{\"id\":\"Applications/Release77\",\"type\":\"xlrelease.Release\",\"title\":\"Plugin\",\"status\":\"TEMPLATE\",\"phases\":[{"
                + "\"id\":\"Applications/Release77/Phase1\",\"type\":\"xlrelease.Phase\",\"title\":\"Go\",\"tasks\":[{\"id\":\"Applications/Release77/Phase1/Task1\","
                + "\"type\":\"xlrelease.CustomScriptTask\",\"title\":\"Deploy\",\"owner\":\"admin\",\"pythonScript\":{\"id\":\"Applications/Release77/Phase1/Task1/PythonScript\","
                + "\"type\":\"nowhere.Deploy\",\"server\":\"x\"}}]}]}]";
        Answer imported = send("POST", base + "api/v1/templates/import", ADMIN, null, template);
        assertEquals(200, imported.status);
        JsonNode result = json.readTree(imported.body).get(0);
        // The import still succeeds with status 200 and reports one warning naming the task, its
        // phase and the missing type.
        assertEquals("Task 'Deploy' in Phase 'Go' has been replaced by a manual task. The task of type 'nowhere.Deploy' could not be found because of a missing plugin.",
                result.get("warnings").get(0).asText());
        JsonNode task = json.readTree(unzip(download(base + "export/zip/" + result.get("id").asText())).get("release-template.json")).get("phases").get(0).get("tasks").get(0);
        assertEquals("xlrelease.Task", task.get("type").asText());
        assertEquals("admin", task.get("owner").asText());
        // The replacement is a plain task that keeps the owner and is flagged ATTENTION_NEEDED.
        assertEquals("ATTENTION_NEEDED", task.get("flagStatus").asText());

        // A gate with two dependencies on releases that exist nowhere on the server. The imported
        // gate ends up with no dependencies.
        String gate = "[{\"id\":\"Applications/Release78\",\"type\":\"xlrelease.Release\",\"title\":\"Gated\",\"status\":\"TEMPLATE\",\"phases\":[{\"id\":\"Applications/Release78/Phase1\","
                + "\"type\":\"xlrelease.Phase\",\"title\":\"P\",\"tasks\":[{\"id\":\"Applications/Release78/Phase1/Task1\",\"type\":\"xlrelease.GateTask\",\"title\":\"Gate\",\"dependencies\":["
                + "{\"id\":\"Applications/Release78/Phase1/Task1/Dependency1\",\"type\":\"xlrelease.Dependency\",\"target\":\"Applications/Release4711\"},"
                + "{\"id\":\"Applications/Release78/Phase1/Task1/Dependency2\",\"type\":\"xlrelease.Dependency\",\"target\":\"Applications/Release4712\"}]}]}]}]";
        String gated = json.readTree(send("POST", base + "api/v1/templates/import", ADMIN, null, gate).body).get(0).get("id").asText();
        JsonNode gateTask = json.readTree(send("GET", base + "api/v1/templates/Applications/" + gated, ADMIN, null, null).body).at("/phases/0/tasks/0");
        assertEquals(0, gateTask.get("dependencies").size());

        // Plain text sent as a zip is refused with 400, and the message names the missing
        // release-template.json entry rather than a format error.
        Answer broken = upload(base + "upload/templates/zip", "broken.xlr", "not a zip".getBytes(StandardCharsets.UTF_8));
        assertEquals(400, broken.status);
        assertEquals("Missing file in template export : release-template.json", broken.body);
        // An empty array is refused with 400 instead of importing nothing.
        Answer empty = send("POST", base + "api/v1/templates/import", ADMIN, null, "[]");
        assertEquals(400, empty.status);
        assertEquals("Template file is empty", empty.body);
    }
}
