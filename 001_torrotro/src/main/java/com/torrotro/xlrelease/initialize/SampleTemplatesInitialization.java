/*
 * Repository initialization step that, when configuration enables it, imports sample release
 * templates bundled as JSON on the classpath. doInitialize checks the flag, then
 * importSampleTemplates sets up an "import" work directory, creates the samples folder and imports
 * each mapped file in map order. The work directory is removed and its context cleared afterwards,
 * even when an import throws. A template file that is missing or cannot be read is logged and
 * skipped.
 */
package com.torrotro.xlrelease.initialize;

import com.google.common.io.ByteStreams;
import com.torrotro.deployit.repository.WorkDirContext;
import com.torrotro.deployit.server.api.upgrade.RepositoryInitialization;
import com.torrotro.xlrelease.config.XlrConfig;
import com.torrotro.xlrelease.export.TemplateImporter;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.service.FolderService;
import com.torrotro.xlrelease.upgrade.Components;
import com.torrotro.xlrelease.views.ImportResult;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;

/**
 * Creates release templates containing samples and tutorials. This is a separate initializer.
 */
@Component
public class SampleTemplatesInitialization implements RepositoryInitialization {
    private static final Logger logger = LoggerFactory.getLogger(SampleTemplatesInitialization.class);

public static final String TEMPLATE_WELCOME_ID = "Applications/ReleaseTemplate_welcome";
public static final String TEMPLATE_CONFIGURE_ID = "Applications/ReleaseTemplate_configure";
public static final String TEMPLATE_TOUR_ID = "Applications/ReleaseTemplate_tour";
public static final String TEMPLATE_SAMPLE_ID = "Applications/ReleaseTemplate_sample";
public static final String TEMPLATE_SAMPLE_WITH_XLD_ID = "Applications/ReleaseTemplate_sample_with_Deployit";
public static final String FOLDER_TEMPLATE_WELCOME_ID = "Applications/FolderSamplesAndTutorials/ReleaseTemplate_welcome";
public static final String FOLDER_TEMPLATE_CONFIGURE_ID = "Applications/FolderSamplesAndTutorials/ReleaseTemplate_configure";


private TemplateImporter templateImporter;
    private XlrConfig xlrConfig;
    private WorkDirContext workDirContext;
    private FolderService folderService;

    @Autowired
    public SampleTemplatesInitialization(TemplateImporter templateImporter, XlrConfig xlrConfig, WorkDirContext workDirContext, FolderService folderService) {
        this.templateImporter = templateImporter;
        this.xlrConfig = xlrConfig;
        this.workDirContext = workDirContext;
        this.folderService = folderService;
    }

    /**
     * Maps each classpath resource to its destination ID; LinkedHashMap keeps insertion order, so
     * welcome, configure, tour and sample are imported in that order.
     */
    private Map<String, String> sampleTemplates = new LinkedHashMap<String, String>() {{
        put("templates/welcome.json", FOLDER_TEMPLATE_WELCOME_ID);
        put("templates/configure.json", FOLDER_TEMPLATE_CONFIGURE_ID);
        put("templates/tour.json", TEMPLATE_TOUR_ID);
        put("templates/sample.json", TEMPLATE_SAMPLE_ID);
    }};

    @Override
    public void doInitialize() {
        if (xlrConfig.initialization_createSampleTemplates()) {
            logger.info("Importing sample templates");
            importSampleTemplates();
        } else {
            logger.info("Skipping import of sample templates");
        }
    }

    private void importSampleTemplates() {
        // The work directory is set up before any import, and the finally block deletes it and
        // clears the context even when creating the folder or importing throws.
        WorkDirContext.initWorkdir("import");
        try {
            // The folder is created from the welcome template's ID before the loop, ahead of the
            // templates that use FolderSamplesAndTutorials IDs.
            folderService.create(Ids.getParentId(FOLDER_TEMPLATE_WELCOME_ID), "Samples & Tutorials");
            for (Map.Entry<String, String> template : sampleTemplates.entrySet()) {
                // No exception is caught per template, so a failing import stops the ones after
                // it.
                importTemplate(template.getKey(), template.getValue());
            }
        } finally {
            WorkDirContext.get().delete();
            WorkDirContext.clear();
        }
    }

    private void importTemplate(String classpathResource, String destinationId) {
        // A null result means the resource could not be loaded, and that template is skipped
        // without failing the others.
        byte[] template = getTemplate(classpathResource);
        if (template == null)
            return;

        // Only the first import result is used for logging; the template goes into the folder of
        // destinationId, where it keeps its id.
        ImportResult result = templateImporter.importDefaultTemplate(new ByteArrayInputStream(template), Ids.getParentId(destinationId)).get(0);
        logger.info("Imported template {} from {}", destinationId, classpathResource);
        for (String warning : result.getWarnings()) {
            logger.info("  Warning: {}", warning);
        }
    }

    private static byte[] getTemplate(String classpathResource) {
        try (InputStream stream = new ClassPathResource(classpathResource).getInputStream()) {
            // A missing resource makes ClassPathResource throw FileNotFoundException, an
            // IOException, so it is logged in the catch below and null is returned.
            if (stream != null)
                return ByteStreams.toByteArray(stream);
            logger.warn("Could not find template {}", classpathResource);
        } catch (IOException e) {
            logger.warn("Could not load template {}: {}", classpathResource, e.toString());
        }
        return null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    @Override
    public String getComponent() {
        // Ties this initializer to the release component.
        return Components.XL_RELEASE_COMPONENT;
    }
}
