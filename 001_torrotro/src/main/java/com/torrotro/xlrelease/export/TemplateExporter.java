/*
 * Writes a release template as a zip archive holding one entry per attachment, the template
 * serialized to JSON, and a manifest with the data-model and product versions. exportTemplate
 * first runs CiHelper.eraseTokens over the template's nested configuration items. It then writes
 * the attachments before the template, so each attachment already carries its entry name when the
 * template JSON is produced. TemplateImporter reads the same entry names and manifest fields back,
 * so these constants are shared with it.
 */
package com.torrotro.xlrelease.export;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;
import com.torrotro.deployit.plumbing.CurrentVersion;
import com.torrotro.deployit.plumbing.export.ImportTemplateConfigurationItemReaderWriter;
import com.torrotro.xlplatform.upgrade.RepositoryVersionService;
import com.torrotro.xlrelease.domain.Attachment;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.repository.CiHelper;
import com.torrotro.xlrelease.upgrade.Components;
import com.torrotro.xltype.serialization.json.JsonWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.annotation.Annotation;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.ws.rs.core.MediaType;

import org.jboss.resteasy.core.Headers;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TemplateExporter {
    public static final String RELEASE_TEMPLATE_JSON_FILE = "release-template.json";
    public static final String MANIFEST_JSON_FILE = "manifest.json";
    public static final String XLR_VERSION_FIELD_NAME = "xlr-version";
    public static final String DATA_MODEL_VERSION_FIELD_NAME = "xlr-data-model-version";

    private ImportTemplateConfigurationItemReaderWriter configurationItemReaderWriter;
    private RepositoryVersionService repositoryVersionService;

    @Autowired
    public TemplateExporter(ImportTemplateConfigurationItemReaderWriter configurationItemReaderWriter, RepositoryVersionService repositoryVersionService) {
        this.configurationItemReaderWriter = configurationItemReaderWriter;
        this.repositoryVersionService = repositoryVersionService;
    }

    public void exportTemplate(Release template, OutputStream outputStream) {
        // Runs over the template and every nested CI before any entry is written, so the
        // serialized JSON reflects it.
        CiHelper.getNestedCis(Lists.newArrayList(template)).forEach(CiHelper::eraseTokens);

        // Closing the zip stream finishes the archive and also closes the caller's outputStream;
        // an IOException surfaces unchecked through Throwables.propagate.
        try (ZipOutputStream zos = new ZipOutputStream(outputStream)) {
            // Attachments must go first: addAttachments stores each entry name on its attachment,
            // and addReleaseTemplate then serializes those names into the JSON, where the importer
            // uses them to find the extracted files.
            addAttachments(template, zos);
            addReleaseTemplate(template, zos);
            addManifestFile(zos);
        } catch (IOException e) {
            throw Throwables.propagate(e);
        }
    }

    private void addAttachments(Release template, ZipOutputStream zos) throws IOException {
        for (Attachment attachment : template.getAttachments()) {
            String exportFilename = attachment.buildExportFileName();
            zos.putNextEntry(new ZipEntry(exportFilename));
            attachment.setExportFilename(exportFilename);
            try (InputStream is = attachment.getFile().getInputStream()) {
                // Only the attachment's input stream is closed here; the zip stream stays open for
                // the next entries.
                ByteStreams.copy(is, zos);
            }
            zos.closeEntry();
        }
    }

    private void addReleaseTemplate(Release template, ZipOutputStream zos) throws IOException {
        zos.putNextEntry(new ZipEntry(RELEASE_TEMPLATE_JSON_FILE));
        configurationItemReaderWriter.writeTo(template, Release.class, Release.class, new Annotation[0],
                MediaType.APPLICATION_JSON_TYPE, new Headers(), zos);
        zos.closeEntry();
    }

    private void addManifestFile(ZipOutputStream zos) throws IOException {
        zos.putNextEntry(new ZipEntry(MANIFEST_JSON_FILE));
        StringWriter stringWriter = new StringWriter();
        JsonWriter writer = new JsonWriter(stringWriter);
        writer.object();
        // The importer prefers this data-model version when choosing import upgrades, and falls
        // back to the product version written next.
        writer.key(DATA_MODEL_VERSION_FIELD_NAME).value(repositoryVersionService.readVersionOfComponent(Components.XL_RELEASE_COMPONENT).getVersion());
        writer.key(XLR_VERSION_FIELD_NAME).value(CurrentVersion.get());
        writer.endObject();

        // The manifest is built in memory and written as UTF-8, the charset the importer decodes
        // with.
        zos.write(stringWriter.toString().getBytes(StandardCharsets.UTF_8));
        zos.closeEntry();

    }
}
