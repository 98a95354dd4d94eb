/*
 * Accepts multipart uploads for two jobs: importing release templates from one uploaded file,
 * optionally into a folder, and adding attachments to a task or another plan item. Each handler
 * checks the caller's permission first. It then reads the request through Commons FileUpload's
 * streaming iterator instead of buffering the parts, and hands the parts to TemplateImporter or
 * UploadService. Responses are declared as UTF-8 text/html even though the bodies are lists of
 * result or attachment views.
 */
package com.torrotro.xlrelease.api.internal;

import com.codahale.metrics.annotation.Timed;
import com.torrotro.deployit.plumbing.id.IdParam;
import com.torrotro.xlrelease.export.TemplateImporter;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.service.UploadService;
import com.torrotro.xlrelease.views.AttachmentView;
import com.torrotro.xlrelease.views.ImportResult;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.jboss.resteasy.spi.BadRequestException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

import static com.torrotro.xlrelease.repository.Ids.isTaskId;
import static com.torrotro.xlrelease.security.XLReleasePermissions.CREATE_TEMPLATE;
import static com.torrotro.xlrelease.security.XLReleasePermissions.EDIT_TEMPLATE;
import static java.util.stream.Collectors.toList;
import static javax.ws.rs.core.MediaType.MULTIPART_FORM_DATA;
import static javax.ws.rs.core.MediaType.TEXT_HTML;

@Path("/upload")
@Consumes({MULTIPART_FORM_DATA})
@Produces({TEXT_HTML + "; charset=utf-8"})
@Controller
public class UploadResource {

    // A file name that ends with this suffix after lowercasing, such as "a.JSON", is imported as
    // JSON; any other name reaches the importer with the JSON flag set to false.
    private static final String JSON_SUFFIX = ".json";

    private PermissionChecker permissionChecker;

    private TemplateImporter templateImporter;
    private UploadService uploadService;

    @Autowired
    public UploadResource(PermissionChecker permissionChecker, TemplateImporter templateImporter, UploadService uploadService) {
        this.permissionChecker = permissionChecker;
        this.templateImporter = templateImporter;
        this.uploadService = uploadService;
    }

    public UploadResource() {
     }

    @POST
    @Timed
    @Path("templates/zip")
    public List<ImportResult> importTemplates(@Context HttpServletRequest request, @QueryParam("folderId") String folderId) throws IOException, FileUploadException {
        // With no folder id only the global CREATE_TEMPLATE permission is checked; with one,
        // EDIT_TEMPLATE is checked against that folder, and the same id is then passed to the
        // importer.
        if (Ids.isNullId(folderId)) {
            permissionChecker.check(CREATE_TEMPLATE);
        } else {
            permissionChecker.check(EDIT_TEMPLATE, folderId);
        }
        ServletFileUpload upload = new ServletFileUpload();
        FileItemIterator fileItems = upload.getItemIterator(request);

        // Form fields are skipped and only the first file part is imported, because the method
        // returns from inside the loop and never reads any later file parts.
        while (fileItems.hasNext()) {
            FileItemStream item = fileItems.next();
            if (item.isFormField()) {
                continue;
            }

            // Try-with-resources closes the part's stream whether the importer returns or throws.
            try (InputStream stream = item.openStream()) {
                return templateImporter.importReleaseStream(stream, item.getName().toLowerCase().endsWith(JSON_SUFFIX), folderId);
            }
        }
        // Reached when the request holds no parts at all or only form fields.
        throw new IllegalArgumentException("Missing file");
    }

    @POST
    @Timed
    @Path("attachment/{ciId}")
    public List<AttachmentView> addAttachment(@PathParam("ciId") @IdParam String ciId,
                                                  @Context HttpServletRequest request) throws IOException, FileUploadException {
        // Task ids get the task-specific attachment permission check, and every other id must pass
        // the general plan-item edit check.
        if (isTaskId(ciId)) {
            permissionChecker.checkIsAllowedToUploadAttachmentsOnTask(ciId);
        } else {
            permissionChecker.checkEditPlanItem(ciId);
        }

        // A non-multipart body is rejected as a bad request before any parsing is attempted.
        if (!ServletFileUpload.isMultipartContent(request)) {
            throw new BadRequestException("Expected multipart content");
        }

        ServletFileUpload upload = new ServletFileUpload();
        FileItemIterator fileItems = upload.getItemIterator(request);

        // The whole part iterator goes to UploadService together with the ci id, and each
        // attachment it returns is wrapped in an AttachmentView.
        List<AttachmentView> returnedViews = uploadService.addAttachment(ciId, fileItems).stream().map(AttachmentView::new).collect(toList());

        // An empty result is treated as a bad request rather than returned as an empty success.
        if (returnedViews.isEmpty()) {
            throw new BadRequestException("Expected file upload");
        }

        return returnedViews;
    }

}
