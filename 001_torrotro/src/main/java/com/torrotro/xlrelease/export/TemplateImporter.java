/*
 * Imports release templates from a zip archive in TemplateExporter's layout, from a plain JSON
 * array, or from a bundled default template. Each path reads the input into a TemplateContent
 * holding the template JSON, its data-model version and any extracted attachment files. The zip
 * and JSON paths then pass the JSON through TemplateImportUpgrader, while the default-template
 * path skips upgrades. importTemplate converts the JSON into a Release, checks it, reattaches
 * files, runs registered TemplateImportProcessors, cleans up gate dependencies, undecryptable
 * passwords and triggers, makes the title unique and stores it through ReleaseService. Reading a
 * zip needs a work directory in WorkDirContext, which importReleaseStream sets up and removes.
 */
package com.torrotro.xlrelease.export;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.ByteStreams;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plumbing.export.ImportTemplateConfigurationItemReaderWriter;
import com.torrotro.deployit.plumbing.export.UnresolvedReferencesConfigurationItemConverter;
import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.deployit.repository.WorkDirContext;
import com.torrotro.overthere.local.LocalFile;
import com.torrotro.xlrelease.domain.Attachment;
import com.torrotro.xlrelease.domain.Dependency;
import com.torrotro.xlrelease.domain.GateTask;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.ReleaseTrigger;
import com.torrotro.xlrelease.repository.CiHelper;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.RetryTitleGenerator;
import com.torrotro.xlrelease.service.ReleaseService;
import com.torrotro.xlrelease.service.TaskAccessService;
import com.torrotro.xlrelease.views.ImportResult;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.ws.rs.core.MediaType;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TemplateImporter {
    /**
     * Captures what follows the first alphanumeric run and dash after attachments/, e.g.
     * attachments/abc123-report.pdf gives report.pdf.
     */
    public static final Pattern FILE_NAME_PATTERN = Pattern.compile("attachments/[A-Za-z0-9]*-(.*)");
    /**
     * Version assumed for plain JSON imports, which carry no manifest, so every upgrade newer than
     * it runs.
     */
    public static final String XLR_3_0_0_VERSION = "3.0.0";
    private ReleaseService releaseService;
    private ImportTemplateConfigurationItemReaderWriter importTemplateConfigurationItemReaderWriter;
    private TemplateImportUpgrader templateImportUpgrader;
    private TaskAccessService taskAccessService;
    /**
     * Empty by default, so imports still work when no processors are registered; the optional
     * setter replaces it.
     */
    private List<TemplateImportProcessor> templateProcessors = new ArrayList<TemplateImportProcessor>();

    @Autowired
    public TemplateImporter(ReleaseService releaseService,
                            ImportTemplateConfigurationItemReaderWriter importTemplateConfigurationItemReaderWriter,
                            TemplateImportUpgrader templateImportUpgrader,
                            TaskAccessService taskAccessService) {
        this.releaseService = releaseService;
        this.importTemplateConfigurationItemReaderWriter = importTemplateConfigurationItemReaderWriter;
        this.templateImportUpgrader = templateImportUpgrader;
        this.taskAccessService = taskAccessService;
    }

    @Autowired(required = false)
    public void setTemplateProcessors(List<TemplateImportProcessor> templateProcessors) {
        this.templateProcessors = templateProcessors;
    }

    public List<ImportResult> importZippedTemplate(InputStream in) {
        // A null folder id is passed on; importTemplate gives processors the root folder id in its
        // place.
        return importZippedTemplate(in, null);
    }

    public List<ImportResult> importZippedTemplate(InputStream in, String folderId) {
        try {
            // Needs a work directory already set in WorkDirContext for the extracted attachments,
            // as importReleaseStream provides.
            TemplateContent templateContent = readContentFromZippedStream(in);
            List<String> upgradeWarnings = upgradeJSONFile(templateContent);
            return importTemplate(templateContent, upgradeWarnings, folderId);
        } catch (IOException | JSONException e) {
            throw Throwables.propagate(e);
        }
    }

    public List<ImportResult> importReleaseStream(InputStream in, boolean isJsonFile, String folderId) {
        // The work dir lives only for this call; the finally block deletes it and clears the
        // context even when the import fails.
        WorkDirContext.initWorkdir("import");
        try {
            if (isJsonFile) {
                return importJsonTemplate(in, folderId);
            } else {
                return importZippedTemplate(in, folderId);
            }
        } finally {
            WorkDirContext.get().delete();
            WorkDirContext.clear();
        }
    }

    public List<ImportResult> importReleaseStream(InputStream in, boolean isJsonFile) {
        return importReleaseStream(in, isJsonFile, null);
    }

    public List<ImportResult> importJsonTemplate(InputStream in) {
        return importJsonTemplate(in, null);
    }

    public List<ImportResult> importJsonTemplate(InputStream in, String folderId) {
        try {
            TemplateContent templateContent = readContentFromJsonStream(in);
            List<String> upgradeWarnings = upgradeJSONFile(templateContent);
            return importTemplate(templateContent, upgradeWarnings, folderId);
        } catch (IOException | JSONException e) {
            throw Throwables.propagate(e);
        }

    }

    public List<ImportResult> importDefaultTemplate(InputStream in) {
        return importDefaultTemplate(in, null);
    }

    public List<ImportResult> importDefaultTemplate(InputStream in, String folderId) {
        try {
            TemplateContent templateContent = readContentFromJsonStream(in);
            // Skips the upgrader and starts from an empty, mutable warnings list that
            // importTemplate appends to.
            return importTemplate(templateContent, Lists.newArrayList(), folderId);
        } catch (IOException | JSONException e) {
            throw Throwables.propagate(e);
        }
    }

    private List<String> upgradeJSONFile(TemplateContent templateContent) {
        return templateImportUpgrader.upgrade(templateContent.template, templateContent.version);
    }

    private TemplateContent readContentFromJsonStream(InputStream in) throws IOException, JSONException {
        String json = readJson(in);
        JSONArray jsonArray = new JSONArray(json);
        // Only the first element of the array is imported; any further elements are ignored.
        Preconditions.checkArgument(jsonArray.length() >= 1, "Template file is empty");
        Preconditions.checkArgument(jsonArray.get(0) instanceof JSONObject, "Invalid json file");
        // Plain JSON carries no attachment files, so the map stays empty and every attachment
        // later gets a null file.
        HashMap<String, LocalFile> localFiles = Maps.newHashMap();

        return new TemplateContent((JSONObject)jsonArray.get(0), XLR_3_0_0_VERSION , localFiles);
    }

    private TemplateContent readContentFromZippedStream(InputStream in) throws IOException, JSONException {
        WorkDir workDir = WorkDirContext.get();
        Map<String, LocalFile> localFiles = Maps.newHashMap();
        JSONObject release = null;
        String dataModelVersion = null;
        try (ZipInputStream zis = new ZipInputStream(in);) {

            // Entries are handled by name and in any order; anything other than the template, the
            // manifest or attachments is skipped, and a repeated name overwrites the earlier
            // result.
            for (ZipEntry entry = zis.getNextEntry(); entry != null; entry = zis.getNextEntry()) {
                String name = entry.getName();
                if (name.equals(TemplateExporter.RELEASE_TEMPLATE_JSON_FILE)) {
                    release = new JSONObject(readJson(zis));
                } else if (name.startsWith("attachments")) {
                    String fileName = extractFileName(name);
                    // The extracted file goes into the work dir and is keyed by the full entry
                    // name, which matches the export filename stored on each attachment.
                    LocalFile localFile = workDir.newFile(fileName);
                    try (OutputStream os = localFile.getOutputStream()) {
                        ByteStreams.copy(zis, os);
                    }
                    localFiles.put(name, localFile);
                } else if (name.equals(TemplateExporter.MANIFEST_JSON_FILE)) {
                    JSONObject manifest = new JSONObject(readJson(zis));
                    // The data-model version is preferred, with xlr-version as the fallback; a
                    // manifest with neither throws JSONException.
                    if(manifest.has(TemplateExporter.DATA_MODEL_VERSION_FIELD_NAME)) {
                        dataModelVersion = manifest.getString(TemplateExporter.DATA_MODEL_VERSION_FIELD_NAME);
                    } else {
                        dataModelVersion = manifest.getString(TemplateExporter.XLR_VERSION_FIELD_NAME);
                    }
                }
                zis.closeEntry();
            }
        }
        // Both checks run only after the whole archive is read, so a missing entry is reported by
        // name as an IllegalArgumentException.
        Preconditions.checkArgument(release != null, "Missing file in template export : %s", TemplateExporter.RELEASE_TEMPLATE_JSON_FILE);
        Preconditions.checkArgument(dataModelVersion != null, "Missing file in template export : %s", TemplateExporter.MANIFEST_JSON_FILE);
        return new TemplateContent(release, dataModelVersion, localFiles);
    }

    private Release getReleaseFromJSON(JSONObject release) throws IOException {
        // UTF-8, the charset that the reader decodes.
        ByteArrayInputStream releaseStream = new ByteArrayInputStream(release.toString().getBytes(StandardCharsets.UTF_8));
        // Only the media type is supplied; whatever the reader returns must be a Release, or the
        // import is rejected.
        ConfigurationItem ci = importTemplateConfigurationItemReaderWriter.readFrom(null, null, null,
                MediaType.APPLICATION_JSON_TYPE, null, releaseStream);
        Preconditions.checkArgument(ci instanceof Release, "Template file doesn't contain a Release");
        return (Release) ci;
    }

    private List<ImportResult> importTemplate(TemplateContent templateContent, List<String> warnings, String destinationFolderId) throws IOException {
        Release template = getReleaseFromJSON(templateContent.template);
        Preconditions.checkArgument(template.isTemplate(), "Only templates can be imported");

        // Task access is checked before anything is changed or stored.
        taskAccessService.checkIfAuthenticatedUserCanUseTasks(template.getAllTasks());

        for (Attachment a : template.getAttachments()) {
            // Matched by export filename; an attachment with no extracted entry gets a null file.
            a.setFile(templateContent.localFiles.get(a.getExportFilename()));
        }

        templateProcessors.forEach(p -> {
            // Processors always receive a folder id, defaulting to the root folder, whereas
            // ReleaseService below receives the original value, which may be null.
            warnings.addAll(p.process(template, destinationFolderId == null ? Ids.ROOT_FOLDER_ID : destinationFolderId));
        });

        removeMissingGateDependencies(template, warnings);
        resetUndecryptedPasswords(template, warnings);
        resetTemplate(template);

        // change the title to a unique one
        while (templateExistsWithTitle(template.getTitle())) {
            template.setTitle(RetryTitleGenerator.getNextTitle(template.getTitle()));
        }

        if (!template.hasScheduledStartDate()) {
            // A template without a scheduled start date takes the first date set anywhere in it.
            template.setScheduledStartDate(template.findFirstSetDate());
        }

        releaseService.importTemplate(template, destinationFolderId);
        return Lists.newArrayList(new ImportResult(template.getId(), template.getTitle(), warnings));
    }

    private String readJson(InputStream is) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ByteStreams.copy(is, baos);
        return new String(baos.toByteArray(), StandardCharsets.UTF_8);
    }

    private String extractFileName(String name) {
        Matcher m = FILE_NAME_PATTERN.matcher(name);
        // Uses find rather than matches, so the pattern may match anywhere in the entry name.
        if (m.find()) {
            String fileName = m.group(1);
            Path path = Paths.get(fileName).normalize();
            // Keeps extracted files inside the work dir: attachments/a-../x yields ../x, which
            // starts with .. and raises IllegalArgumentException.
            Preconditions.checkArgument(!path.isAbsolute() && path.getRoot() == null && !path.startsWith(".."),
                    "Invalid file name in : '%s'", name);
            return fileName;
        }
        // Reached for an entry starting with attachments but not matching the pattern, which
        // aborts the whole import.
        throw new RuntimeException("File name not found in : '" + name + "'");
    }

    private boolean templateExistsWithTitle(String title) {
        return releaseService.templateExistsWithTitle(title);
    }

    /**
     * Removes every unresolved, non-variable, unarchived dependency of each gate, with a warning
     * for each.
     */
    private void removeMissingGateDependencies(Release template, Collection<String> warnings) {
        for (GateTask gt : template.getAllGates()) {
            Iterator<Dependency> i = gt.getDependencies().iterator();
            while (i.hasNext()) {
                Dependency d = i.next();
                // Dependencies with a variable target, a resolved target or an archived target are
                // kept; a gate with two unresolved ones gets two identical warnings.
                if (!d.hasVariableTarget() && !d.hasResolvedTarget() && !d.isArchived()) {
                    warnings.add(String.format("Gate Task '%s' has a dependency on an unknown Release/Phase/Task", gt.getTitle()));
                    // Removed through the iterator, so the dependency list can change while it is
                    // being looped over.
                    i.remove();
                }
            }
        }
    }

    private void resetUndecryptedPasswords(Release template, Collection<String> warnings) {
        boolean issueWarning = false;
        List<ConfigurationItem> configurationItems = CiHelper.getNestedCis(template);
        for (ConfigurationItem ci : configurationItems) {
            Collection<PropertyDescriptor> propertyDescriptors = ci.getType().getDescriptor().getPropertyDescriptors();
            for (PropertyDescriptor property : propertyDescriptors) {
                // Every property of every nested CI is checked, so all affected passwords are
                // reset, not just the first.
                boolean decryptionFailed = resetUndecryptedPassword(ci, property);
                if (decryptionFailed) {
                    issueWarning = true;
                }
            }
        }
        if (issueWarning) {
            // A single warning, however many passwords were reset.
            warnings.add("Passwords could not be decrypted and have been reset.");
        }
    }

    private boolean resetUndecryptedPassword(ConfigurationItem ci, PropertyDescriptor property) {
        // Only string properties marked as passwords can hold the decryption-failure marker.
        if (property.getKind() == PropertyKind.STRING && property.isPassword()) {
            String encryptedValue = (String) property.get(ci);
            if (Objects.equal(encryptedValue, UnresolvedReferencesConfigurationItemConverter.DECRYPTION_FAILED_VALUE)) {
                // Cleared, so the failure marker is not stored as the password value.
                property.set(ci, "");
                return true;
            }
        }
        return false;
    }

    /**
     * Ensures the template is treated as a newly created entity.
     * * Sets the running triggered release count to zero.
     * * Disables the releaseTriggers.
     * * Removes the executionId from the releaseTriggers.
     */
    private void resetTemplate(Release release) {
        release.setRunningTriggeredReleasesCount(0);
        for (ReleaseTrigger rt : release.getReleaseTriggers()) {
            rt.setEnabled(false);
            rt.resetExecutionId();
        }
    }

    /**
     * Passed from the readers to the upgrader and importTemplate; version is the package's
     * data-model version string, and localFiles maps zip entry names to the extracted files.
     */
    static class TemplateContent {
        JSONObject template;
        String version;
        Map<String, LocalFile> localFiles;

        TemplateContent(JSONObject template, String version, Map<String, LocalFile> localFiles) {
            this.template = template;
            this.version = version;
            this.localFiles = localFiles;
        }
    }
}
