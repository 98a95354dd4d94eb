/*
 * Serves an admin-only GET /support/zip that returns a zip of fixed installation directories as a
 * file download. The admin check runs when the request arrives. Writing the archive is delegated
 * to SupportService and happens only when the response body is streamed.
 */
package com.torrotro.xlrelease.api.internal;

import com.codahale.metrics.annotation.Timed;
import com.torrotro.deployit.security.PermissionDeniedException;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.service.SupportService;

import java.util.Arrays;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Path("/support")
@Controller
public class SupportResource {

    private static final String ZIP_FILE_NAME = "xlr-support-package.zip";
    /**
     * These directory names are handed unchanged to prepareZip for every request.
     */
    private static final List<String> directories = Arrays.asList("conf", "ext", "plugins", "hotfix", "log", "bin");

    private PermissionChecker permissionChecker;
    private SupportService supportService;

    @Autowired
    public SupportResource(PermissionChecker permissionChecker, SupportService supportService) {
        this.permissionChecker = permissionChecker;
        this.supportService = supportService;
    }

    @Timed
    @Path("/zip")
    @Produces("application/zip")
    @GET
    public Response generateZip() {
        // Non-admins are rejected before any stream is created, so no zip work starts for them.
        if (!permissionChecker.isCurrentUserAdmin()) {
            throw new PermissionDeniedException("This operation requires an admin permission");
        }
        // The lambda does nothing until JAX-RS writes the body, so prepareZip writes directly into
        // the response output after this method has returned.
        StreamingOutput stream = output -> supportService.prepareZip(output, directories);

        // The attachment disposition with the fixed file name makes browsers save the body as a
        // file named by ZIP_FILE_NAME rather than display it.
        return Response.ok(stream)
                .header("Content-Disposition", "attachment; filename=\"" + ZIP_FILE_NAME + "\"").build();
    }

}
