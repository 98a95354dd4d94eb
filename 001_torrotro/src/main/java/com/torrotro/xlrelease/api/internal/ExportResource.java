/*
 * Serves file downloads under /export: attachments, a release as an iCalendar file or Excel
 * workbook, a template as a zip archive, and report workbooks. Each endpoint loads its data and
 * builds a StreamingOutput. It then passes that output to ResponseHelper.streamFile with a file
 * name and content type. The body is written only when JAX-RS streams the response, so each lambda
 * captures what it needs, and any work inside a lambda runs after the method has returned.
 */
package com.torrotro.xlrelease.api.internal;

import com.google.common.base.Preconditions;
import com.torrotro.deployit.core.rest.resteasy.Workdir;
import com.torrotro.deployit.plumbing.DateParam;
import com.torrotro.deployit.plumbing.id.IdParam;
import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.deployit.repository.WorkDirContext;
import com.torrotro.xlrelease.api.utils.ResponseHelper;
import com.torrotro.xlrelease.api.v1.ReleaseApi;
import com.torrotro.xlrelease.api.v1.forms.TimeFrame;
import com.torrotro.xlrelease.calendar.ReleaseCalendar;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.excel.ReleaseExcel;
import com.torrotro.xlrelease.excel.ReportExcel;
import com.torrotro.xlrelease.export.TemplateExporter;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.service.ReleaseService;
import com.torrotro.xlrelease.service.TeamService;
import com.torrotro.xlrelease.service.UserInfoResolver;

import java.util.Date;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.apache.poi.ss.usermodel.Workbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Path("/export")
@Controller
public class ExportResource {

    /**
     * Content types and extensions used for download names and headers. The zip content type is
     * paired with the .xlr extension.
     */
    private static final String ICS_CONTENT_TYPE = "text/calendar";
    private static final String ICS_EXTENSION = ".ics";
    private static final String EXCEL_CONTENT_TYPE = "application/vnd.ms-excel";
    private static final String EXCEL_EXTENSION = ".xlsx";
    private static final String XLR_EXTENSION = ".xlr";
    private static final String APPLICATION_ZIP_MEDIA_TYPE = "application/zip";

    private ReportExcel reportExcel;
    private PermissionChecker permissions;
    private TemplateExporter templateExporter;
    private UserInfoResolver userInfoResolver;
    private ReleaseService releaseService;
    private TeamService teamService;
    private ReleaseApi releaseApi;

    @Autowired
    public ExportResource(ReportExcel reportExcel, PermissionChecker permissions, TemplateExporter templateExporter, UserInfoResolver userInfoResolver,
                          ReleaseService releaseService, TeamService teamService, ReleaseApi releaseApi) {
        this.reportExcel = reportExcel;
        this.permissions = permissions;
        this.templateExporter = templateExporter;
        this.userInfoResolver = userInfoResolver;
        this.releaseService = releaseService;
        this.teamService = teamService;
        this.releaseApi = releaseApi;
    }

    @GET
    @Workdir(prefix = "download")
    @Path("attachments/{attachmentId}")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response downloadAttachment(@PathParam("attachmentId") @IdParam String attachmentId) {
        // Delegates entirely to ReleaseApi.downloadAttachment; no check is made in this method.
        return releaseApi.downloadAttachment(attachmentId);
    }

    @GET
    @Path("calendar/{releaseId}")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response exportReleaseToCalendar(@PathParam("releaseId") @IdParam String releaseId) {
        // Archived releases are included here. The view check runs on the loaded release object,
        // after the lookup.
        Release release = releaseService.findByIdIncludingArchived(releaseId);
        permissions.checkView(release);
        // The calendar text is built in full before streaming and later written as UTF-8 bytes.
        String calendarContent = new ReleaseCalendar(release).toString();

        StreamingOutput output = outputStream -> outputStream.write(calendarContent.getBytes("UTF-8"));
        // The release title is used unchanged as the file name.
        String fileName = release.getTitle() + ICS_EXTENSION;

        return ResponseHelper.streamFile(fileName, output, ICS_CONTENT_TYPE);
    }

    @GET
    @Path("excel/{releaseId}")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response exportReleaseToExcel(@PathParam("releaseId") @IdParam String releaseId) {
        Release release = releaseService.findByIdIncludingArchived(releaseId);
        permissions.checkView(release);
        // The workbook is built in full here; the stream only writes it.
        Workbook workbook = new ReleaseExcel(release, userInfoResolver).getWorkBook();

        StreamingOutput output = workbook::write;

        return ResponseHelper.streamFile(release.getTitle() + EXCEL_EXTENSION, output, EXCEL_CONTENT_TYPE);
    }

    @GET
    @Workdir(prefix = "export")
    @Path("zip/{releaseId}")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response exportTemplateToZip(@PathParam("releaseId") @IdParam String releaseId) {
        // Unlike the calendar and Excel exports, this checks view rights on the id before loading.
        // It loads with findById and the request's work directory, not findByIdIncludingArchived.
        permissions.checkView(releaseId);

        // The work directory is held in a local so that the lambda uses the same directory when
        // the stream runs later.
        WorkDir workDir = WorkDirContext.get();
        Release release = releaseService.findById(releaseId, workDir);
        // Effective teams are added to the release before the exporter sees it.
        teamService.decorateWithEffectiveTeams(release);
        // A release that is not a template fails here with IllegalArgumentException, before any
        // stream is built.
        Preconditions.checkArgument(release.isTemplate(), "Only templates can be exported.");

        StreamingOutput output = outputStream -> {
            try  {
                templateExporter.exportTemplate(release, outputStream);
            } finally {
                workDir.delete();
            }
        };

        String fileName = release.getTitle() + XLR_EXTENSION;

        return ResponseHelper.streamFile(fileName, output, APPLICATION_ZIP_MEDIA_TYPE);
    }

    @GET
    @Path("report")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response exportReportToExcel(@QueryParam("since") @DefaultValue("LAST_SIX_MONTHS") TimeFrame timeFrame, @QueryParam("report") ReportResource.ReportType report,
                                        @QueryParam("tags") String tags, @DateParam @QueryParam("from") Date from, @DateParam @QueryParam("to") Date to) {

        // When since is absent, the time frame defaults to LAST_SIX_MONTHS. Tags arrive as a
        // single string and are split by ReportResource.splitTags. from and to are passed through
        // unchanged.
        Workbook excel = reportExcel.getWorkBook(report, timeFrame, ReportResource.splitTags(tags), from, to);

        StreamingOutput output = excel::write;

        // The file name comes from the report enum constant, lower-cased; for example, a constant
        // named FOO_BAR gives foo_bar.xlsx.
        return ResponseHelper.streamFile(report.name().toLowerCase() + EXCEL_EXTENSION, output, EXCEL_CONTENT_TYPE);
    }
}
